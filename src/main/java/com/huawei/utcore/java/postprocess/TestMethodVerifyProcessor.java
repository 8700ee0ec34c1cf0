/*
 * Removes verify(...) statements from test methods unless the verified object is a field. A call
 * is kept only when its first argument is a reference resolving to a field, such as a class-level
 * mock. A verify with no argument, a non-reference argument like verify(mock(A.class)), or a local
 * variable or parameter loses its whole enclosing statement.
 */
package com.huawei.utcore.java.postprocess;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.java.utils.PsiExpressionUtil;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.PsiStatement;
import com.intellij.psi.util.PsiTreeUtil;

public class TestMethodVerifyProcessor extends PostProcessor implements ITestMethodProcessor {
    public TestMethodVerifyProcessor(final PsiClass srcClass, final PsiMethod sourceMethod,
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
        PsiTreeUtil.findChildrenOfType(testMethod, PsiMethodCallExpression.class).stream()
                .filter(PsiExpressionUtil::isVerify)
                .filter(verify -> {
                    PsiExpression[] args = verify.getArgumentList().getExpressions();
                    if (args.length < 1) {
                        return true;
                    }
                    if (!(args[0] instanceof PsiReferenceExpression)) {
                        return true;
                    }
                    PsiReferenceExpression argExp = (PsiReferenceExpression) args[0];
                    PsiElement resolve = argExp.resolve();
                    // A reference that resolves to nothing or to a local variable is not a
                    // PsiField, so it is selected for deletion too.
                    return !(resolve instanceof PsiField);
                })
                .forEach(callExpression -> {
                    // The nearest enclosing statement is deleted, so a chain like
                    // verify(dao).save(x); goes away as one statement.
                    PsiStatement statement = PsiTreeUtil.getParentOfType(callExpression, PsiStatement.class);
                    delete(statement);
                });
    }
}
