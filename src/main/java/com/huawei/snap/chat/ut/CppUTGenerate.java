/*
 * Supports C/C++ unit test generation in three separate steps. batchGenerate starts at most one
 * batch job per project, filling a question body with the tested function's text and per-branch
 * parameters before handing it to BatchUtManager. getMockClassDefinitions parses interface class
 * text and turns each class's virtual non-destructor functions into a gmock mock class.
 * getRefactoredCode inserts empty testing::Test fixture classes before the first test for each
 * suite the tests name but the code never defines.
 */
package com.huawei.snap.chat.ut;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.snap.chat.model.MenuTaskEnum;
import com.huawei.snap.chat.model.QuestionBodyData;
import com.huawei.snap.chat.truncate.TruncateUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.cidr.lang.OCLanguage;
import com.jetbrains.cidr.lang.psi.OCDeclarator;
import com.jetbrains.cidr.lang.psi.OCFunctionDeclaration;
import com.jetbrains.cidr.lang.psi.OCParameterList;
import com.jetbrains.cidr.lang.psi.OCStruct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * C/C++ Ut生成类：鸿蒙场景下按分支批量生成，生成 gmock 打桩类，整理生成的用例
 */
public class CppUTGenerate {
    /**
     * TEST / TEST_F / HWTEST_F(suite, name[, level]) 的用例头
     */
    private static final Pattern TEST_HEADER =
        Pattern.compile("\\b(HWTEST_F|TEST_F|TEST)\\s*\\(\\s*(\\w+)\\s*,\\s*(\\w+)\\s*[,)]");

    /**
     * Batch Method to generate UT.
     *
     * @param project Project
     * @param element PsiElement 被测函数
     * @param language String
     * @param batchTaskParameters List<Map<String, Object>> 基础参数加上每个分支路径对应的参数
     */
    public static void batchGenerate(
        @NotNull Project project, @NotNull PsiElement element, @NotNull String language,
        @NotNull List<Map<String, Object>> batchTaskParameters) {
        BatchUtManager batchUtManager = BatchUtManager.getInstance(project);
        // 每个项目同时只运行一个批量任务
        if (batchUtManager.isTaskRunning()) {
            NotificationUtil.warn(project, PluginInfoUtils.getPluginName(),
                I18nBundle.message("has.branch.task.run"), null);
            return;
        }
        // 新的一次批量生成，不沿用上一次各分支的用例
        CppBatchUTLineHandler.reset();
        QuestionBodyData body = new QuestionBodyData();
        body.setAttempt(1);
        body.setTask(MenuTaskEnum.UT_HARMONY.getType());
        body.setBatchTaskParameters(batchTaskParameters);
        body.setUserId(LoginService.getInstance().getUserName());
        body.setKcase("IDE");
        body.setModelId("SOPHON_V12");
        body.setMasterBody(new HashMap<>());
        body.setTaskParameters(new HashMap<>());
        // 与 ArkTS 批量生成相同的鸿蒙单元测试生成智能体
        body.setAgentId("d99be661161f47369096126f5077e22e");
        body.setLanguage(language);
        // PSI may only be read inside a read action; the element's text becomes the question.
        body.setQuestion(ReadAction.compute(element::getText));
        // Branch instructions come only from the first parameter map and only when that key is
        // present; the value is cast to a map of strings.
        if (!batchTaskParameters.isEmpty() && batchTaskParameters.get(0).get("source_method_branch_instructs") != null) {
            body.setSourceMethodBranchInstructs((Map<String, String>) batchTaskParameters.get(0).get("source_method_branch_instructs"));
        }
        TruncateUtil.truncate(body, project);
        batchUtManager.generateBatchUt(body);
    }

    /**
     * 为被测函数调用的接口类（含纯虚函数的类）生成 gmock 打桩类；回答中已定义的 Mock 类不再生成
     *
     * @param project Project
     * @param interfaceDefinitions 接口类定义
     * @param text 模型回答
     * @return gmock 打桩类定义，多个之间空一行
     */
    public static String getMockClassDefinitions(@NotNull Project project, @NotNull List<String> interfaceDefinitions,
        @NotNull String text) {
        List<String> mockClasses = new ArrayList<>();
        for (String definition : interfaceDefinitions) {
            // Each definition is parsed as a standalone header, so it is read without project
            // include context; one definition may hold several classes.
            PsiFile file = ReadAction.compute(() -> PsiFileFactory.getInstance(project)
                .createFileFromText("interface.h", OCLanguage.getInstance(), definition));
            for (OCStruct struct : ReadAction.compute(() -> PsiTreeUtil.findChildrenOfType(file, OCStruct.class))) {
                String mockClass = ReadAction.compute(() -> mockClass(struct));
                String name = "Mock" + struct.getName();
                // The whole-word regex searches the entire answer, so "class MockFoo" anywhere in
                // it suppresses that class; classes that yield no mock text are dropped too.
                if (StringUtils.isNotEmpty(mockClass) && !Pattern.compile("\\bclass\\s+" + name + "\\b").matcher(text).find()) {
                    mockClasses.add(mockClass);
                }
            }
        }
        return String.join("\n\n", mockClasses);
    }

