/*
 * Rewrites each #include in the generated test file so that it names its header relative to an
 * include directory declared in the project's CMakeLists.txt files, and replaces with a blank any
 * directive whose reference text is already recorded in pathSet. postProcess first collects the
 * include directories once. getIncludeDirsFromCMakeLists resolves each listed entry against the
 * directory of its CMakeLists.txt through replaceMakeFileInclude, getAbsPath and normalizePath.
 * Each directive is then rewritten from the canonical path of the single project file matching its
 * name, with the first matching include directory stripped. All edits replace PSI elements, so the
 * pass has to run inside a write action.
 */
package com.huawei.utcore.cxx.postprocess;

import com.huawei.utcore.cxx.utils.PsiElementUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.cidr.lang.psi.OCFunctionDefinition;
import com.jetbrains.cidr.lang.psi.OCIncludeDirective;
import com.jetbrains.cidr.lang.psi.OCPsiFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IncludePathProcessor extends PostProcessor {
    /**
     * The lazy group captures the text between the first "(" on a line and the next ")", so
     * "include_directories(inc ${CMAKE_SOURCE_DIR}/api)" yields "inc ${CMAKE_SOURCE_DIR}/api".
     */
    private static final Pattern INCLUDE_DIR_CONTENT = Pattern.compile("\\((.*?)\\)");

    public IncludePathProcessor(OCFunctionDefinition srcMethod, OCPsiFile llmTestFile) {
        super(srcMethod, llmTestFile);
    }

    @Override
    protected void postProcess() {
        Collection<OCIncludeDirective> ocIncludeDirectives = PsiTreeUtil.findChildrenOfType(llmTestFile,
                OCIncludeDirective.class);
        Set<String> pathSet = new HashSet<>();
        // The list is computed once, before the loop, and keeps file and line order, so the first
        // prefix match at the inner loop decides which directory is stripped.
        List<String> includeDirsFromCMakeLists = getIncludeDirsFromCMakeLists();
        for (OCIncludeDirective ocIncludeDirective : ocIncludeDirectives) {
            PsiReference[] references = ocIncludeDirective.getReferences();
            if (references.length == 0) {
                continue; // 说明不存在这个引用的文件
            }
            // Only the last reference of the directive is used; its canonical text serves both as
            // the key for the repeat check and as the file name searched in the index.
            PsiReference reference = references[references.length - 1];
            String canonicalText = reference.getCanonicalText();
            if (pathSet.contains(canonicalText.replace("\\", "/"))) {
                // 已处理过的同一文件的重复 include 替换为空白
                PsiElement expectPsiElement = PsiElementUtil.createPsiElementFromText(project, " ",
                        llmTestFile.getLanguage());
                if (expectPsiElement != null) {
                    ocIncludeDirective.replace(expectPsiElement);
                }
                continue;
            }
            // 项目中存在重名的文件时无法确定路径, 跳过
            PsiFile[] filesByName = FilenameIndex.getFilesByName(project, canonicalText,
                    GlobalSearchScope.projectScope(project));
            // Zero matches or several same-named files leave the directive unchanged, because no
            // single path can be chosen.
            if (filesByName.length != 1 || filesByName[0] == null) {
                continue; // 不存在或存在多个同名文件
            }
            String canonicalPath = filesByName[0].getVirtualFile().getCanonicalPath();

            for (String includeDir : includeDirsFromCMakeLists) {
                // This is a plain string-prefix test, and the first directory that matches wins:
                // include dir "/p/inc" with "/p/inc/sub/a.h" gives "sub/a.h".
                if (canonicalPath != null && canonicalPath.startsWith(includeDir)) {
                    pathSet.add(canonicalPath);
                    canonicalPath = canonicalPath.replace(includeDir + "/", "");
                    break;
                }
            }
            // When no include directory prefixes the path, the directive receives the full
            // absolute canonical path.
            String include = "#include \"" + canonicalPath + "\"";
            PsiElement expectPsiElement = PsiElementUtil.createPsiElementFromText(project, include,
                    llmTestFile.getLanguage());
            if (expectPsiElement != null) {
                ocIncludeDirective.replace(expectPsiElement);
            }
        }
    }

    /**
     * Collects include directories from every CMakeLists.txt in the project as absolute paths, one
     * entry per directory listed on an include_directories line, possibly with duplicates.
     */
    private List<String> getIncludeDirsFromCMakeLists() {
        List<String> includeDirs = new ArrayList<>();

        PsiFile[] filesByName = FilenameIndex.getFilesByName(project, "CMakeLists.txt",
                GlobalSearchScope.projectScope(project));
        for (PsiFile psiFile : filesByName) {
            String[] strings = psiFile.getText().split("\n");
            for (String string : strings) {
                // Only lines that start with include_directories( after trimming are read; if the
                // closing ")" is not on the same line, find fails and that line contributes
                // nothing.
                if (string.trim().startsWith("include_directories(")) {
                    Matcher matcher = INCLUDE_DIR_CONTENT.matcher(string);
                    if (matcher.find()) {
                        String canonicalPath = psiFile.getVirtualFile().getCanonicalPath();
                        if (canonicalPath != null) {
                            // Removing "/CMakeLists.txt" leaves the directory that holds the file,
                            // which relative entries are resolved against.
                            String nowFilePath = canonicalPath.replace("/CMakeLists.txt", "");
                            // Each whitespace-separated token is resolved as a directory, whatever
                            // it contains.
                            for (String includeDirectory : matcher.group(1).trim().split("\\s+")) {
                                String replaceMakeFileInclude = replaceMakeFileInclude(
                                        includeDirectory, nowFilePath);
                                includeDirs.add(replaceMakeFileInclude);
                            }
                        }
                    }
                }
            }
        }

        return includeDirs;
    }

    private String replaceMakeFileInclude(String path, String nowFilePath) {
        // With no project base path, "${CMAKE_SOURCE_DIR}/inc" becomes "/inc".
        String basePath = project.getBasePath() == null ? "" : project.getBasePath();

        // Both variable forms return at once and skip the slash cleanup on the last line of the
        // method.
        if (path.startsWith("${CMAKE_SOURCE_DIR}")) {
            return path.replace("${CMAKE_SOURCE_DIR}", basePath);
        }

        if (path.startsWith("${CMAKE_CURRENT_SOURCE_DIR}")) {
            return path.replace("${CMAKE_CURRENT_SOURCE_DIR}", nowFilePath);
        }

        // Splitting on either slash kind and dropping empty strings turns "/p/sub" into [p, sub],
        // which loses the leading "/" that the "../" branch restores.
        List<String> nowParts = new ArrayList<>(Arrays.asList(nowFilePath.split("[\\\\/]")));
        nowParts.removeIf(String::isEmpty);

        String resolvedPath;
        // Every "./" in the entry is removed, not only the leading one: "./inc" under "/p/sub"
        // gives "/p/sub/inc".
        if (path.startsWith("./")) {
            resolvedPath = nowFilePath + "/" + path.replace("./", "");
        } else if (path.startsWith("../")) {
            // For "/p/sub" and "../../x/inc", the segments [p, sub] are popped twice and then x
            // and inc are appended, so the result is "/x/inc".
            List<String> newNowParts = getAbsPath(path, nowParts);
            // Segments are joined and the leading "/" of the base is restored, so "/a/b" with
            // "../c" gives "/a/c".
            resolvedPath = (nowFilePath.startsWith("/") ? "/" : "")
                    + normalizePath(String.join("/", newNowParts));
        } else {
            // A bare relative entry is appended to the directory: "inc" gives "/p/sub/inc".
            resolvedPath = nowFilePath + "/" + path;
        }

        // Runs of slashes collapse and one trailing slash is dropped: "/p/sub//inc/" becomes
        // "/p/sub/inc".
        return resolvedPath.replaceAll("/+", "/").replaceAll("/$", "");
    }

    private List<String> getAbsPath(String path, List<String> nowParts) {
        String[] relativeParts = path.split("[\\\\/]");
        List<String> newNowParts = new ArrayList<>(nowParts);

        // Each ".." pops one base segment and "." is skipped; any other segment, including an
        // empty one from "//", is appended.
        for (String part : relativeParts) {
            if (part.equals("..")) {
                if (!newNowParts.isEmpty()) {
                    newNowParts.remove(newNowParts.size() - 1);
                } else {
                    newNowParts.add(".."); // 在开头保留 ".."
                }
            } else if (!part.equals(".")) {
                newNowParts.add(part);
            }
        }
        return newNowParts;
    }

    /**
     * Second pass over the joined segments: it drops "." and folds "x/.." pairs, keeping any ".."
     * that cannot fold, so "a/../b" becomes "b" and "../../c" stays as it is.
     */
    private String normalizePath(String path) {
        List<String> parts = new ArrayList<>(Arrays.asList(path.split("[\\\\/]")));
        parts.removeIf(part -> part.equals("."));
        List<String> resolvedParts = new ArrayList<>();

        for (String part : parts) {
            if (part.equals("..")) {
                if (!resolvedParts.isEmpty() && !resolvedParts.get(resolvedParts.size() - 1).equals("..")) {
                    resolvedParts.remove(resolvedParts.size() - 1);
                } else {
                    resolvedParts.add("..");
                }
            } else {
                resolvedParts.add(part);
            }
        }
        return String.join("/", resolvedParts);
    }
}
