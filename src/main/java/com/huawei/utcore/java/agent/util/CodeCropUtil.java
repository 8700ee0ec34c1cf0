/*
 * Shortens a test file for the model by hiding test methods that contain no compile error. The
 * file's PSI text is prefixed with "[n] " line numbers. Each error-free method's line range is
 * then collapsed into one placeholder comment, and methods with errors stay visible with their
 * line numbers. The error lines come from the compile problems, and the source method from
 * persisted agent state.
 */
package com.huawei.utcore.java.agent.util;

import com.huawei.utcore.common.utils.CommonPsiUtil;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.agent.bean.CompileProblems;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMethod;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

public class CodeCropUtil {
    /**
     * 根据错误，裁切没有编译错误的测试方法以减少代码行数
     *
     * @param errorList     编译错误所在的行号
     * @param codeContent   原始代码，没有加入序号
     * @param sourceMethod  被测方法，用于定位测试文件
     */
    public static String cropTestCode(List<Integer> errorList
            , String codeContent, PsiMethod sourceMethod) {
        // Each test method maps to its start and end line, and methods whose range contains any
        // error line are marked to be kept.
        Map<PsiMethod, Pair<Integer, Integer>> methodLineMap = new HashMap<>();
        List<PsiMethod> toRemoveList = new ArrayList<>();

        Optional<PsiJavaFile> testFile = convertToPsiFile(sourceMethod);
        // Without a test file there is nothing to crop, so the given content is returned
        // unchanged. It is used only on this path; otherwise the text comes from the PSI file.
        if (testFile.isEmpty()) {
            return codeContent;
        }
        PsiJavaFile psiJavaFile = testFile.get();
        // Only the first class declared in the test file is examined.
        PsiClass testClass = psiJavaFile.getClasses()[0];
        List<PsiMethod> testMethods = com.huawei.utcore.java.utils.PsiClassUtil.getTestMethods(testClass);
        for (PsiMethod testMethod : testMethods) {
            int startLineNum = CommonPsiUtil.getStartLineNum(testMethod);
            int endLineNum = CommonPsiUtil.getEndLineNum(testMethod);
            methodLineMap.put(testMethod, Pair.of(startLineNum, endLineNum));

            // An error line inside a method's inclusive range marks it to be kept. For example,
            // errors [12] with methods A at 5 to 10 and B at 11 to 15 keep B and hide A.
            boolean errorFlag = errorList.stream()
                    .anyMatch(lineNum -> (lineNum >= startLineNum && lineNum <= endLineNum));
            if (errorFlag) {
                toRemoveList.add(testMethod);
            }
        }
        // Line numbers are added to the PSI file text, so the ranges from CommonPsiUtil are
        // compared against these prefixes.
        String addedLineNumbers = addLineNumbers(testClass.getContainingFile().getText());
        List<Pair<Integer, Integer>> collect = new ArrayList<>();
        // Ranges are collected only for error-free methods. These are the parts removed, and
        // distinct drops duplicate ranges before cropping.
        methodLineMap.forEach((psiMethod, pair) -> {
            if (!toRemoveList.contains(psiMethod)) {
                collect.add(pair);
            }
        });
        return removeLines(addedLineNumbers, collect.stream().distinct().collect(Collectors.toList()));
    }

    /**
     * Finds the test file for the source method's containing class and turns it into a
     * PsiJavaFile. An empty Optional is returned if the file is absent on disk, has no virtual
     * file, or is not a Java PSI file.
     */
    private static Optional<PsiJavaFile> convertToPsiFile(PsiMethod sourceMethod) {
        Optional<File> file = com.huawei.utcore.java.utils.FileUtil.getTestFile(
                ReadAction.compute(sourceMethod::getContainingClass));
        if (file.isEmpty()) {
            return Optional.empty();
        }
        VirtualFile virtualFile = VfsUtil.findFileByIoFile(file.get(), true);
        if (virtualFile == null) {
            return Optional.empty();
        }
        PsiFile psiFile = PsiManager.getInstance(sourceMethod.getProject()).findFile(virtualFile);
        return com.huawei.utcore.java.utils.FileUtil.getOptionalJavaFile(psiFile);
    }

