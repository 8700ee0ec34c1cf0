/*
 * Turns IntelliJ PSI classes into plain-text summaries: method signatures, constructors, imports,
 * a class signature and enum constants. It also finds classes from files and implementations, and
 * decides whether a class belongs to the project. Most PSI reads are wrapped in ReadAction.compute
 * so callers need not already hold read access. formatJavaDoc is the one method that changes code,
 * and it does so inside a write command. The text builders are independent of each other and share
 * only the MODIFIERS table and getModifierList. checkPsiClass, isJdkType and isSimpleType classify
 * a class by its qualified name so callers can skip classes they should not parse.
 */
package com.huawei.utcore.java.agent.util;

import com.alibaba.fastjson.JSONArray;
import com.huawei.utcore.common.utils.LogUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiEnumConstant;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiImportList;
import com.intellij.psi.PsiImportStaticStatement;
import com.intellij.psi.PsiJavaCodeReferenceElement;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.PsiModifierList;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiType;
import com.intellij.psi.search.searches.DirectClassInheritorsSearch;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * PsiClass util
 */
public class PsiClassUtil {
    /**
     * getClassSignature tests and prints these keywords in this order, so a public static final
     * class prints as "public static final ".
     */
    private static final String[] MODIFIERS = new String[] {
        PsiModifier.PUBLIC, PsiModifier.PROTECTED, PsiModifier.PRIVATE, PsiModifier.STATIC,
        PsiModifier.ABSTRACT, PsiModifier.FINAL
    };

    /**
     * Get public method list of class
     *
     * @param psiClass class
     * @return public method list
     */

    public static String getPublicMethods(PsiClass psiClass) {
        // getMethods returns only the methods declared in this class, not inherited ones.
        PsiMethod[] methods = ReadAction.compute(psiClass::getMethods);
        StringBuilder methodType = new StringBuilder();
        String modifier = getModifierList(psiClass);
        // A class with no declared constructor gets an implicit "public Name()" line first. This
        // happens only when its modifier text is non-blank and does not contain "@Builder", so a
        // class with no modifiers at all gets no such line.
        if (ReadAction.compute(() -> psiClass.getConstructors().length == 0) && StringUtils.isNotBlank(modifier)
            && !modifier.contains("@Builder")) {
            methodType.append("public ").append(ReadAction.compute(psiClass::getName)).append("()")
                .append(System.lineSeparator());
        }
        for (PsiMethod method : methods) {
            PsiModifierList modifierList = ReadAction.compute(method::getModifierList);
            // Only public and protected methods are kept; private and package-private methods are
            // skipped.
            if (ReadAction.compute(() -> modifierList.hasModifierProperty(PsiModifier.PUBLIC)) ||
                // protected方法也可以获取
                ReadAction.compute(() -> modifierList.hasModifierProperty(PsiModifier.PROTECTED))) {
                String methodtype = modifierList.hasModifierProperty(PsiModifier.PUBLIC) ? "public" : "protected";
                PsiParameter[] parameters = ReadAction.compute(() -> method.getParameterList().getParameters());
                JSONArray parameterList = new JSONArray();
                for (PsiParameter parameter : parameters) {
                    parameterList.add(ReadAction.compute(() -> parameter.getType().getCanonicalText()));
                }
                PsiType returnType = ReadAction.compute(method::getReturnType);
                // getReturnType is null for constructors; "void" fills the gap until the
                // constructor branch below rebuilds the line.
                String returnTypeText = returnType == null ? "void" : ReadAction.compute(returnType::getCanonicalText);
                // The line is access, canonical (fully qualified) return type, name, then
                // parameter types joined by AgentPreProcessSubUtil.getParameterListString. For
                // example: public java.lang.String getName(...).
                String methodName = methodtype + " " + returnTypeText + " "
                    + ReadAction.compute(method::getName) + "("
                    + AgentPreProcessSubUtil.getParameterListString(parameterList) + ")";
                // A constructor has no return type, so its line becomes access, name and
                // parameters, as in "public Foo(...)".
                if (ReadAction.compute(method::isConstructor)) {
                    methodName = methodtype + " " + ReadAction.compute(method::getName) + "(" +
                        AgentPreProcessSubUtil.getParameterListString(parameterList) + ")";
                }
                // Each signature ends with the platform line separator, including the last one.
                methodType.append(methodName);
                methodType.append(System.lineSeparator());
            }
        }
        return methodType.toString();
    }

