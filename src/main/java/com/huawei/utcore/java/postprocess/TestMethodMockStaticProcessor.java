/*
 * Under PowerMock, makes each test method statically mock the classes whose static calls it stubs.
 * fixTestMethod finds the classes behind when(...) calls and widens them through
 * PsiClassUtil.parseMockClasses. For each class it inserts mockStatic(X.class); at the top of the
 * method body and lists X.class in the test class's @PrepareForTest annotation. Both steps first
 * check what is already there, so a class is never added twice.
 */
package com.huawei.utcore.java.postprocess;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.java.utils.PsiAnnotationUtil;
import com.huawei.utcore.java.utils.PsiClassUtil;
import com.huawei.utcore.java.utils.PsiExpressionUtil;
import com.huawei.utcore.java.utils.PsiTypeUtil;
import com.intellij.psi.PsiAnnotationMemberValue;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassObjectAccessExpression;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiStatement;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class TestMethodMockStaticProcessor extends PostProcessor implements ITestMethodProcessor {
    public TestMethodMockStaticProcessor(PsiClass srcClass, final PsiMethod sourceMethod, final PsiClass llmTestClass,
                                         final PsiClass saTestClass, final TestFrameworkEnum testFrameworkEnum, final MockFrameworkEnum mockFrameworkEnum) {
        super(srcClass, sourceMethod, llmTestClass, saTestClass, testFrameworkEnum, mockFrameworkEnum);
    }

    @Override
    public void postProcess() {
        testMethods.forEach(this::fixTestMethod);
    }

    @Override
    public void fixTestMethod(final PsiMethod testMethod) {
        // With any other mock framework the method is left unchanged.
        if (mockFrameworkEnum != MockFrameworkEnum.POWERMOCK) {
            return;
        }
        // Keeps only when(...) calls whose first argument is itself a method call and whose caller
        // getCaller can give as a PsiClass; other stubs contribute no class.
        List<PsiClass> usedClasses = PsiTreeUtil.findChildrenOfType(testMethod, PsiMethodCallExpression.class)
                .stream()
                .filter(PsiExpressionUtil::isWhen)
                .map(exp -> exp.getArgumentList().getExpressions())
                .filter(args -> args.length >= 1)
                .map(args -> args[0])
                .filter(expr -> expr instanceof PsiMethodCallExpression)
                .map(expr -> (PsiMethodCallExpression) expr)
                .map(expr -> PsiExpressionUtil.getCaller(expr, PsiClass.class))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
        // LinkedHashSet drops duplicates, so two stubs on one class give a single entry, and keeps
        // first-seen order, with the parseMockClasses results coming after the directly used
        // classes.
        Set<PsiClass> allClasses = new LinkedHashSet<>(usedClasses);
        usedClasses.forEach(psiClass -> {
            Set<PsiClass> psiClassSet = new LinkedHashSet<>();
            PsiClassUtil.parseMockClasses(psiClass, psiClassSet);
            allClasses.addAll(psiClassSet);
        });
        // Each class goes before the current first statement, so the last class ends up on top:
        // for A then B the body begins mockStatic(B.class); mockStatic(A.class);.
        allClasses.forEach(psiClass -> {
            addMockStatic(testMethod, psiClass);
            fixPrepareForTest(psiClass);
        });
    }

    private void addMockStatic(PsiMethod psiMethod, PsiClass psiClass) {
        // Rescans the method on every call, so lines inserted for earlier classes in the same run
        // are seen.
        Set<PsiClass> mockedClasses = extractMockStaticClass(psiMethod);
        if (mockedClasses.contains(psiClass)) {
            return; // 不需要再添加一份了
        }
        String text = String.format("mockStatic(%s.class);", psiClass.getName());
        PsiCodeBlock body = psiMethod.getBody();
        PsiStatement psiStatement = factory.createStatementFromText(text, body);
        // A null or empty body gets no mockStatic line, because there is no first statement to
        // insert before.
        if (body != null && body.getStatements().length > 0) {
            addBefore(body, psiStatement, body.getStatements()[0]);
        }
    }

    private Set<PsiClass> extractMockStaticClass(PsiMethod psiMethod) {
        return PsiTreeUtil.findChildrenOfType(psiMethod, PsiMethodCallExpression.class).stream()
                .map(this::extractMockStaticClass)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toSet());
    }

    /**
     * Gives a class only for mockStatic calls whose first argument is a class literal such as
     * mockStatic(Foo.class); no argument or any other argument yields empty.
     */
    private Optional<PsiClass> extractMockStaticClass(PsiMethodCallExpression callExpression) {
        if (!PsiExpressionUtil.isMockStatic(callExpression)) {
            return Optional.empty();
        }
        PsiExpression[] expressions = callExpression.getArgumentList().getExpressions();
        if (expressions.length < 1) {
            return Optional.empty();
        }
        PsiExpression expr = expressions[0];
        if (!(expr instanceof PsiClassObjectAccessExpression)) {
            return Optional.empty();
        }
        PsiClassObjectAccessExpression classInstance = (PsiClassObjectAccessExpression) expr;
        return PsiTypeUtil.getOptionalPsiClass(classInstance.getOperand().getType());
    }

    private void fixPrepareForTest(PsiClass psiClass) {
        // When the test class has no @PrepareForTest value nothing is done; the annotation is
        // never created here.
        PsiAnnotationUtil.parsePrepareForTest(testClass).ifPresent(memberValue -> {
            Set<PsiClass> preparedClasses = PsiAnnotationUtil.parsePsiArrayInitializerMemberValueClasses(memberValue);
            if (preparedClasses.contains(psiClass)) {
                return;
            }
            PsiAnnotationMemberValue annotationMemberValue = factory.createExpressionFromText(psiClass.getName() + ".class", null);
            // For an array initializer such as {A.class}, the last child is the closing brace, so
            // the new entry lands inside it; the import is added because only the simple name is
            // written.
            addBefore(memberValue, annotationMemberValue, memberValue.getLastChild());
            addImport(psiClass);
        });
    }
}
