/*
 * Counts the test methods in a piece of Java test source, and how many of them contain given error
 * lines. The text is parsed into a PSI Java file, and if it holds no class it is wrapped in one
 * and parsed again. The test methods of the first class form the list that both counting methods
 * use. Parsing runs in read actions, and any exception or a non-Java language yields an empty
 * list, so both counts become 0.
 */
package com.huawei.utcore.java.utils;

import com.huawei.utcore.common.bean.Language;
import com.huawei.utcore.common.utils.CommonPsiUtil;
import com.huawei.utcore.common.utils.LogUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiMethod;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * 用例分析工具类
 *
 */
public class AnalyzeUtil {

    /**
     * 计算测试方法数量
     *
     * @param language        源码语言
     * @param testFileContent 测试方法文件内容
     * @param project         项目
     * @return 测试方法数量
     */
    public static int countNumOfTestCases(String language, String testFileContent, Project project){
        LogUtil.info("enter countNumOfTestCases::testFileContent {} ", testFileContent);
        return parseTestMethods(language, testFileContent, project).size();
    }

    /**
     * 计算错误的测试方法数
     *
     * @param language        源码语言
     * @param testFileContent 测试方法文件内容
     * @param project         项目
     * @param errorLines      错误下标
     * @return int 错误测试方法数
     */
    public static int countNumOfErrorTestCases(String language, String testFileContent, Project project, List<Integer> errorLines){
        List<PsiMethod> psiMethods = parseTestMethods(language, testFileContent, project);
        return (int) psiMethods.stream().filter(psiMethod -> {
            int startLineNum = CommonPsiUtil.getStartLineNum(psiMethod);
            int endLineNum = CommonPsiUtil.getEndLineNum(psiMethod);
            return errorLines.stream().anyMatch(lineNum-> lineNum >= startLineNum && lineNum <= endLineNum);
        }).count();
    }

    /**
     * 获取测试方法集合
     *
     * @param language        源码语言
     * @param testFileContent 测试方法文件内容
     * @param project         项目
     * @return List<PsiMethod>
     */
    public static List<PsiMethod> parseTestMethods(String language, String testFileContent, Project project){
        try {
            if (Language.JAVA.getValue().equals(language)) {
                PsiFile psiFile = PsiFileUtil.createPsiJavaFile(project, "", testFileContent);
                if (!(psiFile instanceof PsiJavaFile)) {
                    return new ArrayList<>();
                }
                PsiJavaFile javaFile = (PsiJavaFile) psiFile;
                PsiClass[] classes = ReadAction.compute(javaFile::getClasses);

                // 没有类声明时包一层类后重新解析
                if (classes.length == 0) {
                    // The prefix adds no line break, so methods keep the line numbers they had in
                    // the given text, and the wrapped text passes the same checks again.
                    testFileContent = "class UnitTest {" + testFileContent + "}";
                    return parseTestMethods(language, testFileContent, project);
                }
                // Only the first class is inspected; methods of any further top-level class are
                // not counted.
                PsiClass aClass = ReadAction.compute(() -> classes[0]);
                return ReadAction.compute(() -> Stream.of(aClass.getMethods())
                        .filter(PsiMethodUtil::isTest)
                        .collect(Collectors.toList()));
            }
        } catch (Exception e) {
            LogUtil.error("countNumOfTestCases error", e);
        }
        return new ArrayList<>();
    }
}
