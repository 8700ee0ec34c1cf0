/*
 * When converting PowerMock to Mockito, turns PowerMockito.mockStatic calls inside each test
 * method into Mockito MockedStatic resources of a try-with-resources. If the body is just one
 * top-level try-with-resources plus those calls, the new resources are merged into its list;
 * otherwise the whole body is moved into a new try. Afterwards PowerMockito.when calls on the
 * mocked classes are redirected to the mockedStatic variables, which resolve only inside that try.
 */
package com.huawei.utcore.java.postprocess.convert.mockframework;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.java.utils.PsiExpressionUtil;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiResourceList;
import com.intellij.psi.PsiResourceVariable;
import com.intellij.psi.PsiStatement;
import com.intellij.psi.PsiTryStatement;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class TestMethodConverter extends MockFrameworkConverter {
    public TestMethodConverter(PsiClass testClass, MockFrameworkEnum mockFrameworkEnum) {
        super(testClass, mockFrameworkEnum);
    }

    @Override
    public void convert() {
        if (convertEnum == MockFrameworkConvertEnum.POWERMOCK2MOCKITO) {
            testMethods.forEach(this::staticConvert);
            // Added whenever the direction matches, even if no method had a mockStatic call.
            addImport("org.mockito.MockedStatic", false);
        }
    }
    /**
     * powermockito转换mockito的MockedStatic
     *
     * @param testMethod testMethod
     */
    private void staticConvert(PsiMethod testMethod) {
        // A fresh set for each method, so a when call is redirected only for classes mocked in the
        // same method.
        Set<String> staticQualifiedNames = new HashSet<>();
        List<PsiMethodCallExpression> mockStaticList =
                PsiTreeUtil.findChildrenOfType(testMethod, PsiMethodCallExpression.class)
                        .stream()
                        .filter(PsiExpressionUtil::isMockStatic)
                        .collect(Collectors.toList());
        if (mockStaticList.isEmpty()) {
            return;
        }

        // 转换mockStatic为MockedStatic语句
        List<String> tryStatements =
                mockStaticList.stream()
                        .map(mockStatic -> convertMockStatic(mockStatic, staticQualifiedNames))
                        .filter(StringUtils::isNotBlank)
                        .collect(Collectors.toList());

        // If no call converted, the method stays untouched, including its mockStatic calls.
        if (tryStatements.isEmpty()) {
            return;
        }

        String tryStatementText = String.join(";\n", tryStatements);

        // Only a top-level try statement that holds all of the body but the mockStatic calls is
        // reused.
        Optional<PsiTryStatement> existingTry = findExistingTryStatement(testMethod)
                .filter(tryStatement -> Arrays.stream(testMethod.getBody().getStatements())
                        .allMatch(statement -> statement == tryStatement || mockStaticList.stream()
                                .anyMatch(mockStatic -> PsiTreeUtil.isAncestor(statement, mockStatic, false))));

        // A try without a resource list is not reused; the body is wrapped in a new try instead.
        if (existingTry.isPresent() && existingTry.get().getResourceList() != null) {
            addResourcesToExistingTry(existingTry.get(), tryStatementText);
            mockStaticList.forEach(this::delete);
        } else {
            tryStatementText = "try (" + tryStatementText + ") {}";
            // The calls are deleted before the body is copied, so they are not carried into the
            // new try block.
            mockStaticList.forEach(this::delete);

            String tryText =
                    moveCodeIntoTryStatement(
                            factory.createStatementFromText(tryStatementText, null), testMethod);
            if (StringUtils.isEmpty(tryText)) {
                return;
            }

            PsiStatement statement = factory.createStatementFromText(tryText, null);
            if (testMethod.getBody() == null) {
                return;
            }
            testMethod.getBody().replace(statement);
        }

        // 转换静态when方法，必须放到PsiTryStatement中
        PsiTreeUtil.findChildrenOfType(testMethod, PsiMethodCallExpression.class).stream()
                .filter(PsiExpressionUtil::isPowermockWhen)
                .forEach(when -> convertMockStaticWhen(when, staticQualifiedNames));
    }

    private void addResourcesToExistingTry(PsiTryStatement existingTry, String tryStatementText) {
        PsiResourceList resourceList = existingTry.getResourceList();
        if (resourceList == null) {
            return;
        }

        List<PsiResourceVariable> existingResourceVariables = new ArrayList<>(
                PsiTreeUtil.findChildrenOfType(resourceList, PsiResourceVariable.class));
        Set<String> existingResources = existingResourceVariables.stream()
                .map(PsiElement::getText)
                .filter(text -> !text.isEmpty())
                .collect(Collectors.toSet());

        // Resources are compared with all whitespace removed, so MockedStatic<Foo> m =
        // mockStatic(Foo.class) equals MockedStatic<Foo>m=mockStatic(Foo.class). New ones are
        // appended after the existing ones in that whitespace-free form.
        String[] newResources = tryStatementText.split(";");
        List<String> uniqueNewResources = new ArrayList<>(existingResources);

        for (String resource : newResources) {
            String trimmed = resource.replaceAll("\\s+", "");

            if (existingResources.stream()
                    .noneMatch(s -> s.replaceAll("\\s+", "").equals(trimmed))
                && !trimmed.isEmpty()) {
                uniqueNewResources.add(trimmed);
            }
        }

        if (uniqueNewResources.isEmpty()) {
            return;
        }

        String newTryText = "try (" + String.join(";\n", uniqueNewResources) + ") {}";

        // A throwaway try is parsed only to get a resource list, which replaces the old one and
        // leaves the existing try body untouched.
        PsiElement newTryElement = factory.createStatementFromText(newTryText, null);

        if (newTryElement instanceof PsiTryStatement) {
            PsiTryStatement newTry = (PsiTryStatement) newTryElement;
            PsiResourceList newResourceList = newTry.getResourceList();
            if (newResourceList != null) {
                resourceList.replace(newResourceList);
            }
        }
    }

    private Optional<PsiTryStatement> findExistingTryStatement(PsiMethod testMethod) {
        if (testMethod.getBody() == null) {
            return Optional.empty();
        }

        // Only a direct child of the body is found, and the first one if there are several; a try
        // nested deeper is ignored.
        PsiTryStatement tryStatement =
                PsiTreeUtil.getChildOfType(testMethod.getBody(), PsiTryStatement.class);

        return Optional.ofNullable(tryStatement);
    }
}