    /**
     * Get public method list of class
     *
     * @param psiClass class
     * @return public method list
     */
    public static String getEnumMethods(PsiClass psiClass) {
        // Like getPublicMethods, but also keeps package-private methods with PACKAGE_LOCAL, printed
        // with no access prefix.
        PsiMethod[] methods = ReadAction.compute(psiClass::getMethods);
        String methodType = "";
        String modifier = getModifierList(psiClass);
        // This test only requires the modifier text to be non-null, so a class whose modifier list
        // is empty still gets the implicit "public Name()" line, unlike in getPublicMethods.
        if (ReadAction.compute(psiClass::getConstructors).length == 0 && modifier !=
            null && !modifier.contains("@Builder")) {
            methodType += "public " + psiClass.getName() + "()" + System.lineSeparator();
        }
        for (PsiMethod method : methods) {
            PsiModifierList modifierList = ReadAction.compute(method::getModifierList);
            if (ReadAction.compute(() -> modifierList.hasModifierProperty(PsiModifier.PUBLIC)) ||
                // protected方法也可以获取
                ReadAction.compute(() -> modifierList.hasModifierProperty(PsiModifier.PROTECTED)) ||
                    // default方法也需要获取
                ReadAction.compute(() -> modifierList.hasModifierProperty(PsiModifier.PACKAGE_LOCAL))) {
                // The prefix carries its own trailing space, so a package-private method prints
                // with no leading blank, e.g. "int code(...)".
                String methodtype = "";
                // 方法为public指定method type
                if (modifierList.hasModifierProperty(PsiModifier.PUBLIC)) {
                    methodtype = "public ";
                } else if (modifierList.hasModifierProperty(PsiModifier.PROTECTED)) {
                    methodtype = "protected ";
                } else {
                    methodtype = "";
                }

                PsiParameter[] parameters = ReadAction.compute(() -> method.getParameterList().getParameters());
                JSONArray parameterList = new JSONArray();
                for (PsiParameter parameter : parameters) {
                    parameterList.add(ReadAction.compute(() -> parameter.getType().getCanonicalText()));
                }

                PsiType returnType = ReadAction.compute(method::getReturnType);
                String returnTypeText = returnType == null ? "void" : ReadAction.compute(returnType::getCanonicalText);

                String methodName = methodtype + returnTypeText + " "
                    + ReadAction.compute(method::getName) + "("
                    + AgentPreProcessSubUtil.getParameterListString(parameterList) + ")";
                // Constructors drop the return type here as well.
                if (ReadAction.compute(method::isConstructor)) {
                    methodName = methodtype + ReadAction.compute(method::getName) + "(" +
                        AgentPreProcessSubUtil.getParameterListString(parameterList) + ")";
                }
                methodType = methodType + methodName;
                methodType += System.lineSeparator();
            }
        }
        return methodType;
    }

    /**
     * 获取class type
     */
    public static String getClassType(PsiClass psiClass) {
        // The checks run in order and the first match wins; any other kind of class reports
        // "Class".
        if (ReadAction.compute(psiClass::isInterface)) {
            return "Interface";
        } else if (ReadAction.compute(psiClass::isEnum)) {
            return "Enum";
        } else if (ReadAction.compute(psiClass::isAnnotationType)) {
            return "Annotation";
        }
        return "Class";
    }

    /**
     * 获取class的修饰符列表文本（包含注解）
     */
    public static String getModifierList(PsiClass psiClass) {
        // Returns null when the class has no modifier list. Otherwise it returns the source text,
        // annotations included, which is why the method builders can find "@Builder" by substring.
        PsiModifierList psiModifierList = ReadAction.compute(psiClass::getModifierList);
        return psiModifierList == null ? null : ReadAction.compute(psiModifierList::getText);
    }

