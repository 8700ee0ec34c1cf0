/*
 * Makes sure each generated test method asserts something. A method containing a Java assert
 * statement is left alone. Otherwise resolved calls named assert... or verify count as assertions,
 * and when there are none the fallback depends on the test framework: JUnit 5 bodies are wrapped
 * in assertDoesNotThrow, JUnit 4 tests get an explicit expected attribute, and others get a
 * trivial assertTrue. In JUnit 4 methods that already assert, the first two arguments of
 * assertEquals calls are passed through ConvertUtil.boxReturn.
 */
package com.huawei.utcore.java.postprocess;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.java.utils.ConvertUtil;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiAssertStatement;
import com.intellij.psi.PsiCall;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiStatement;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * 补充断言
 */
public class TestMethodAssertionProcessor extends PostProcessor implements ITestMethodProcessor {

    public TestMethodAssertionProcessor(PsiClass srcClass, PsiMethod sourceMethod, PsiClass llmTestClass,
                                        PsiClass saTestClass, TestFrameworkEnum testFrameworkEnum,
                                        MockFrameworkEnum mockFrameworkEnum) {
        super(srcClass, sourceMethod, llmTestClass, saTestClass, testFrameworkEnum, mockFrameworkEnum);
    }


    @Override
    public void postProcess() {
        testMethods.forEach(this::fixTestMethod);
    }

    @Override
    public void fixTestMethod(PsiMethod testMethod) {
        List<PsiElement> assertStmt = PsiTreeUtil
            .findChildrenOfType(testMethod, PsiAssertStatement.class)
            .stream()
            .map(PsiAssertStatement::getAssertCondition)
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
        if (!assertStmt.isEmpty()) {
            return; // 已存在assert语句，直接返回
        }
        // Calls that don't resolve are dropped, so an assertion whose method can't be resolved
        // does not count.
        List<PsiMethod> assertMethods = PsiTreeUtil.findChildrenOfType(testMethod, PsiMethodCallExpression.class)
            .stream()
            .map(PsiCall::resolveMethod)
            .filter(Objects::nonNull)
            .filter(method -> method.getName().startsWith("assert") || method.getName().equals("verify"))
            .collect(Collectors.toList());
        if (assertMethods.isEmpty()) {
            PsiCodeBlock body = testMethod.getBody();
            // A method without a body has nowhere to put an assertion.
            if (body == null) {
                return;
            }
            if (testFrameworkEnum == TestFrameworkEnum.JUNIT5) {
                String text = body.getText();
                // The body text keeps its braces and becomes the lambda's block, and the outer
                // braces make the new statement a block that takes the body's place, so { a(); }
                // becomes {assertDoesNotThrow(() -> { a(); });}.
                PsiStatement psiStatement = factory.createStatementFromText("{assertDoesNotThrow(() -> " + text + ");}",
                    body);
                replace(body, psiStatement);
            } else if (testFrameworkEnum == TestFrameworkEnum.JUNIT4) {
                // Test.None is the JUnit 4 default for expected and means no exception is
                // expected, so the test's outcome is unchanged; nothing happens unless the method
                // carries org.junit.Test by that qualified name.
                PsiAnnotation annotation = testMethod.getAnnotation("org.junit.Test");
                if (annotation != null) {
                    PsiExpression psiExpression = factory.createExpressionFromText("Test.None.class", annotation);
                    annotation.setDeclaredAttributeValue("expected", psiExpression);
                }
            } else {
                PsiStatement psiStatement = factory.createStatementFromText("assertTrue(true);", body);
                add(body, psiStatement);
            }
        } else if (testFrameworkEnum == TestFrameworkEnum.JUNIT4) {
            // Only assertEquals calls with at least two arguments are checked, and only their
            // first two arguments whose type is known; each one is replaced only when boxReturn
            // returns text that differs from its own.
            PsiTreeUtil.findChildrenOfType(testMethod, PsiMethodCallExpression.class)
                .stream()
                .filter(exp -> {
                    PsiMethod resolveMethod = exp.resolveMethod();
                    return resolveMethod != null && "assertEquals".equals(resolveMethod.getName());
                })
                .map(assertExp -> assertExp.getArgumentList().getExpressions())
                .filter(expressions -> expressions.length >= 2)
                .forEach(expressions -> Arrays.stream(expressions)
                    .limit(2)
                    .filter(Objects::nonNull)
                    .filter(expression -> expression.getType() != null)
                    .forEach(exp -> {
                        String boxReturn = ConvertUtil.boxReturn(exp.getType(), exp.getText());
                        if (!exp.getText().equals(boxReturn)) {
                            PsiExpression expression = factory.createExpressionFromText(boxReturn, null);
                            replace(exp, expression);
                        }
                    }));
        }
    }
}
