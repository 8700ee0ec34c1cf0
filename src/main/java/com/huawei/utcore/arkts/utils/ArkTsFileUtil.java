/*
 * Reads ArkTS test files with regular expressions and computes paths for them. parseMethod takes
 * the first describe title and every it title in a file and builds one ArkTsCmdTestInfo per it
 * title. Each entry carries the module name that getModuleName takes from the first folder below
 * the project path. getAllPsiFiles collects test files recursively, and getTestFileUrl maps a
 * source file's URL to the path of its test file.
 */
package com.huawei.utcore.arkts.utils;

import com.huawei.utcore.arkts.bean.ArkTsCmdTestInfo;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiBinaryFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Util for ArkTs
 *
 */
public class ArkTsFileUtil {
    private static final Pattern PATTERN_DESCRIBE;

    private static final Pattern PATTERN_IT;

    static {
        // Captures the first describe title in single or double quotes when an arrow-function body
        // follows. For example, "describe('MathTest', () => {" yields MathTest.
        String regexDescribe = "describe\\(['\"]([^'\"]*)['\"],\\s*\\(\\)\\s*=>\\s*\\{";
        PATTERN_DESCRIBE = Pattern.compile(regexDescribe);
        // Matches only single-quoted titles with "(" directly before the quote and "," directly
        // after it. For example, "it('add'," yields add, but "it(\"add\"," and "it( 'add'," do not
        // match.
        String regexIt = "it\\('([^']*)',";
        PATTERN_IT = Pattern.compile(regexIt);
    }

    /**
     * ArkTS parse method
     *
     * @param psiFile     the PsiFile
     * @param projectPath project Path
     * @return List<ArkTsCmdTestInfo>
     */
    public static List<ArkTsCmdTestInfo> parseMethod(PsiFile psiFile, String projectPath) {
        if (psiFile == null || StringUtils.isBlank(projectPath)) {
            return new ArrayList<>();
        }
        String fileText = psiFile.getText();
        List<String> methodNameList = new ArrayList<>();
        List<ArkTsCmdTestInfo> arkTsCmdTestInfoList = new ArrayList<>();
        String describeName = null;
        String moduleName = getModuleName(psiFile, projectPath);
        if (StringUtils.isNotBlank(fileText)) {
            Matcher matcherDescribe = PATTERN_DESCRIBE.matcher(fileText);
            Matcher matcherIt = PATTERN_IT.matcher(fileText);
            if (matcherDescribe.find()) {
                describeName = matcherDescribe.group(1);
            }
            while (matcherIt.find()) {
                methodNameList.add(matcherIt.group(1));
            }
        }
        // A file with it titles but no describe title, or the reverse, yields an empty list.
        if (methodNameList.isEmpty() || StringUtils.isBlank(describeName)) {
            return arkTsCmdTestInfoList;
        }
        for (String methodName : methodNameList) {
            arkTsCmdTestInfoList.add(ArkTsCmdTestInfo.builder()
                    .moduleName(moduleName)
                    .suiteName(describeName).methodName(methodName)
                    .projectPath(projectPath).testFile(psiFile).build());
        }
        return arkTsCmdTestInfoList;
    }

    /**
     * get All PsiFiles in List
     *
     * @param directory the input PsiDirectory
     * @return the List<PsiFile>
     */
    public static List<PsiFile> getAllPsiFiles(PsiDirectory directory) {
        List<PsiFile> psiFiles = new ArrayList<>();
        getAllPsiFiles(directory, psiFiles);
        if (!psiFiles.isEmpty()) {
            // The suffix test drops everything except names ending in "test.ets", for example
            // "Index.test.ets".
            psiFiles = psiFiles.stream().filter(e -> e.getName().endsWith("test.ets")).collect(Collectors.toList());
        }
        return psiFiles;
    }

    /**
     * get All PsiFiles in List
     *
     * @param directory the input PsiDirectory
     * @param psiFiles  the output List<PsiFile>
     */
    public static void getAllPsiFiles(PsiDirectory directory, List<PsiFile> psiFiles) {
        {
            // Adds every non-binary file with no name filter, then recurses into each
            // subdirectory, appending to the same list.
            for (PsiFile file : directory.getFiles()) {
                if (file instanceof PsiBinaryFile) {
                    continue;
                }
                psiFiles.add(file);
            }
            for (PsiDirectory dir : directory.getSubdirectories()) {
                getAllPsiFiles(dir, psiFiles);
            }
        }
    }

    /**
     * get Module Name
     *
     * @param psiFile     the PsiFile
     * @param projectPath project Path
     * @return the module name, or an empty string if none is found
     */
    public static String getModuleName(PsiFile psiFile, String projectPath) {
        String path = psiFile.getVirtualFile().getPath();
        int startIndex = path.indexOf(projectPath);
        // The project path must be followed by a "/" in the file path; otherwise the result is "".
        if (startIndex == -1 || path.charAt(startIndex + projectPath.length()) != '/') {
            return "";
        }
        startIndex += projectPath.length() + 1; // +1 for the separator slash
        String substring = path.substring(startIndex);
        // For example, path "/ws/proj/entry/src/a.ets" with project path "/ws/proj" leaves
        // "entry/src/a.ets", and the text before its first "/" gives "entry". A file directly in
        // the project folder has no further "/" and gets "".
        int endIndex = substring.indexOf("/");
        if (endIndex == -1) {
            return "";
        }
        return substring.substring(0, endIndex);
    }

    /**
     * Get Test File Url with the element's file and the function name
     */
    public static String getTestFileUrl(PsiElement psiElement, String funcName) {
        if (psiElement == null) {
            return "";
        }
        PsiFile psiFile = psiElement.getContainingFile();
        if (psiFile == null) {
            return "";
        }
        VirtualFile vFile = psiFile.getVirtualFile();
        if (vFile != null) {
            String url = vFile.getUrl();
            String filePath = url.replace("file://", "").replace(".ets", "").replace(".ts", "");
            if (filePath.contains("/main/ets/")) {
                filePath = filePath.replace("/main/ets/", "/ohosTest/ets/test/");
            } else if (url.contains("/main/")) {
                filePath = filePath.replace("/main/", "/test/");
            } else if (url.contains("/src/")) {
                filePath = filePath.replace("/src/", "/src/test/");
            }
            return String.format("%s_%s.test.ets", filePath, funcName);
        }
        return "";
    }
}