    /**
     * 获取imports内容
     */
    public static String getImports(PsiClass psiClass) {
        // Classes not held in a Java file yield an empty string.
        PsiFile containingFile = ReadAction.compute(psiClass::getContainingFile);
        if (!(containingFile instanceof PsiJavaFile)) {
            return "";
        }
        PsiImportList importList = ReadAction.compute(() -> ((PsiJavaFile)containingFile).getImportList());
        if (importList == null) {
            return "";
        }
        // Each import is rebuilt from its reference's qualified name, so comments and spacing in
        // the source are dropped. Lines are joined by the line separator, with no separator after
        // the last.
        return Arrays.stream(ReadAction.compute(importList::getImportStatements)).map(imp -> {
            PsiJavaCodeReferenceElement importReference = imp.getImportReference();
            // An import with no reference yields an empty string, which still shows up as an empty
            // line in the joined result.
            if (importReference == null) {
                return "";
            }
            // On-demand is tested first; a static on-demand import keeps "static", e.g.
            // "import static a.B.*;".
            if (imp.isOnDemand()) {
                return "import " + (imp instanceof PsiImportStaticStatement ? "static " : "")
                    + ReadAction.compute(importReference::getQualifiedName) + ".*;";
            } else if (imp instanceof PsiImportStaticStatement) {
                // A single static import, e.g. "import static a.B.m;".
                return "import static " + ReadAction.compute(importReference::getQualifiedName) + ";";
            } else {
                return "import " + ReadAction.compute(importReference::getQualifiedName) + ";";
            }
        }).collect(Collectors.joining(System.lineSeparator()));
    }

    /**
     * Prints each declared constructor as its modifier text, class name and parameters with types
     * and names, e.g. "public Foo(int count, String name)". It returns an empty string when the
     * class declares none.
     */
    public static String getConstructors(PsiClass psiClass) {
        PsiMethod[] constructors = psiClass.getConstructors();
        String constructorStr = "";
        for (PsiMethod constructor : constructors) {
            // A constructor with no modifiers has empty modifier text, giving a line such as "
            // Foo()" with a leading space.
            String modifiers = ReadAction.compute(() -> constructor.getModifierList().getText());
            String name = ReadAction.compute(psiClass::getName);
            StringBuilder params = new StringBuilder();
            PsiParameter[] parameters = ReadAction.compute(() -> constructor.getParameterList().getParameters());
            for (int i = 0; i < parameters.length; i++) {
                if (i > 0) {
                    params.append(", ");
                }
                // Presentable text gives short type names, unlike the canonical names used in the
                // method builders.
                params.append(parameters[i].getType().getPresentableText())
                    .append(" ")
                    .append(parameters[i].getName());
            }

            constructorStr = constructorStr + modifiers + " " + name + "(" + params + ")" + System.lineSeparator();
        }
        return constructorStr;
    }

    /**
     * 获取类中内部类对应的类型列表
     */
    public static List<PsiClassType> getInnerCallsClassTypes(
        @NotNull PsiClass containingClass) {
        // Builds one class type for each class nested directly in containingClass; classes nested
        // deeper are not included.
        PsiClassType[] innerClassTypes = ReadAction.compute(() -> Arrays.stream(containingClass.getInnerClasses())
            .map(inner -> JavaPsiFacade.getElementFactory(inner.getProject())
                .createType(inner))
            .toArray(PsiClassType[]::new));
        // The array is copied into a new ArrayList, so callers can modify the result.
        return new ArrayList<>(Arrays.asList(innerClassTypes));
    }

    /**
     * 查找接口的实现类
     */
    public static List<PsiClass> findImplementations(PsiClass interfaceClass) {
        // DirectClassInheritorsSearch finds only direct subclasses and implementors, not
        // inheritors further down the hierarchy.
        Collection<PsiClass> inheritors = DirectClassInheritorsSearch.search(interfaceClass).findAll();
        return new ArrayList<>(inheritors);
    }

