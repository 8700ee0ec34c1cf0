/*
 * Adjusts the value side of thenReturn stubs to fit what the stubbed call returns. For each
 * thenReturn call in a test method, every when(...) nested in it is paired with the thenReturn's
 * first argument. A lambda when-argument, as in when(() -> a.get()), may have its value replaced
 * by a deep-stub mock of the return type. A method-call when-argument instead has its value handed
 * to the inherited fixArgExpression with the stubbed method's resolved return type.
 */
package com.huawei.utcore.java.postprocess;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.java.utils.PsiExpressionUtil;
import com.huawei.utcore.java.utils.PsiTypeUtil;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiLambdaExpression;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.Optional;

public class TestMethodThenReturnProcessor extends PostProcessor implements ITestMethodProcessor {
    public TestMethodThenReturnProcessor(final PsiClass srcClass, final PsiMethod sourceMethod,
                                         final PsiClass llmTestClass, final PsiClass saTestClass,
                                         final TestFrameworkEnum testFrameworkEnum, final MockFrameworkEnum mockFrameworkEnum) {
        super(srcClass, sourceMethod, llmTestClass, saTestClass, testFrameworkEnum, mockFrameworkEnum);
    }

    @Override
    public void postProcess() {
        testMethods.forEach(this::fixTestMethod);
    }

    @Override
    public void fixTestMethod(PsiMethod testMethod) {
        PsiTreeUtil.findChildrenOfType(testMethod, PsiMethodCallExpression.class)
                .stream()
                .filter(PsiExpressionUtil::isThenReturn)
                .forEach(thenReturn -> {
                    // Every when(...) nested in this thenReturn is handled, so a chain holding
                    // several is fixed pairwise against the same value.
                    PsiTreeUtil.findChildrenOfType(thenReturn, PsiMethodCallExpression.class).stream()
                            .filter(PsiExpressionUtil::isWhen)
                            .forEach(when -> {
                                PsiExpression[] args = when.getArgumentList().getExpressions();
                                if (args.length < 1) {
                                    return;
                                }
                                PsiExpression whenArg = args[0];
                                PsiExpression[] thenReturnArgExps = thenReturn.getArgumentList().getExpressions();
                                if (thenReturnArgExps.length < 1) {
                                    return;
                                }
                                PsiExpression thenReturnArg = thenReturnArgExps[0];
                                // Runs before the method-call check because a lambda argument
                                // never passes that check, so a value replaced here is not touched
                                // again by fixArgExpression.
                                fixStaticMockReturn(whenArg, thenReturnArg);
                                if (!(whenArg instanceof PsiMethodCallExpression)) {
                                    return;
                                }
                                PsiMethodCallExpression argExp = (PsiMethodCallExpression) whenArg;
                                PsiMethod method = argExp.resolveMethod();
                                // Calls that don't resolve, or resolved methods without a return
                                // type such as constructors, are skipped.
                                if (method == null || method.getReturnType() == null) {
                                    return;
                                }
                                fixArgExpression(thenReturnArg, method.getReturnType());
                            });
                });
    }

    private void fixStaticMockReturn(PsiExpression whenArg, PsiExpression thenReturnArg) {
        if (whenArg instanceof PsiLambdaExpression) {
            // Only a value that is itself a method call is considered for replacement.
            if (!(thenReturnArg instanceof PsiMethodCallExpression)) {
                return;
            }
            PsiLambdaExpression lambdaExpression = (PsiLambdaExpression) whenArg;
            PsiElement body = lambdaExpression.getBody();
            if (!(body instanceof PsiMethodCallExpression)) {
                return;
            }
            PsiMethodCallExpression callExpression = (PsiMethodCallExpression) body;
            Optional<PsiElement> whenBodyCallerOpt = PsiExpressionUtil.getCaller(callExpression);
            Optional<PsiElement> thenReturnCallerOpt = PsiExpressionUtil.getCaller(thenReturnArg);
            // The value is kept only when both sides have a caller and they differ: with callers a
            // and a it is rewritten, with a and b it is not. With no caller in the lambda body it
            // is rewritten regardless.
            if (whenBodyCallerOpt.isPresent()) {
                if (thenReturnCallerOpt.isPresent() && !thenReturnCallerOpt.get().equals(whenBodyCallerOpt.get())) {
                    return;
                }
            }
            PsiMethod resolveMethod = callExpression.resolveMethod();
            if (resolveMethod == null) {
                return;
            }
            PsiClass psiClass = PsiTypeUtil.getPsiClass(resolveMethod.getReturnType());
            if (psiClass == null) {
                return;
            }
            addImport(psiClass);
            // The value becomes mock(R.class, Answers.RETURNS_DEEP_STUBS) for the lambda call's
            // return class R, whose import is added first; an unresolved call or a return type
            // with no class stops earlier.
            PsiExpression expressionFromText = factory.createExpressionFromText(String.format("mock(%s.class, Answers.RETURNS_DEEP_STUBS)", psiClass.getName()), null);
            replace(thenReturnArg, expressionFromText);
        }
    }

}
