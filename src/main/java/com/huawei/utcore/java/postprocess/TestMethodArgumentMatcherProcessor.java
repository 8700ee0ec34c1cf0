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
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiType;
import com.intellij.psi.impl.source.PsiClassReferenceType;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

public class TestMethodArgumentMatcherProcessor extends PostProcessor implements ITestMethodProcessor {


    public TestMethodArgumentMatcherProcessor(PsiClass srcClass, PsiMethod sourceMethod, PsiClass llmTestClass,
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
        PsiTreeUtil.findChildrenOfType(testMethod, PsiMethodCallExpression.class)
            .stream().filter(PsiExpressionUtil::isWhen)
            .forEach(expression -> {
                PsiExpression[] argExpressions = expression.getArgumentList().getExpressions();
                // A when call with no arguments has nothing to rewrite.
                if (argExpressions.length < 1) {
                    return;
                }
                PsiExpression argExpression = argExpressions[0];
                if (argExpression instanceof PsiMethodCallExpression) {
                    // findChildrenOfType returns only strict descendants, so the first argument
                    // itself is appended after them; nested calls such as the qualifier a.b() in
                    // a.b().c(x) are therefore handled before the outermost call.
                    List<PsiMethodCallExpression> chainExpr = new ArrayList<>(
                        PsiTreeUtil.findChildrenOfType(argExpression, PsiMethodCallExpression.class));
                    PsiMethodCallExpression callExpression = (PsiMethodCallExpression) argExpression;
                    chainExpr.add(callExpression);
                    chainExpr.forEach(this::fixMethodCallArg);
                } else if (argExpression instanceof PsiLambdaExpression) {
                    PsiLambdaExpression lambdaExpression = (PsiLambdaExpression) argExpression;
                    PsiElement body = lambdaExpression.getBody();
                    // Only an expression lambda whose body is one call is handled, and its
                    // arguments skip the eq wrapping; a block lambda's body is a code block, so it
                    // is left unchanged.
                    if (body instanceof PsiMethodCallExpression) {
                        PsiMethodCallExpression callExpression = (PsiMethodCallExpression) body;
                        fixArgumentMatcher(callExpression);
                    }
                }
            });
    }

    /**
     * Wraps every argument that is not already an any-matcher in eq(...), peeling existing eq
     * wrappers first so that both eq(eq(5)) and 5 become eq(5). The argument array is read once
     * before the edits, and fixArgumentMatcher reads the list again afterwards.
     */
    private void fixMethodCallArg(PsiMethodCallExpression psiMethodCallExpression) {
        PsiExpression[] psiExpressions = psiMethodCallExpression.getArgumentList().getExpressions();

        Stream.of(psiExpressions)
            .filter(psiExpression -> !PsiExpressionUtil.isAnyMethod(psiExpression))
            .forEach(psiExpression -> {
                PsiExpression innerEqMethodCall = getInnerEqMethodCall(psiExpression);
                String text = String.format("eq(%s)", innerEqMethodCall.getText());
                PsiExpression newExpression = factory.createExpressionFromText(text, null);
                replace(psiExpression, newExpression);
            });
        fixArgumentMatcher(psiMethodCallExpression);
    }

    /**
     * Arguments are paired with parameters by position, so nothing is changed when the call can't
     * be resolved or when the argument count differs from the parameter count, as with a varargs
     * call given a different number of values.
     */
    private void fixArgumentMatcher(PsiMethodCallExpression methodCallExpression) {
        PsiExpression[] argExpressions = methodCallExpression.getArgumentList().getExpressions();
        PsiMethod resolveMethod = methodCallExpression.resolveMethod();
        if (resolveMethod == null) {
            return;
        }
        PsiParameter[] parameters = resolveMethod.getParameterList().getParameters();
        if (argExpressions.length != parameters.length) {
            return;
        }
        for (int i = 0; i < argExpressions.length; i++) {
            PsiExpression argExpression = argExpressions[i];
            PsiType argType = argExpression.getType();
            PsiType paramType = parameters[i].getType();
            if (argType == null) {
                continue;
            }
            // An any-matcher whose computed type differs from the parameter's, for example one
            // typed Object passed to a String parameter, is replaced by the matcher built from the
            // parameter type, here anyString().
            if (PsiExpressionUtil.isAnyMethod(argExpression) && !argType.equals(paramType)) {
                String fixedArg = getFixedArg(paramType);
                if (StringUtils.isNotBlank(fixedArg)) {
                    PsiExpression newExpression = factory.createExpressionFromText(fixedArg, null);
                    replace(argExpression, newExpression);
                }
            }
            // A lambda argument is replaced by a type matcher for its parameter, such as
            // any(Runnable.class) for a Runnable parameter; when getFixedArg yields blank text the
            // lambda stays.
            if (argExpression instanceof PsiLambdaExpression) {
                String fixedArg = getFixedArg(paramType);
                if (StringUtils.isNotBlank(fixedArg)) {
                    PsiExpression newExpression = factory.createExpressionFromText(fixedArg, null);
                    replace(argExpression, newExpression);
                }
            } else if (PsiExpressionUtil.isAnyMethod(argExpression) && !argType.equals(paramType)) {
                // 如果argType和paramType类型不一致，且是any类型，直接通过paramType来确定any类型，兜底处理
                String fixedArg = getFixedArg(paramType);
                if (StringUtils.isNotBlank(fixedArg)) {
                    PsiExpression newExpression = factory.createExpressionFromText(fixedArg, null);
                    replace(argExpression, newExpression);
                }
            }
        }

    }

    /**
     * The String, Long, Boolean, Character and Integer checks come before the general class case,
     * so those types get their dedicated matchers. Any other resolvable class type gives
     * any(SimpleName.class) and has its class imported so the simple name compiles. Everything
     * else yields an empty string, which callers treat as leaving the argument unchanged.
     */
    private String getFixedArg(PsiType exprType) {
        if (PsiTypeUtil.isString(exprType)) {
            return "anyString()";
        } else if (PsiTypeUtil.isLong(exprType)) {
            return "anyLong()";
        } else if (PsiTypeUtil.isBoolean(exprType)) {
            return "anyBoolean()";
        } else if (PsiTypeUtil.isCharacter(exprType)) {
            return "anyChar()";
        } else if (PsiTypeUtil.isInteger(exprType)) {
            return "anyInt()";
        } else if (exprType instanceof PsiClassReferenceType) {
            PsiClass psiClass = ((PsiClassReferenceType) exprType).resolve();
            if (psiClass != null) {
                addImport(psiClass);
                return String.format("any(%s.class)", psiClass.getName());
            }
        }
        return "";
    }

    /**
     * Strips nested eq wrappers recursively, so eq(eq(x)) gives x; a non-call expression, or a
     * call that isn't eq, is returned as is. An eq call is expected to hold its value as its first
     * argument.
     */
    private PsiExpression getInnerEqMethodCall(PsiExpression psiExpression) {
        if (!(psiExpression instanceof PsiMethodCallExpression)) {
            return psiExpression;
        } else {
            PsiMethodCallExpression methodCall = (PsiMethodCallExpression) psiExpression;
            PsiExpression[] expressions = methodCall.getArgumentList().getExpressions();
            if (PsiExpressionUtil.isEqMethod(methodCall)) {
                return getInnerEqMethodCall(expressions[0]);
            } else {
                return methodCall;
            }
        }
    }
}