    /**
     * A class counts as the project's if its package name contains the hard-coded prefix, or else
     * if its file is in source content according to ProjectFileIndex. Classes without a file or
     * virtual file are rejected.
     */
    public static boolean isProjectClass(PsiClass psiClass) {
        // 获取PSI项目对象
        Project project = psiClass.getProject();
        // 获取包含此类的 PsiFile
        PsiFile containingFile = psiClass.getContainingFile();
        // 检查 containingFile 是否为 null
        if (containingFile == null) {
            // 文件为null，可以认为是项目之外的类
            return false;
        }

        // Only Java files supply a package name; other files keep "" and go on to the file index
        // check.
        String packageName = "";
        if (containingFile instanceof PsiJavaFile) {
            packageName = ReadAction.compute(() -> ((PsiJavaFile) containingFile).getPackageName());
        }
        // This is a substring test, so the prefix may appear anywhere in the package name. A match
        // skips the file index entirely.
        if (packageName.contains("com.huawei")) {
            return true;
        }

        // 获取包含此类的 VirtualFile
        VirtualFile virtualFile = containingFile.getVirtualFile();
        if (virtualFile == null) {
            // 虚拟文件为null，可以认为是项目之外的类（例如，无法定位文件的类）
            return false;
        }

        // 获取ProjectFileIndex并检查文件是否属于项目
        ProjectFileIndex instance = ProjectFileIndex.getInstance(project);
        // isInSource is answered by the project's file index for this virtual file.
        return ReadAction.compute(() -> instance.isInSource(virtualFile));
    }

    /**
     * 获取源文件对应的class
     */
    public static PsiClass getPsiClassByFilePath(String filePath, Project project) {
        // Returns null, with a log line, when the path gives no virtual file, and returns null
        // when the project is already disposed.
        VirtualFile virtualFile = FileUtil.getFileByPath(filePath, project);
        if (virtualFile == null) {
            LogUtil.info("getPsiClassByFilePath::virtual is null");
            return null;
        }
        // Checked before PsiManager is used with this project.
        if (project.isDisposed()) {
            return null;
        }
        PsiFile psiFile = ReadAction.compute(() -> PsiManager.getInstance(project).findFile(virtualFile));

        // Non-Java files give null, since only Java files are searched for a class.
        if (!(psiFile instanceof PsiJavaFile)) {
            LogUtil.info("getPsiClassByFilePath::psiFile is not PsiJavaFile");
            return null;
        }
        // findChildOfType searches depth-first and returns the first PsiClass in document order,
        // so in a file with several top-level classes the first one wins. It returns null when the
        // file has no class.
        return ReadAction.compute(() -> PsiTreeUtil.findChildOfType(psiFile, PsiClass.class));
    }

    /**
     * 获取源文件对应的class
     */
    public static PsiClass getPsiClassByVirtualFile(VirtualFile virtualFile, Project project) {
        // Same lookup as getPsiClassByFilePath, starting from a virtual file and with no check
        // that the project is disposed. The log messages reuse the other method's name.
        if (virtualFile == null) {
            LogUtil.info("getPsiClassByFilePath::virtual is null");
            return null;
        }
        PsiFile psiFile = ReadAction.compute(() -> PsiManager.getInstance(project).findFile(virtualFile));

        if (!(psiFile instanceof PsiJavaFile)) {
            LogUtil.info("getPsiClassByFilePath::psiFile is not PsiJavaFile");
            return null;
        }
        return ReadAction.compute(() -> PsiTreeUtil.findChildOfType(psiFile, PsiClass.class));
    }

    /**
     * 收集类的public和protected类型的方法
     */
    public static List<PsiMethod> collectPublicMethods(PsiClass psiClass) {
        // A null class is logged as an error and gives a new empty list.
        if (psiClass != null) {
            LogUtil.info("collectPublicMethods{}", psiClass.getName());
        } else {
            LogUtil.error("psiClass is null");
            return new ArrayList<>();
        }
        List<PsiMethod> publicMethods = new ArrayList<>();
        PsiMethod[] methods = ReadAction.compute(psiClass::getMethods);
        for (PsiMethod method : methods) {
            PsiModifierList modifierList = ReadAction.compute(method::getModifierList);
            // Methods without a modifier list are skipped.
            if (modifierList != null) {
                if (ReadAction.compute(() -> modifierList.hasModifierProperty(PsiModifier.PUBLIC)) ||
                    ReadAction.compute(() -> modifierList.hasModifierProperty(PsiModifier.PROTECTED))) {
                    // Uses the same public-or-protected filter as getPublicMethods, but returns
                    // the PsiMethod objects and adds no implicit constructor.
                    publicMethods.add(method);
                }
            }
        }
        return publicMethods;
    }

