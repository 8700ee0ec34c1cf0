/*
 * Rewrites stubs that PsiExpressionUtil.isWhenThenReturn accepts into the form
 * Mockito.doReturn(value).when(mock).m(args) when the returned value has a generic class type such
 * as List<String>. fixTestMethod selects the calls and checks the value's type. getNewCode builds
 * the replacement text from the source ranges of the inner call. The whole thenReturn expression
 * is then swapped for that text.
 */
package com.huawei.utcore.java.postprocess;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.java.utils.PsiExpressionUtil;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiVariable;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.Optional;

public class TestMethodThenReturnGenericProcessor extends PostProcessor implements ITestMethodProcessor {
    public TestMethodThenReturnGenericProcessor(final PsiClass srcClass, final PsiMethod srcMethod,
                                                final PsiClass testClass, final PsiClass saTestClass,
                                                final TestFrameworkEnum testFrameworkEnum, final MockFrameworkEnum mockFrameworkEnum) {
        super(srcClass, srcMethod, testClass, saTestClass, testFrameworkEnum, mockFrameworkEnum);
    }

    @Override
    void postProcess() {
        testMethods.forEach(this::fixTestMethod);
    }

    @Override
    public void fixTestMethod(PsiMethod testMethod) {
        PsiTreeUtil.findChildrenOfType(testMethod, PsiMethodCallExpression.class).stream()
                .filter(PsiExpressionUtil::isWhenThenReturn)
                .forEach(thenReturn -> {
                    PsiExpression[] thenReturnArgs = thenReturn.getArgumentList().getExpressions();
                    if (thenReturnArgs.length == 0) {
                        return;
                    }
                    PsiExpression thenReturnArg = thenReturnArgs[0];
                    PsiType thenReturnArgType = thenReturnArg.getType();
                    if (!(thenReturnArgType instanceof PsiClassType)) {
                        return;
                    }
                    PsiClassType psiClassType = (PsiClassType) thenReturnArgType;
                    // Only parameterised class types go on: List<String> has one type argument and
                    // is rewritten, while String has none and keeps its thenReturn form.
                    if (psiClassType.getParameterCount() < 1) {
                        return;
                    }
                    // Takes the first method call nested in the thenReturn expression as its
                    // when(...) call.
                    PsiMethodCallExpression when = PsiTreeUtil.findChildOfType(thenReturn, PsiMethodCallExpression.class);
                    if (when == null) {
                        return;
                    }
                    getNewCode(when, thenReturnArg).ifPresent(newCode -> {
                        PsiExpression expressionFromText = factory.createExpressionFromText(newCode, null);
                        // The new expression replaces the whole when(...).thenReturn(...) call,
                        // not just its argument.
                        replace(thenReturn, expressionFromText);
                    });
                });
    }

    private Optional<String> getNewCode(final PsiMethodCallExpression when, final PsiExpression thenReturnArg) {
        PsiExpression[] whenArgs = when.getArgumentList().getExpressions();
        PsiExpression whenArg = whenArgs[0];
        if (!(whenArg instanceof PsiMethodCallExpression)) {
            return Optional.empty();
        }
        // A rewrite happens only when getCaller resolves to a variable, such as a local or field
        // holding the mock; any other caller gives empty.
        return PsiExpressionUtil.getCaller(whenArg)
                .filter(psiElement -> psiElement instanceof PsiVariable)
                .map(psiElement -> ((PsiVariable) psiElement).getName())
                .map(name -> {
                    String returnStr = thenReturnArg.getText();
                    // Takes the text after the caller expression. Example: with x = mock
                    // and when text mock.get(1), this leaves .get(1) and produces
                    // Mockito.doReturn(v).when(mock).get(1).
                    PsiExpression qualifier = ((PsiMethodCallExpression) whenArg).getMethodExpression()
                            .getQualifierExpression();
                    // Returning null inside map makes the Optional empty, so an unqualified call
                    // like when(get(1)) is left as it was.
                    if (qualifier == null) {
                        return null;
                    }
                    // Offsets are relative to whenArg: if mock.get(1) starts at 100 and the
                    // qualifier mock ends at 104, callStart is 4 and substring gives .get(1).
                    int callStart = qualifier.getTextRange().getEndOffset() - whenArg.getTextRange().getStartOffset();
                    String methodCall = whenArg.getText().substring(callStart);
                    return String.format("%s.when(%s)%s", "Mockito.doReturn(" + returnStr + ")", qualifier.getText(),
                            methodCall);
                });
    }
}
