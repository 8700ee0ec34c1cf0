/*
 * Returns the source text of methods in a project file, picked by signature text.
 * getImplBySignature resolves the project-relative path to a PSI file and gathers the methods of
 * every class in it once. For each "//"-separated query it rebuilds each method's declaration as a
 * string and takes the first method whose whitespace-free declaration contains the whitespace-free
 * query. Found methods are rendered with their Javadoc and a directly preceding line comment, then
 * joined with newlines. A file that cannot be resolved gives an empty string, while any unmatched
 * query fails the whole call.
 */
package com.huawei.snap.chat.util;

import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.JavaTokenType;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifierList;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.javadoc.PsiDocComment;
import com.intellij.psi.util.PsiTreeUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 方法提取工具类，提供根据方法签名获取方法实现的功能
 *
 */
public class MethodExtractorUtil {

    private static final Logger log = LoggerFactory.getLogger(MethodExtractorUtil.class);

    /**
     * 根据filePath和方法签名对获取方法实现，多个方法签名需用//分隔
     *
     * @param project 项目
     * @param filePath 文件相对项目的相对路径
     * @param methodSignatures //分割的方法签名，eg:public String getImplBySignature(Project project, String filePath, String methodSignatures) throws IOException//public boolean getImplBySignature(Project project, String filePath, String methodSignatures) throws IOException
     * @return 以换行拼接的方法实现
     */
    public static String getImplBySignature(final Project project, final String filePath,
        final String methodSignatures) throws IOException {
        // Queries are split on "//", so "int a()//void b(String s)" yields two queries; each is
        // trimmed before use.
        String[] signatures = methodSignatures.split("//");
        // Null means the path did not resolve or the lookup threw; both end the call with ""
        // rather than an exception.
        PsiFile psiFile = getPsiFile(project, filePath);
        if (psiFile == null) {
            return "";
        }

        // Collected once and reused for every query, so each query scans the same list in the same
        // order.
        final List<PsiMethod> methodsFromPsiFile = ReadAction.compute(()->getMethodsFromPsiFile(psiFile));
        List<String> implementations = new ArrayList<>();
        List<String> missing = new ArrayList<>();
        for (String signature : signatures) {
            PsiMethod method = ReadAction.compute(()-> findMethodBySignature(methodsFromPsiFile, signature.trim()));
            if (method != null) {
                String methodContent = ReadAction.compute(()-> getMethodContent(method));
                implementations.add(methodContent);
            } else {
                // Misses are gathered instead of returned early so the exception can name every
                // unmatched query at once.
                missing.add(signature.trim());
            }
        }
        // All or nothing: a single miss discards the implementations already found.
        if (!missing.isEmpty()) {
            throw new IOException("Methods not found: " + String.join(", ", missing));
        }
        return String.join("\n", implementations);
    }

    /**
     * 获取filePath对应的PsiFile
     *
     * @param project  项目
     * @param relativePath 文件相对项目的相对路径
     * @return PsiFile，未找到时为null
     */
    private static PsiFile getPsiFile(final Project project, final String relativePath) {
        return ReadAction.compute(() -> {
            try {
                // Builds the absolute path by joining the project base path and the relative path
                // with the platform separator.
                String fullPath = project.getBasePath() + File.separator + relativePath;
                VirtualFile virtualFile = LocalFileSystem.getInstance().findFileByPath(fullPath);
                if (virtualFile == null) {
                    return null;
                }
                return PsiManager.getInstance(project).findFile(virtualFile);
            } catch (Exception e) {
                // Any exception is logged and turned into null, which the caller reports as an
                // empty result.
                log.error("Obtain the PsiFile file based on the file path error, {}", e.getMessage(), e);
                return null;
            }
        });
    }

    /**
     * 根据签名查找方法
     *
     * @param methodList 从文件获取到的所有方法
     * @param signature 要查找的方法签名
     * @return 方法
     */
    private static PsiMethod findMethodBySignature(List<PsiMethod> methodList, String signature) {
        // Whitespace is removed from both sides before comparing, so "String  foo( int x )" and
        // "Stringfoo(intx)" match the same methods; an empty query becomes "", which every string
        // contains, so it matches the first method in the list.
        String normalizedSignature = signature.replaceAll("\\s+", "");
        for (PsiMethod method : methodList) {
            // 获取方法签名（包含注解、修饰符、返回类型、方法名、参数、异常）
            String methodSignature = ReadAction.compute(()->getMethodSignature(method));
            // 去除空白后比较
            String normalizedMethodSignature = methodSignature.replaceAll("\\s+", "");
            // Substring containment, not equality: "foo(intx)" matches "publicStringfoo(intx)" but
            // also "publicvoidbarfoo(intx)", and the first such method in list order wins.
            if (normalizedMethodSignature.contains(normalizedSignature)) {
                return method;
            }
        }
        return null;
    }

