/*
 * When converting PowerMock to Mockito, moves static mocking out of a test class's setUp and into
 * each test method. Within setUp, initMocks becomes an openMocks assignment, and mockStatic calls
 * become MockedStatic resource declarations. Qualifying when...thenReturn stubbings in setUp are
 * captured as text, and both the mockStatic calls and the stubbings are deleted from setUp. Each
 * test method is then wrapped in a try-with-resources that declares those resources, with the
 * stubbings as its first statements, and its PowerMockito.when calls are redirected to the
 * mockedStatic variables. Only classes whose names were collected while building the resources are
 * redirected.
 */
package com.huawei.utcore.java.postprocess.convert.mockframework;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.java.utils.PsiExpressionUtil;
import com.huawei.utcore.java.utils.PsiMethodUtil;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiExpressionStatement;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiStatement;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class SetupConverter extends MockFrameworkConverter {
    public SetupConverter(PsiClass testClass, MockFrameworkEnum mockFrameworkEnum) {
        super(testClass, mockFrameworkEnum);
    }

    @Override
    void convert() {
        Optional<PsiMethod> setUpOp = PsiMethodUtil.getSetUp(testClass);
        if (convertEnum == MockFrameworkConvertEnum.POWERMOCK2MOCKITO) {
            setUpOp.ifPresent(setUp -> {
                replaceInitMocks(setUp);
                // 转换静态
                Set<String> staticQualifiedNames = new HashSet<>();
                // Must run before convertTestMethod, because it fills staticQualifiedNames, which
                // convertMockStaticWhen reads.
                String tryStatementStr = getTryStatements(setUp, staticQualifiedNames);
                String powerWhen = findPowerWhen(setUp);
                // Test methods are wrapped only when at least one mockStatic call produced a
                // resource; stubbings alone do not trigger wrapping.
                if (StringUtils.isNotEmpty(tryStatementStr)) {
                    testMethods.forEach(testMethod -> convertTestMethod(tryStatementStr,
                        testMethod, staticQualifiedNames, powerWhen));
                }
            });
            // Added whenever the direction matches, even if the class has no setUp.
            addStaticImport("org.mockito.Mockito", "RETURNS_DEEP_STUBS");
        }
    }

    private String findPowerWhen(PsiMethod setUp){
        List<PsiMethodCallExpression> collect = new ArrayList<>();
        List<PsiMethodCallExpression> children =
            new ArrayList<>(PsiTreeUtil.findChildrenOfType(setUp, PsiMethodCallExpression.class));
        for (PsiMethodCallExpression expression : children) {
            // PowerMockito stubbings are taken wherever they appear, but Mockito ones only when
            // the thenReturn call is a whole statement. Matching uses the source text prefix, so a
            // bare statically imported when(...) is not taken.
            if ("thenReturn".equals(expression.getMethodExpression().getReferenceName())) {
                String callText = expression.getText();
                if (callText.startsWith("PowerMockito.when(")) {
                    collect.add(expression);
                } else if (callText.startsWith("Mockito.when(")
                    && expression.getParent() instanceof PsiExpressionStatement) {
                    collect.add(expression);
                }
            }
        }
        // Keeps only the outermost matches. In when(x).thenReturn(a).thenReturn(b) the inner
        // thenReturn lies inside the outer one and would otherwise be copied twice.
        collect.removeIf(inner -> collect.stream().anyMatch(outer -> PsiTreeUtil.isAncestor(outer, inner, true)));
        List<String> tryStatements = collect.stream()
            .map(PsiElement::getText)
            .collect(Collectors.toList());
        // The text is captured before deletion; the stubbings will live in each test's try block
        // instead of setUp.
        collect.forEach(this::delete);
        // Example: texts A and B give A;\nB, and convertTestMethod adds the final semicolon.
        return String.join(";\n", tryStatements);
    }

    private void replaceInitMocks(PsiMethod setUp) {
        PsiTreeUtil.findChildrenOfType(setUp, PsiMethodCallExpression.class)
            .forEach(psiMethodCallExpression -> { // 查找mock方法调用
                String text = psiMethodCallExpression.getText();
                // Only this exact text, resolving to org.mockito.MockitoAnnotations, is replaced;
                // TearDownConverter closes the assigned mockitoCloseable.
                if (!"MockitoAnnotations.initMocks(this)".equals(text)) {
                    return;
                }

                PsiMethod resolveMethod = psiMethodCallExpression.resolveMethod();
                if (resolveMethod == null) {
                    return;
                }

                if (resolveMethod.getContainingClass() == null) {
                    return;
                }


                String qualifiedName = resolveMethod.getContainingClass().getQualifiedName();
                if (!"org.mockito.MockitoAnnotations".equals(qualifiedName)) {
                    return;
                }
                String replaceStr = "mockitoCloseable = MockitoAnnotations.openMocks(this)";
                PsiExpression expressionFromText = factory.createExpressionFromText(replaceStr, null);
                replace(psiMethodCallExpression, expressionFromText);
            });
    }

    private String getTryStatements(PsiMethod setUp, Set<String> staticQualifiedNames) {
        List<PsiMethodCallExpression> mockStaticList =
            PsiTreeUtil.findChildrenOfType(setUp, PsiMethodCallExpression.class).stream()
                .filter(PsiExpressionUtil::isMockStatic)
                .collect(Collectors.toList());
        if (mockStaticList.isEmpty()) {
            // An empty result tells convert to leave the test methods unchanged.
            return "";
        }
        List<String> tryStatements = mockStaticList.stream()
            .map(mockStatic -> convertMockStatic(mockStatic, staticQualifiedNames))
            .filter(StringUtils::isNotBlank)
            .collect(Collectors.toList());
        // Every matched call is deleted from setUp, including any whose conversion was blank.
        mockStaticList.forEach(this::delete);
        return String.join(";\n", tryStatements);
    }

    // 转换静态调用when方法
    private void convertTestMethod(
        String tryStatementStr, PsiMethod testMethod, Set<String> staticQualifiedNames, String powerWhen) {
        if (StringUtils.isNotEmpty(powerWhen)) {
            powerWhen = powerWhen + ";";
        }
        // Example: resource R and stubbing S give try (R) {S;}, so S can use the mockedStatic
        // variables once its when call is redirected.
        String tryStatementText = "try" + " (" + tryStatementStr + ") {" + powerWhen + "}";
        if (StringUtils.isBlank(tryStatementText)) {
            return;
        }
        addTryBlock(testMethod, tryStatementText);
        // Runs after the try is in place, so the moved stubbings are found and redirected too.
        convertPowerMockito(testMethod, staticQualifiedNames);
    }

    private void convertPowerMockito(PsiMethod testMethod, Set<String> staticQualifiedNames) {
        PsiTreeUtil.findChildrenOfType(testMethod, PsiMethodCallExpression.class).stream()
            .filter(PsiExpressionUtil::isPowermockWhen)
            .forEach(when -> {
                convertMockStaticWhen(when, staticQualifiedNames);
            });
    }

    private void addTryBlock(PsiMethod testMethod, String tryStatementText) {
        // 创建一个新的try语句PsiStatement
        PsiStatement statementFromText = factory.createStatementFromText(tryStatementText, null);

        // 移动代码
        String tryText = moveCodeIntoTryStatement(statementFromText, testMethod);
        // An empty result means the statement was not a try or the method had no body, and the
        // method is left as it is.
        if (StringUtils.isEmpty(tryText)) {
            return;
        }

        PsiStatement statement = factory.createStatementFromText(tryText, null);
        PsiCodeBlock body = testMethod.getBody();
        if (body != null) {
            body.replace(statement);
        }
    }
}
