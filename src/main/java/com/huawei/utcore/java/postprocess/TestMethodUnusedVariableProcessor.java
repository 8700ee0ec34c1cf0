/*
 * Reports local variables of a test method that look unused, logging one line per such variable
 * without changing the code. A variable counts as used if some method call in the method has it as
 * caller, or if some resolved called method declares a parameter with the same name.
 */
package com.huawei.utcore.java.postprocess;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.utils.PsiExpressionUtil;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiLocalVariable;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;

public class TestMethodUnusedVariableProcessor extends PostProcessor implements ITestMethodProcessor {
    public TestMethodUnusedVariableProcessor(final PsiClass srcClass, final PsiMethod sourceMethod,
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
        // Both collections are gathered once and reused for every variable in the method.
        Collection<PsiMethodCallExpression> callExpressionCollection = PsiTreeUtil.findChildrenOfType(testMethod, PsiMethodCallExpression.class);
        Collection<PsiLocalVariable> variableCollection = PsiTreeUtil.findChildrenOfType(testMethod, PsiLocalVariable.class);
        variableCollection.forEach(psiVariable -> {
            checkUnusedVariable(callExpressionCollection, psiVariable);
        });
    }

    private void checkUnusedVariable(Collection<PsiMethodCallExpression> callExpressionCollection, PsiLocalVariable psiVariable) {
        String psiVariableName = psiVariable.getName();
        AtomicBoolean isCaller = new AtomicBoolean(false);
        // Matching is by name only: for example, list in list.add(x) marks any variable named list
        // as a caller.
        callExpressionCollection.forEach(callExpression -> {
            PsiExpressionUtil.getCaller(callExpression, PsiLocalVariable.class).ifPresent(caller -> {
                boolean isEqualCallee = caller.getName().equals(psiVariableName);
                if (isEqualCallee) {
                    isCaller.set(true);
                }
            });
        });

        AtomicBoolean isParam = new AtomicBoolean(false);
        callExpressionCollection.forEach(callExpression -> {
            PsiMethod resolveMethod = callExpression.resolveMethod();
            if (resolveMethod == null) {
                return;
            }
            PsiParameter[] parameters = resolveMethod.getParameterList().getParameters();
            // Compares against the declared parameter names of each resolved method, not the
            // argument expressions, so a variable named key counts as used whenever any called
            // method has a parameter named key.
            boolean isMatchParam = Arrays.stream(parameters).anyMatch(parameter -> psiVariableName.equals(parameter.getName()));
            if (isMatchParam) {
                isParam.set(true);
            }
        });

        AtomicBoolean hasExecution = new AtomicBoolean(false);
        // A variable counts as used if either check matched; one that is neither a caller nor
        // shares a parameter name is logged as needing deletion.
        hasExecution.set(isCaller.get() || isParam.get());
        if (!hasExecution.get()) {
            LogUtil.info(psiVariableName + " need to be deleted");
        }
    }

}