    /**
     * 获取方法的完整签名，包含注解、修饰符、返回类型、方法名、参数、异常
     *
     * @param method 目标方法
     * @return 方法签名字符串
     */
    private static String getMethodSignature(PsiMethod method) {
        return ReadAction.compute(() -> {
            if (method == null){
               return "";
            }
            // Parts follow declaration order: annotations, modifiers and return type each followed
            // by a space, then name, parameter text and throws clause.
            StringBuilder signature = new StringBuilder();
            // 添加注解
            PsiAnnotation[] annotations = method.getAnnotations();
            for (PsiAnnotation annotation : annotations) {
                signature.append(annotation.getText()).append(" ");
            }
            // 添加修饰符
            PsiModifierList modifierList = method.getModifierList();
            if (modifierList != null) {
                signature.append(modifierList.getText()).append(" ");
            }
            // 添加返回类型（构造函数无返回类型）
            if (method.getReturnTypeElement() != null) {
                signature.append(method.getReturnTypeElement().getText()).append(" ");
            }
            // 添加方法名
            signature.append(method.getName());
            // 添加参数
            if (method.getParameterList() != null) {
                signature.append(method.getParameterList().getText());
            }
            // 添加异常
            if (method.getThrowsList() != null) {
                String throwsText = method.getThrowsList().getText();
                // An absent throws clause has empty text, so no trailing space is added.
                if (!throwsText.isEmpty()) {
                    signature.append(" ").append(throwsText);
                }
            }
            // Trimming drops the leading space left when there are no annotations and the modifier
            // text is empty, e.g. a package-private constructor gives "Foo()" rather than "
            // Foo()".
            return signature.toString().trim();
        });
    }

    /**
     * 获取方法内容，包含注释、注解等
     *
     * @param method 目标方法
     * @return 方法内容
     */
    private static String getMethodContent(PsiMethod method) {
        return ReadAction.compute(()->{
            if (method == null){
               return "";
            }
            StringBuilder content = new StringBuilder();
            // 1. 添加JavaDoc注释（方法前的/** ... */）
            PsiDocComment docComment = method.getDocComment();
            if (docComment != null) {
                content.append(docComment.getText()).append("\n");
            }
            // 2. 检查是否有行尾注释（如支持的// 注释）
            PsiElement prevSibling = method.getPrevSibling();
            // Whitespace siblings are skipped so a line comment separated from the method by blank
            // lines or indentation still counts.
            while (prevSibling instanceof PsiWhiteSpace) {
                prevSibling = prevSibling.getPrevSibling();
            }
            // Only the single nearest end-of-line comment is taken; block comments are ignored,
            // and in a run of several "//" lines only the last one is included.
            if (prevSibling instanceof PsiComment
                    && ((PsiComment) prevSibling).getTokenType() == JavaTokenType.END_OF_LINE_COMMENT) {
                // Inserted at the front so the line comment comes before the Javadoc already in
                // the buffer.
                content.insert(0, prevSibling.getText() + "\n");
            }
            // 3. 添加方法体
            content.append(method.getText());
            return content.toString();
        });
    }

    /**
     * 获取PsiFile文件的所有方法（包括内部类方法）
     *
     * @param psiFile PSI文件
     * @return 方法列表
     */
    public static List<PsiMethod> getMethodsFromPsiFile(PsiFile psiFile) {
        // Also called by getImplBySignature; a null file yields an empty list.
        return ReadAction.compute(()->{
            List<PsiMethod> methods = new ArrayList<>();
            if (psiFile == null) {
               return methods;
            }
            // 获取所有方法和内部类方法
            List<PsiClass> allClasses = getAllClasses(psiFile);
            for (PsiClass psiClass : allClasses) {
                // 获取当前类的方法（不包括内部类方法）
                PsiMethod[] classMethods = psiClass.getMethods();
                for (PsiMethod method : classMethods) {
                    // 确保方法是直接属于当前类的
                    if (method.getContainingClass() == psiClass) {
                        methods.add(method);
                    }
                }
                // 递归获取内部类的方法
                PsiClass[] innerClasses = psiClass.getInnerClasses();
                // getAllClasses already returns nested classes, so their methods are collected
                // again here; since lookups take the first match, the repeats do not change which
                // method is found.
                for (PsiClass innerClass : innerClasses) {
                    methods.addAll(getMethodsFromClass(innerClass));
                }
            }
            return methods;
        });
    }

    /**
     * 递归获取类中的所有方法（包括内部类方法）
     *
     * @param psiClass PSI类
     * @return 方法列表
     */
    private static List<PsiMethod> getMethodsFromClass(PsiClass psiClass) {
        // Depth-first: a class's own methods come before those of its nested classes.
        return ReadAction.compute(()->{
            List<PsiMethod> methods = new ArrayList<>();
            // 获取当前类的方法（不包括内部类方法）
            PsiMethod[] classMethods = psiClass.getMethods();
            for (PsiMethod method : classMethods) {
                // 确保方法是直接属于当前类的
                if (method.getContainingClass() == psiClass) {
                    methods.add(method);
                }
            }
            // 递归获取内部类的方法
            PsiClass[] innerClasses = psiClass.getInnerClasses();
            for (PsiClass innerClass : innerClasses) {
                methods.addAll(getMethodsFromClass(innerClass));
            }
            return methods;
        });
    }

    /**
     * 获取文件中的所有类（包括内部类）
     *
     * @param psiFile PSI文件
     * @return 类列表
     */
    private static List<PsiClass> getAllClasses(PsiFile psiFile) {
        List<PsiClass> classes = new ArrayList<>();
        // 获取文件中的所有类（包括顶级类和内部类）
        Collection<PsiClass> allClasses = ReadAction.compute(()->PsiTreeUtil.collectElementsOfType(psiFile, PsiClass.class));
        classes.addAll(allClasses);
        return classes;
    }
}
