/*
 * Reads facts out of IntelliJ's Java PSI tree and returns them as plain strings, lists and line
 * numbers. The inputs are methods, classes and the file open in an editor, and the facts include
 * signature text, Javadoc text, thrown exceptions, annotations, return and generic types,
 * superclass, interfaces, imported and sibling classes, and comments. Most public methods wrap PSI
 * access in ReadAction.compute or Application.runReadAction, because the platform requires read
 * access to walk the tree from a background thread. The methods share no state beyond the logger,
 * so callers use them one at a time. A few build on each other: getResponseType feeds
 * collectGenericTypeSet, and getParentDirClass relies on getPsiClassesInDirectory.
 */
package com.huawei.snap.chat.util;

import com.huawei.localcore.common.utils.PsiUtils;
import com.huawei.utcore.java.utils.PreProcessUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.JavaDocTokenType;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.JavaTokenType;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiArrayType;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiImportList;
import com.intellij.psi.PsiImportStatement;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiParameterList;
import com.intellij.psi.PsiPrimitiveType;
import com.intellij.psi.PsiReferenceList;
import com.intellij.psi.PsiSubstitutor;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiTypeElement;
import com.intellij.psi.javadoc.PsiDocComment;
import com.intellij.psi.javadoc.PsiDocToken;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiFormatUtil;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * psi class utils
 *
 */
public class PsiClassUtils {
    /**
     * Used for error reports and for the per-method timing messages in parseAllMethod.
     */
    private static final Logger log = LoggerFactory.getLogger(PsiClassUtils.class);

    public static final String SEMICOLON = ";";
    // 获取方法的签名
    public static String getMethodSignature(PsiMethod psiMethod) {
        // Builds the header by deleting text from the full method source: first the doc comment,
        // then the body, then each annotation, and finally trimming. For example, "@Override
        // public int size() { return n; }" becomes "public int size()". String.replace removes
        // every occurrence of the matched text, not only the first one.
        return ReadAction.compute(() -> {
            if (psiMethod == null) {
                // A null method yields an empty string rather than an exception.
                return "";
            }
            String methodText = ReadAction.compute(psiMethod::getText);

            PsiDocComment docComment = psiMethod.getDocComment();
            if (docComment != null) {
                // The method's own text includes its Javadoc, so the doc comment has to be
                // stripped before the modifiers can stand first.
                methodText = methodText.replace(docComment.getText(),"");
            }
            // 排除方法体
            if (psiMethod.getBody() != null){
                // Abstract and interface methods have no body, so for them the header keeps its
                // trailing semicolon.
                methodText = methodText.replace(psiMethod.getBody().getText(),"");
            }
            // 排除注解
            for(PsiAnnotation annotation : psiMethod.getAnnotations()) {
                methodText = methodText.replace(annotation.getText(), "");
            }
            return methodText.trim();
        });
    }
    /**
     * 获取方法注释
     * @param psiMethod
     * @return
     */
    public static String parseCommentByMethod(PsiMethod psiMethod) {
        // Returns null when the method has no Javadoc; getActualCommentText turns that into an
        // empty string.
        PsiDocComment docComment = ApplicationManager.getApplication().runReadAction((Computable<PsiDocComment>) psiMethod::getDocComment);
        String actualCommentText = getActualCommentText(docComment);
        // Blank text collapses to "" before trimming, so callers never receive null.
        return (StringUtils.isNotBlank(actualCommentText) ? actualCommentText : "").trim();
    }

    private static String getActualCommentText(PsiDocComment comment) {
        return (String)ApplicationManager.getApplication().runReadAction((Computable)() -> {
            if (comment == null) {
                return "";
            } else {
                // Joins only the DOC_COMMENT_DATA tokens that are direct children of the comment.
                // This leaves out the delimiters, the leading asterisks and tag elements such as
                // @param. The pieces are joined with no separator, so a multi-line description
                // comes back as one run-together line.
                return Arrays.stream(comment.getChildren()).filter((e) ->
                        e instanceof PsiDocToken && ((PsiDocToken)e).getTokenType() == JavaDocTokenType.DOC_COMMENT_DATA).map(PsiElement::getText).collect(Collectors.joining());
            }
        });
    }

