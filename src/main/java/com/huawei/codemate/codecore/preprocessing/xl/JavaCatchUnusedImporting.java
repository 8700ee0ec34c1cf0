/*
 * Finds imports that a class body never mentions and returns the project files those imports point
 * to. Imports are first keyed by their simple class name. The class text, stripped of string
 * literals and comments, is then scanned for identifiers, and names never seen count as unused.
 * Each unused import is resolved through the PSI, and its containing file is kept only when the
 * project's file index counts it as content.
 */
package com.huawei.codemate.codecore.preprocessing.xl;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiIdentifier;
import com.intellij.psi.PsiImportStatement;
import com.intellij.psi.PsiJavaCodeReferenceElement;
import com.intellij.psi.impl.source.PsiJavaCodeReferenceElementImpl;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class JavaCatchUnusedImporting {

    /**
     * 获取未被使用的import语句所引用的工程内文件，用于collectors继续抽取
     * <p>
     * @param project 当前工程
     * @param psiFile 需要处理的文件
     * @param psiClass 当前的类
     * @return 未被使用的import语句所引用的工程内文件列表，没有则返回空列表
     */
    public static ArrayList<PsiFile> process(Project project, PsiFile psiFile, PsiClass psiClass) {
        Map<String, PsiImportStatement> allImportMap = getAllImports(psiFile);
        // Every key left in the returned set still maps to its statement, so the lookup below
        // never yields null.
        Set<String> selectedKey = selectUnusedImport(allImportMap.keySet(), psiClass);
        ArrayList<PsiFile> unusedFiles = new ArrayList<>();
        for (String key : selectedKey) {
            PsiImportStatement statement = allImportMap.get(key);
            PsiFile file = findImportedPsiFile(statement);

            // An unresolved import gives a null file, which isProjectFile rejects, so it is
            // dropped without notice.
            if (isProjectFile(project, file)) {
                unusedFiles.add(file);
            }
        }
        return unusedFiles;
    }

    /**
     * 判断一个文件是否属于当前的project
     *
     * @param project  当前工程
     * @param psiFile 需要判断的文件
     * @return 如果属于project则返回true，否则返回false
     */
    private static boolean isProjectFile(Project project, PsiFile psiFile) {
        // A null file, or one without a VirtualFile, cannot be looked up in the file index and
        // counts as outside the project.
        if (psiFile == null) {
            return false;
        }
        VirtualFile virtualFile = psiFile.getVirtualFile();
        if (virtualFile == null) {
            return false;
        }
        ProjectFileIndex fileIndex = ProjectFileIndex.getInstance(project);
        return fileIndex.isInContent(virtualFile) || fileIndex.isInSourceContent(virtualFile);
    }

    /**
     * 获取一个文件中的所有import语句
     * <p>
     * @param file 代码文件
     * @return 该代码文件中的所有import语句
     */
    private static Map<String, PsiImportStatement> getAllImports(PsiFile file) {
        HashMap<String, PsiImportStatement> ret = new HashMap<>();

        Collection<PsiImportStatement> imports = PsiTreeUtil.findChildrenOfType(file, PsiImportStatement.class);
        for (PsiImportStatement singleImport : imports) {
            String importName = getLastNameFromImportStatement(singleImport);
            if (importName != null) {
                // Imports ending in the same simple name share a key, so the later one in the file
                // replaces the earlier.
                ret.put(importName, singleImport);
            }
        }

        return ret;
    }

    /**
     * 从一个import语句中抽取出对应的类名，如果不是import语句则返回null
     * <p>
     * @param singleImport 一个import语句对应的PsiElement
     * @return 其中导入的类名，如果不是import语句则返回null
     */
    private static String getLastNameFromImportStatement(PsiImportStatement singleImport) {
        PsiElement[] children = singleImport.getChildren();
        // Only a statement of four children with the reference third, whose reference also has
        // four children with an identifier third, is read; for import a.b.C that identifier is C.
        // Any other layout returns null and leaves the import out of the map.
        if (children.length == 4 && children[2] instanceof PsiJavaCodeReferenceElementImpl) {
            PsiElement importTextSegment = children[2];
            PsiElement[] importTextElement = importTextSegment.getChildren();
            if (importTextElement.length == 4 && importTextElement[2] instanceof PsiIdentifier) {
                return importTextElement[2].getText();
            }
        }
        return null;
    }

    /**
     * 查看其中哪些import语句中导入的类名在代码中没有被使用到
     * <p>
     * @param allKeys  所有import语句中的导入的所有类名
     * @param file 某个目标代码片段
     * @return 哪些类名在代码中没有被使用到
     */
    private static Set<String> selectUnusedImport(Set<String> allKeys, PsiClass file) {
        String classText = file.getText();
        classText = removeStringsAndComments(classText);
        Set<String> usedKeys = new HashSet<>();
        StringBuilder lastJavaIdentifier = new StringBuilder();
        // The trailing space makes sure an identifier at the very end of the text is still flushed
        // by the else branch.
        char[] classTextArray = (classText + " ").toCharArray();
        for (char c : classTextArray) {
            // Identifiers are built greedily: for Foo.bar( the dot flushes Foo and the parenthesis
            // flushes bar, so a qualified use like x.y.Foo also marks Foo as used.
            if (lastJavaIdentifier.length() == 0 && Character.isJavaIdentifierStart(c)) {
                lastJavaIdentifier.append(c);
            } else if (lastJavaIdentifier.length() != 0 && Character.isJavaIdentifierPart(c)) {
                lastJavaIdentifier.append(c);
            } else {
                String javaIdentifier = lastJavaIdentifier.toString();
                if (allKeys.contains(javaIdentifier)) {
                    usedKeys.add(javaIdentifier);
                }
                lastJavaIdentifier.setLength(0);
            }
        }

        // allKeys is the caller's map key set, so removing a used name here also removes its entry
        // from that map.
        for (String key : usedKeys) {
            allKeys.remove(key);
        }

        return allKeys;
    }

    /**
     * 移除代码片段中的注释和字符串
     * <p>
     * @param code 代码片段
     * @return 去除了字符串和注释之后的代码
     */
    private static String removeStringsAndComments(String code) {
        String stringPattern = "\"(\\\\.|[^\"\\\\])*\"";
        String singleLineCommentPattern = "//.*";
        String multiLineCommentPattern = "/\\*[^*]*\\*+(?:[^/*][^*]*\\*+)*/";
        String combinedPattern = String.join("|", stringPattern, singleLineCommentPattern, multiLineCommentPattern);
        return code.replaceAll(combinedPattern, "");
    }

    /**
     * 从一个import语句中返回其引用的代码文件，如果其引用的不是代码文件则返回空
     * <p>
     * @param importStatement 代码中的import语句
     * @return import语句引用的代码文件
     */
    private static PsiFile findImportedPsiFile(PsiImportStatement importStatement) {
        PsiJavaCodeReferenceElement importReference = importStatement.getImportReference();
        if (importReference == null) {
            return null;
        }

        // A reference that does not resolve yields null; a resolved element's containing file is
        // returned whatever its origin, leaving the project check to process.
        PsiElement resolvedElement = importReference.resolve();
        if (resolvedElement == null) {
            return null;
        }

        return resolvedElement.getContainingFile();
    }
}