    private static String mockClass(OCStruct struct) {
        if (StringUtils.isEmpty(struct.getName())) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (PsiElement member : struct.getMembers()) {
            // Only members whose text starts with virtual count, so plain and pure virtual
            // functions are mocked and non-virtual ones skipped.
            if (!(member instanceof OCFunctionDeclaration) || !member.getText().matches("(?s)^\\s*virtual\\b.*")) {
                continue;
            }
            OCFunctionDeclaration function = (OCFunctionDeclaration) member;
            OCDeclarator declarator = function.getDeclarator();
            // A '~' in the declarator marks a destructor, which is not mocked.
            if (declarator == null || declarator.getText().contains("~")) {
                continue;
            }
            OCParameterList parameterList = declarator.getParameterList();
            // White space runs collapse to one space, e.g. "(int a,\n    int b)" becomes "(int a,
            // int b)".
            String parameters = parameterList == null ? "()" : parameterList.getText().replaceAll("\\s+", " ");
            // The text after the parameter list holds qualifiers such as const or = 0; with no
            // list it is empty.
            String afterParameters = parameterList == null ? ""
                : declarator.getText().substring(declarator.getText().indexOf(parameterList.getText())
                    + parameterList.getText().length());
            // Example: "Get() const = 0" has const after its parameters, giving (const, override);
            // "Run(int x) = 0" gives (override).
            String qualifiers = afterParameters.matches("(?s).*\\bconst\\b.*") ? "(const, override)" : "(override)";
            // Example: "virtual int Get(int id) const = 0;" becomes "    MOCK_METHOD(int, Get,
            // (int id), (const, override));".
            builder.append("    MOCK_METHOD(").append(function.getReturnType().getPresentableText()).append(", ")
                .append(function.getName()).append(", ").append(parameters).append(", ").append(qualifiers)
                .append(");\n");
        }
        // A class with no mockable virtual functions yields no mock class at all.
        if (builder.length() == 0) {
            return "";
        }
        return "class Mock" + struct.getName() + " : public " + struct.getName() + " {\npublic:\n" + builder + "};";
    }

    /**
     * 整理生成的用例以适配鸿蒙测试框架：后处理会把 TEST/TEST_F 统一改为 HWTEST_F，而 HWTEST_F 需要测试套类，
     * 因此为用到但回答中未定义的测试套补充 testing::Test 的子类定义（放在第一个用例之前）
     *
     * @param project Project
     * @param code 生成的测试代码
     * @return 整理后的测试代码
     */
    public static String getRefactoredCode(@NotNull Project project, String code) {
        if (StringUtils.isEmpty(code)) {
            return code;
        }
        Matcher matcher = TEST_HEADER.matcher(code);
        List<String> suites = new ArrayList<>();
        int firstTest = -1;
        while (matcher.find()) {
            // Only the first match's start is kept; it is where the fixtures are inserted.
            firstTest = firstTest < 0 ? matcher.start() : firstTest;
            String suite = matcher.group(2);
            // A suite is added once, and only when no class or struct of that name appears
            // anywhere in the code.
            if (!suites.contains(suite)
                && !Pattern.compile("\\b(class|struct)\\s+" + suite + "\\b").matcher(code).find()) {
                suites.add(suite);
            }
        }
        // With no undefined suite, or no test header at all, the code is returned unchanged, so
        // firstTest is never -1 below.
        if (suites.isEmpty()) {
            return code;
        }
        StringBuilder fixtures = new StringBuilder();
        for (String suite : suites) {
            fixtures.append("class ").append(suite).append(" : public testing::Test {\n")
                .append("public:\n")
                .append("    static void SetUpTestCase() {}\n")
                .append("    static void TearDownTestCase() {}\n")
                .append("    void SetUp() override {}\n")
                .append("    void TearDown() override {}\n")
                .append("};\n\n");
        }
        // Example: "TEST(Foo, A) {...}" with no Foo class becomes a Foo fixture class, a blank
        // line, then the original test.
        return code.substring(0, firstTest) + fixtures + code.substring(firstTest);
    }
}