    /**
     * 获取方法异常
     * @param psiMethod
     * @return
     */
    public static List<String> parseExceptionByMethod(PsiMethod psiMethod) {
        // Lists the throws clause in declaration order using simple names, so "throws
        // java.io.IOException" gives "IOException". A method without a throws clause gives an
        // empty list, and psiMethod must not be null.
        return (List)ReadAction.compute(() -> {
            List<String> exceptionList = new ArrayList<>();
            PsiReferenceList throwsList = ReadAction.compute(psiMethod::getThrowsList);
            PsiClassType[] referencedTypes = throwsList.getReferencedTypes();
            int count = referencedTypes.length;

            for(int i = 0; i < count; ++i) {
                PsiClassType referencedType = referencedTypes[i];
                exceptionList.add(referencedType.getName());
            }

            return exceptionList;
        });
    }
    /**
     * 获取方法注解
     * @param psiMethod
     * @return
     */
    public static List<String> parseAnnotationByMethod(PsiMethod psiMethod) {
        return (List)ReadAction.compute(() -> {
            PsiAnnotation[] annoArray = psiMethod.getAnnotations();
            // Each entry is the full annotation source including its arguments, for example
            // "@SuppressWarnings("unchecked")".
            return Arrays.stream(annoArray).map(PsiElement::getText).collect(Collectors.toList());
        });
    }
    /**
     * 获取方法返回类型
     * @param psiMethod
     * @return
     */
    public static String parseReturnTypeByMethod(PsiMethod psiMethod) {
        try {
            // Constructors have no return type, which is why they take the empty-string branch
            // below.
            PsiType returnType = ReadAction.compute(psiMethod::getReturnType);
            if (null == returnType) {
                return "";
            }

            return ReadAction.compute(() -> {
                // The flag value is passed to PsiFormatUtil as-is. The empty substitutor leaves
                // type parameters as declared, so "List<T>" stays "List<T>".
                return PsiFormatUtil.formatType(returnType, 8192, PsiSubstitutor.EMPTY);
            });
        } catch (Exception ex) {
            // Any failure while resolving or formatting is logged and turned into an empty string.
            log.error("[parseReturnTypeByMethod] error ==> ", ex);
            return "";
        }
    }
    /**
     * 获取方法 实现接口
     * @param psiMethod
     * @return
     */
    public static List<String> getimplementsByMethod(PsiMethod psiMethod) {
        return (List)ReadAction.compute(() -> {
            PsiClass containingClass = psiMethod.getContainingClass();
            if (containingClass == null) {
                return Collections.emptyList();
            } else {
                // Covers only the direct implements clause of the containing class, not interfaces
                // inherited from superclasses. getClassName drops type arguments, so
                // "Comparable<Foo>" gives "Comparable".
                PsiClassType[] implementsListTypes = ReadAction.compute(containingClass::getImplementsListTypes);
                List<String> implementsList = new ArrayList<>();
                int count = implementsListTypes.length;

                for(int i = 0; i < count; ++i) {
                    PsiClassType implementsListType = implementsListTypes[i];
                    implementsList.add(implementsListType.getClassName());
                }

                return implementsList;
            }
        });
    }
    /**
     * 获取方法 内容信息
     * @param psiMethod
     * @return
     */
    public static String parseContentByMethod(PsiMethod psiMethod) {
        return ReadAction.compute(() -> {
            // The navigation element is the method itself for source code. Its text is the whole
            // declaration, including Javadoc, annotations and body.
            if (null != psiMethod && null != psiMethod.getNavigationElement()) {
                return psiMethod.getNavigationElement().getText();
            }

            return "";
        });
    }
    /**
     * 获取方法 继承类信息
     * @param psiMethod
     * @return
     */
    public static String parseExtendedByMethod(PsiMethod psiMethod) {
        return ReadAction.compute(() -> {
            PsiClass containingClass = psiMethod.getContainingClass();
            if (containingClass == null) {
                return "";
            } else {
                PsiClass superClass = ReadAction.compute(containingClass::getSuperClass);
                // Returns the superclass's fully qualified name. It returns "" when there is no
                // containing class, no superclass, or the superclass's simple name is "Object".
                return superClass != null && !Objects.equals(ReadAction.compute(superClass::getName), "Object") ? ReadAction.compute(superClass::getQualifiedName) : "";
            }
        });
    }
    /**
     * 判断方法是否相同
     * @param method1
     * @param method2
     * @return
     */
    public static boolean isSameMethods(PsiMethod method1, PsiMethod method2) {
        return ReadAction.compute(() -> {
            // If either method is static, the class check is skipped. Two static methods named
            // "parse(String)" in different classes then count as the same method, while instance
            // methods must share the identical containing-class object.
            boolean isStatic = method1.hasModifierProperty("static") || method2.hasModifierProperty("static");
            if (!isStatic && method1.getContainingClass() != method2.getContainingClass()) {
                return false;
            }

            if (!method1.getName().equals(method2.getName())) {
                return false;
            }

            PsiParameterList parameters1 = method1.getParameterList();
            PsiParameterList parameters2 = method2.getParameterList();
            if (parameters1.getParametersCount() != parameters2.getParametersCount()) {
                return false;
            }

            // Parameter types are compared position by position, so "f(int, String)" and
            // "f(String, int)" differ even though both have two parameters.
            for(int i = 0; i < parameters1.getParametersCount(); ++i) {
                PsiParameter param1 = parameters1.getParameters()[i];
                PsiParameter param2 = parameters2.getParameters()[i];
                if (!param1.getType().equals(param2.getType())) {
                    return false;
                }
            }

            // Objects.equals lets two constructors, whose return types are both null, compare
            // equal at this step.
            if (!Objects.equals(method1.getReturnType(), method2.getReturnType())) {
                return false;
            }

            return true;
        });
    }
    /**
     * 判断方法是这个项目的
     * @param psiMethod
     * @param currentProject
     * @return
     */
    public static boolean isMethodInCurrentProject(PsiMethod psiMethod, Project currentProject) {
        // All of these must hold for true: same project, a physical element rather than an
        // in-memory copy, a containing file backed by a VirtualFile, and that file inside the
        // project's source content. Classes from libraries or jars therefore give false.
        if (psiMethod == null) {
            return false;
        }
        // 判断方法是否在当前项目中
        Project project = psiMethod.getManager().getProject();
        if (!project.equals(currentProject)) {
            return false;
        }

        if (!(boolean) ReadAction.compute(psiMethod::isPhysical)) {
            return false;
        }

        PsiFile file = ReadAction.compute(psiMethod::getContainingFile);
        if (file == null) {
            return false;
        }

        VirtualFile virtualFile = file.getVirtualFile();
        if (virtualFile == null) {
            return false;
        }

        // The file index decides membership by content roots, not by the file's path string.
        ProjectRootManager fileIndex = ProjectRootManager.getInstance(currentProject);
        return fileIndex.getFileIndex().isInSourceContent(virtualFile);
    }
    /**
     * 获取接口方法
     * @param method
     * @return
     */
    public static List<PsiMethod> getImplementedInterfaceMethods(PsiMethod method) {
        // Each direct interface of the containing class is searched for methods matching this
        // method's signature. Results are added in the order the interfaces are declared, and the
        // result is empty when nothing matches.
        List<PsiMethod> interfaceMethods = new ArrayList<PsiMethod>();
        PsiClass containingClass = ReadAction.compute(() -> method.getContainingClass());
        if (containingClass == null) {
            return interfaceMethods;
        }

        PsiClass[] interfaces = ReadAction.compute(() -> containingClass.getInterfaces());
        for (PsiClass anInterface : interfaces) {
            PsiMethod[] faceMethods = ReadAction.compute(()-> {
                // Passing false for checkBases means superinterfaces of these interfaces are not
                // searched.
                return anInterface.findMethodsBySignature(method, false);
            });

            if(faceMethods.length > 0){
                interfaceMethods.addAll(Arrays.asList(faceMethods));
            }
        }

        return interfaceMethods;
    }
    /**
     * 根据文件路径获取PsiClass
     * @param localFileSystem
     * @param psiManager
     * @param filePath
     * @return
     */
    public static PsiClass getPsiClassByFilePath(LocalFileSystem localFileSystem, PsiManager psiManager, String filePath) {
        // Refreshing first brings the virtual file system in step with the disk, so a file written
        // just before this call can still be found. A path that does not exist gives null.
        VirtualFile virtualFile = localFileSystem.refreshAndFindFileByPath(filePath);
        if (virtualFile == null) {
            return null;
        }

        PsiFile psiFile = ReadAction.compute(() -> psiManager.findFile(virtualFile));
        if (psiFile == null) {
            return null;
        }

        return FileUtils.getPsiClassByPsiFile(psiFile);
    }
    /**
     * 根据光标位置获取PsiMethod
     * @param psiFile
     * @param offset
     * @return
     */
    public static PsiMethod getPsiMethodByCursor(PsiFile psiFile, int offset) {
        // Takes the leaf element at the offset and climbs to the nearest enclosing method. An
        // offset in a field, an import or whitespace between members gives null.
        PsiElement psiElement = psiFile.findElementAt(offset);
        return PsiTreeUtil.getParentOfType(psiElement, PsiMethod.class);
    }
    /**
     * 判断类是否在项目中
     * @param psiClass
     * @param currentProject
     * @return
     */
    public static boolean isClassInCurrentProject(PsiClass psiClass, Project currentProject) {
        // Applies the same chain of checks as isMethodInCurrentProject, but this version takes no
        // read action itself, so the caller must already hold read access.
        if (psiClass == null) {
            return false;
        }
        // 判断类是否在当前项目中
        Project project = psiClass.getManager().getProject();
        if (!project.equals(currentProject)) {
            return false;
        }

        if (!psiClass.isPhysical()) {
            return false;
        }

        PsiFile file = psiClass.getContainingFile();
        if (file == null) {
            return false;
        }

        VirtualFile virtualFile = file.getVirtualFile();
        if (virtualFile == null) {
            return false;
        }

        ProjectRootManager fileIndex = ProjectRootManager.getInstance(currentProject);
        return fileIndex.getFileIndex().isInSourceContent(virtualFile);
    }
    /**
     * 获取方法返回类型
     * @param psiMethod
     * @return
     */
    public static List<PsiType> getResponseType(PsiMethod psiMethod) {
        // Constructors have no return type element, so they give an empty list.
        PsiTypeElement returnTypeElement = psiMethod.getReturnTypeElement();

        if(ObjectUtils.isEmpty(returnTypeElement)) {
            return Collections.emptyList();
        }
        // A HashSet collapses duplicates and gives no ordering. For "Map<String, List<User>>" the
        // result holds String and User in unspecified order; Map and List are left out because
        // they carry type parameters.
        Set<PsiType> typeSet = new HashSet<>();

        PsiType type = returnTypeElement.getType();
        collectGenericTypeSet(type, typeSet, 1);

        return CollectionUtils.isNotEmpty(typeSet) ?new ArrayList<>(typeSet) : Collections.emptyList();
    }
    /**
     * 获取泛型类型
     * @param type
     * @param typeSet
     */
    public static void collectGenericTypeSet(PsiType type, Set<PsiType> typeSet, int deep) {
        // Depth starts at 1, and the cap of 10 stops recursion on very deeply nested or
        // self-referencing generic types.
        if (deep > 10){
            return;
        }
        // Primitives are recorded here, and the PsiClassType check below then ends the call for
        // them.
        if (type instanceof PsiPrimitiveType) {
            typeSet.add(type);
        }

        // Arrays are unwrapped only after the primitive check and only one level deep. Neither
        // "int[]" nor "String[][]" adds anything, because "int" and "String[]" are not class types
        // at that point.
        if (type instanceof PsiArrayType) {
            PsiArrayType arrayType = (PsiArrayType)type;
            type = arrayType.getComponentType();
        }

        if (!(type instanceof PsiClassType)) {
            return;
        }

        PsiClassType classType = (PsiClassType)type;
        PsiClass resolveClass = classType.resolve();

        // Only resolvable types without type arguments become entries. An unresolved type, such as
        // one with a missing import, is skipped, but its arguments are still visited.
        if(resolveClass != null && classType.getParameters().length == 0){
            typeSet.add(type);
        }

        PsiType[] parameters = classType.getParameters();
        for (PsiType parameter : parameters) {
            // Wildcards such as "? extends T" are not PsiClassType, so their bounds are never
            // explored.
            if (parameter instanceof PsiClassType) {
                collectGenericTypeSet(parameter, typeSet, deep + 1);
            }

        }
    }
    /**
     * 获取方法开始行
     * @param editor
     * @param project
     * @param psiMethod
     * @return
     */
    public static int getMethodBodyStartLineByCursor(Editor editor, Project project, PsiMethod psiMethod){
        // The editor's project locates the PsiFile, while the project argument supplies its
        // document. The start offset of a method covers its Javadoc and annotations, so the
        // returned 0-based line is where those begin. A null method gives -1.
        return ApplicationManager.getApplication().runReadAction((Computable<Integer>) () -> {
            PsiFile file = PsiManager.getInstance(editor.getProject()).findFile(FileDocumentManager.getInstance().getFile(editor.getDocument()));
            if (psiMethod == null) {
                return -1;
            }

            return PsiDocumentManager.getInstance(project).getDocument(file).getLineNumber(psiMethod.getTextRange().getStartOffset());
        });
    }
    /**
     * 获取方法结束行
     * @param editor
     * @param project
     * @param psiMethod
     * @return
     */
    public static int getMethodBodyEndLineByCursor(Editor editor, Project project, PsiMethod psiMethod){
        PsiFile file = PsiManager.getInstance(editor.getProject()).findFile(FileDocumentManager.getInstance().getFile(editor.getDocument()));
        if (psiMethod == null) {
            return -1;
        }
        return PsiDocumentManager.getInstance(project).getDocument(file).getLineNumber(psiMethod.getTextRange().getEndOffset()) + 1;
    }
    /**
     * 获取本文件导入的类
     * @param editor
     * @return
     */
    public static List<PsiClass> findImportClassInfo(Editor editor){
        // Runs entirely under one read action and returns the classes that the editor's file
        // imports, in import order. The editor's project is used for every lookup.
        return (List)ApplicationManager.getApplication().runReadAction((Computable<List<PsiClass>>) () -> {
            List<PsiClass> contextFileList =  new ArrayList<PsiClass>();
            try{
                if (editor == null) {
                    log.error("[findImportClassInfo] editor is null");
                    return contextFileList;
                }

                // A non-Java file makes this cast throw. The catch below logs the error and
                // returns the list as built so far, which at this point is empty.
                PsiJavaFile psiJavaFile = (PsiJavaFile) PsiDocumentManager.getInstance(editor.getProject()).getPsiFile(editor.getDocument());
                PsiImportList importList = psiJavaFile.getImportList();
                if (importList == null) {
                    return contextFileList;
                }
                PsiImportStatement[] importStatements = importList.getImportStatements();

                for (PsiImportStatement importStatement : importStatements) {
                    // On-demand imports such as "java.util.*" yield a package name, which
                    // findClass cannot resolve, so they are skipped. allScope also searches
                    // libraries and the JDK.
                    PsiClass aClass = JavaPsiFacade.getInstance(editor.getProject()).findClass(importStatement.getQualifiedName(), GlobalSearchScope.allScope(editor.getProject()));
                    if(aClass == null){
                        continue;
                    }
                    contextFileList.add(aClass);
                }
            }catch (Exception ex){
                log.error("[findImportClassInfo] error ==> {}", ex);
            }

            return contextFileList;
        });
    }
    /**
     * 获取父文件夹下的类
     * @param editor
     * @return
     */
    public static List<PsiClass> getParentDirClass(Editor editor){
        // Collects the top-level classes of every Java file in the same directory as the editor's
        // file, the file itself included.
        Project project = editor.getProject();
        if (Objects.isNull(project)) {
            log.error("[getParentDirImportClass] current project is null");
            return new ArrayList<>();
        }

        PsiFile psiFile = ApplicationManager.getApplication().runReadAction((Computable<PsiFile>) () ->
                PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument())
        );