    /**
     * 判断序号范围，去掉行号在范围内的代码行，每个范围替换为一行注释
     *
     * @param str    字符串
     * @param ranges 范围序号
     * @return 新的字符串
     */
    private static String removeLines(String str, List<Pair<Integer, Integer>> ranges) {
        // A null or empty string, or no ranges, returns the input unchanged.
        if (str == null || str.isEmpty() || ranges == null || ranges.isEmpty()) {
            return str;
        }

        String[] lines = str.split("\n");
        StringBuilder result = new StringBuilder();
        // 标记每个范围是否已添加注释
        boolean[] commentsAdded = new boolean[ranges.size()];
        for (String line : lines) {
            int lineNumber = extractLineNumber(line);
            if (lineNumber != -1) {
                boolean shouldRemove = false;
                // The first range containing the line wins, and the break stops further matching.
                for (int i = 0; i < ranges.size(); i++) {
                    Pair<Integer, Integer> range = ranges.get(i);
                    int start = range.getKey();
                    int end = range.getValue();
                    if (lineNumber >= start && lineNumber <= end) {
                        shouldRemove = true;
                        if (!commentsAdded[i]) {
                            result.append("// someCode......\n");
                            commentsAdded[i] = true;
                        }
                        break;
                    }
                }
                if (!shouldRemove) {
                    result.append(line).append("\n");
                }
            } else {
                result.append(line).append("\n");
            }
        }

        // 删除最后一个多余的换行符
        if (result.length() > 0) {
            // One newline is appended after every kept line, so only the final one is trimmed.
            result.setLength(result.length() - 1);
        }

        return result.toString();
    }

    /**
     * 从行中提取行号
     *
     * @param line 行
     * @return 行号
     */
    private static int extractLineNumber(String line) {
        // The text between the leading "[" and the first "]" is trimmed and parsed. For example,
        // "[ 7] foo" gives 7, while "[abc]" or a line not starting with "[" gives -1.
        if (line.startsWith("[") && line.contains("]")) {
            try {
                String numberPart = line.substring(1, line.indexOf("]")).trim();
                return Integer.parseInt(numberPart);
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * 给代码添加行号
     *
     * @param fileContent 待添加的代码
     * @return 添加行号的代码
     */
    private static String addLineNumbers(String fileContent) {
        // split drops trailing empty strings, so trailing blank lines get no numbered entry.
        String[] content = fileContent.split("\n");
        List<String> lines = new ArrayList<>(Arrays.asList(content));
        int maxWidth = String.valueOf(lines.size()).length();
        StringBuilder result = new StringBuilder();

        for (int i = 0; i < lines.size(); i++) {
            String lineNumber = String.format("%" + maxWidth + "d", i + 1);
            result.append("[").append(lineNumber).append("] ").append(lines.get(i));

            // 除了最后一行，都添加换行符
            if (i < lines.size() - 1) {
                result.append("\n");
            }
        }

        return result.toString();
    }

    /**
     * 裁切掉没有编译错误的测试代码，只保留出错的测试方法
     *
     * @param errorMsg        全部的编译错误
     * @param project         项目
     * @param testFileContent 测试文件
     * @return 裁切后的代码
     */
    public static String cropTestFileContent(List<CompileProblems> errorMsg, Project project, String testFileContent) {
        LogUtil.info("enter cropTestFileContent");
        try {
            // Error line numbers come from the compile problems. The method used to locate the
            // test file is read from the agent's persistent state.
            List<Integer> errorList = StatisticUtil.extractProblems(errorMsg);
            PsiMethod method = PsiMethodUtil.getMethodByDTAgentPersistentState(project);
            return cropTestCode(errorList, testFileContent, method);
        } catch (Exception e) {
            LogUtil.error("cropTestFileContent fail ", e);
            return "";
        }
    }
}