    /**
     * 获取类的签名
     */
    public static String getClassSignature(PsiClass psiClass) {
        StringBuilder signature = new StringBuilder();
        // 获取修饰符
        PsiModifierList modifierList = ReadAction.compute(psiClass::getModifierList);
        if (modifierList != null) {
            // Annotations are not printed; only the keywords in MODIFIERS that the class has are
            // printed, each followed by a space.
            for (String modifier : MODIFIERS) {
                if (ReadAction.compute(() -> psiClass.hasModifierProperty(modifier))) {
                    signature.append(modifier).append(" ");
                }
            }
        }
        // 获取类名
        signature.append("class ").append(psiClass.getName());
        // 获取继承的类（父类）
        if (ReadAction.compute(psiClass::getExtendsListTypes).length > 0) {
            // Only the first extends type is shown, by short name without type arguments. For
            // example: "public class Foo extends Base implements Runnable".
            signature.append(" extends ");
            signature.append(psiClass.getExtendsListTypes()[0].getClassName());
        }
        // 获取实现的接口
        if (ReadAction.compute(psiClass::getImplementsListTypes).length > 0) {
            // Only the first implemented interface is shown, even when the class has several.
            signature.append(" implements ");
            signature.append(ReadAction.compute(() -> psiClass.getImplementsListTypes()[0].getClassName()));
        }
        return signature.toString();
    }

    /**
     * 获取enum类的常量
     */
    public static String getEnumConstant(PsiClass psiClass) {
        StringBuilder enumConstants = new StringBuilder();

        // Keeps only the enum-constant fields, each as its full source text with arguments and
        // body, e.g. "RED(1)". A class that is not an enum gives "".
        for (PsiField field : ReadAction.compute(psiClass::getFields)) {
            if (field instanceof PsiEnumConstant) {
                PsiEnumConstant enumConstant = (PsiEnumConstant) field;
                enumConstants.append(ReadAction.compute(enumConstant::getText)).append(System.lineSeparator());
            }
        }
        return enumConstants.toString();
    }

    /**
     * format java doc of the class methods
     */
    public static void formatJavaDoc(PsiClass psiClass, Project project) {
        // The methods are read first; all edits then run inside one write command, which is also a
        // single undoable step.
        PsiMethod[] methods = ReadAction.compute(psiClass::getMethods);
        WriteCommandAction.runWriteCommandAction(project, () -> {
            for (PsiMethod method : methods) {
                PsiMethodUtil.modifierJavaDoc(method, project);
                PsiMethodUtil.bodyJavaDoc(method, project);
            }
            // Commits every pending document change so that documents and PSI match after the
            // edits.
            PsiDocumentManager.getInstance(project).commitAllDocuments();
        });
    }

    /**
     * 判断类是否为JDK类型，或者是不解析的类型
     */
    public static boolean checkPsiClass(PsiClass psiClass) {
        // True means the class should not be parsed. That covers a null class, a class with no
        // qualified name, a name starting with "java." or "javax", and any name outside the
        // project prefix.
        return isJdkType(psiClass) || isSimpleType(psiClass);
    }

    /**
     * A null class, or one with no qualified name such as an anonymous or local class, counts as a
     * JDK type.
     */
    public static boolean isJdkType(PsiClass psiClass) {
        if (psiClass == null) {
            return true;
        }

        String qualifiedName = ReadAction.compute(psiClass::getQualifiedName);
        if (qualifiedName == null) {
            return true;
        }

        // The "javax" prefix is tested without a dot, so any name starting with "javax" matches,
        // e.g. "javax.annotation.Nullable".
        return qualifiedName.startsWith("java.") || qualifiedName.startsWith("javax");
    }

    /**
     * Returns true for a null class, a class with no qualified name, or any class whose name does
     * not start with the project prefix.
     */
    public static boolean isSimpleType(PsiClass psiClass) {
        if (psiClass == null) {
            return true;
        }
        String qualifiedName = ReadAction.compute(psiClass::getQualifiedName);
        if (qualifiedName == null) {
            return true;
        }
        // 只处理项目包前缀下的类
        return !qualifiedName.startsWith("com.huawei");
    }
}