        if (Objects.isNull(psiFile)) {
            log.error("[getParentDirImportClass] psiFile is null");
            return new ArrayList<>();
        }

        PsiDirectory psiDirectory = ApplicationManager.getApplication().runReadAction((Computable<PsiDirectory>) () ->
                psiFile.getContainingDirectory()
        );

        if (Objects.isNull(psiDirectory)) {
            log.error("[getParentDirImportClass] psiDirectory is null");
            return new ArrayList<>();
        }

        List<PsiClass> parentClass = getPsiClassesInDirectory(psiDirectory);
        // Null entries are filtered out before the list is returned to the caller.
        return parentClass.stream().filter(Objects::nonNull).collect(Collectors.toList());
    }
    /**
     * 获取父文件夹下的类
     * @param psiDirectory
     * @return
     */
    private static List<PsiClass> getPsiClassesInDirectory(PsiDirectory psiDirectory) {
        // Non-Java files in the directory are ignored. Only each Java file's top-level classes are
        // taken, not nested ones.
        PsiFile[] files = ApplicationManager.getApplication().runReadAction((Computable<PsiFile[]>) () ->
                psiDirectory.getFiles()
        );

        List<PsiClass> classes = new ArrayList<>();
        for (PsiFile file : files) {
            if (file instanceof PsiJavaFile) {
                PsiJavaFile javaFile = (PsiJavaFile) file;
                PsiClass[] psiClasses = ApplicationManager.getApplication().runReadAction((Computable<PsiClass[]>) () ->
                        javaFile.getClasses()
                );
                classes.addAll(Arrays.asList(psiClasses));
            }
        }
        return classes;
    }
    /**
     * 获取所有方法
     * @param psiMethod
     * @param psiClass
     * @param isIncludeComments
     * @return
     */
    public static List<String> parseAllMethod(PsiMethod psiMethod, @NotNull PsiClass psiClass, boolean isIncludeComments) {
        // Both branches return PsiUtils.getMethodSignature(method, true) for every method declared
        // in psiClass, in declaration order. psiMethod only selects which log messages are
        // written. Each signature's build time is logged at info level.
        if (psiClass == null) {
            return Collections.emptyList();
        }
        if (psiMethod != null) {
            PsiMethod[] methods = psiClass.getMethods();
            ArrayList<PsiMethod> methodList = new ArrayList<>();
            Collections.addAll(methodList, methods);
            ArrayList<String> signatures = new ArrayList<>();
            for (PsiMethod method : methodList) {
                long start = System.currentTimeMillis();
                signatures.add(PsiUtils.getMethodSignature(method, true));
                log.info("[parseAllMethod] !=  null getMethodSignature end ==> {} time ==> {}", method.getName(), System.currentTimeMillis() - start);
            }
            return signatures;
        }
        PsiMethod[] methods = psiClass.getMethods();
        log.info("[parseAllMethod] null getMethods end ==> {}", System.currentTimeMillis());
        ArrayList<String> signatures = new ArrayList<>();
        for (PsiMethod method : methods) {
            long start = System.currentTimeMillis();
            signatures.add(PsiUtils.getMethodSignature(method, true));
            log.info("[parseAllMethod] null getMethodSignature end ==> {} time ==> {}", method.getName(), System.currentTimeMillis() - start);
        }
        log.info("[parseAllMethod] null getMethodSignature end ==> {}", System.currentTimeMillis());
        return signatures;
    }
    /**
     * 获取类成员变量
     * @param psiClass
     * @return
     */
    public static Set<String> parseFields(@NotNull PsiClass psiClass) {
        if (psiClass == null) {
            return Collections.emptySet();
        }
        // Field declarations are produced by PreProcessUtil. The LinkedHashSet keeps declaration
        // order and drops identical declaration strings.
        return Stream.of(psiClass.getFields())
                .map(
                        psiField -> PreProcessUtil.getFieldDeclaration(psiField))
                .collect(Collectors.toCollection(LinkedHashSet::new)
        );
    }

    public static String getComment(PsiElement element) {
        // Climbs from any element to its enclosing method and returns null if there is none.
        while(element != null && !(element instanceof PsiMethod)) {
            element = element.getParent();
        }
        if(element == null) {
            return null;
        }
        PsiElement[] child = element.getChildren();
        String docCommentNew = "";
        // Gathers the doc comment and any line or block comments that are direct children of the
        // method element, separated by newlines. Comments inside the body belong to the body, so
        // they are not seen here.
        for (PsiElement psiElement : child) {
            if (psiElement instanceof PsiDocComment) {
                docCommentNew += psiElement.getText();
            }
            if (psiElement instanceof PsiComment && ((PsiComment) psiElement).getTokenType() == JavaTokenType.END_OF_LINE_COMMENT) {
                if (!docCommentNew.isEmpty()) {
                    docCommentNew += "\n";
                }
                docCommentNew += psiElement.getText();
            }
            if (psiElement instanceof PsiComment && ((PsiComment) psiElement).getTokenType() == JavaTokenType.C_STYLE_COMMENT) {
                if (!docCommentNew.isEmpty()) {
                    docCommentNew += "\n";
                }
                docCommentNew += psiElement.getText();
            }
        }
        String[] commentLines = docCommentNew.split(String.valueOf('\n'));
        StringBuilder stringBuilder = new StringBuilder();
        for (String commentLine : commentLines) {
            String processedLine = processDocNameLine(commentLine.trim());
            if(!StringUtils.isEmpty(processedLine))
                stringBuilder.append(processedLine).append('\n');
        }
        return stringBuilder.toString().trim();
    }

    private static String processDocNameLine(String docNewLine) {
        String newLine = docNewLine;
        // Matches only trimmed lines that start exactly with "* @", such as "* @param a". A line
        // like "*@param a" has no space after the asterisk and is kept.
        if (newLine.startsWith("* @")) {
            return "";
        }
        return newLine;
    }

}
