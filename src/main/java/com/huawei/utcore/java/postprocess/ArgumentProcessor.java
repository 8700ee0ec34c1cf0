/*
 * Post-processor that walks every call expression in the test class and checks each argument
 * against the parameter types of the method the call resolves to. The per-argument work is done by
 * the inherited fixArgExpression. When it returns true, the whole statement containing the call is
 * deleted, and the remaining arguments of that call are skipped.
 */
package com.huawei.utcore.java.postprocess;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.common.utils.CommonPsiUtil;
import com.intellij.psi.PsiCallExpression;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiEllipsisType;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiExpressionList;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiStatement;
import com.intellij.psi.PsiType;
import com.intellij.psi.util.PsiTreeUtil;

public class ArgumentProcessor extends PostProcessor {
    public ArgumentProcessor(PsiClass srcClass, PsiMethod sourceMethod, PsiClass llmTestClass, PsiClass saTestClass, TestFrameworkEnum testFrameworkEnum, MockFrameworkEnum mockFrameworkEnum) {
        super(srcClass, sourceMethod, llmTestClass, saTestClass, testFrameworkEnum, mockFrameworkEnum);
    }

    @Override
    public void postProcess() {

        fixArgumentType();
    }

    // 将测试里传入的不对的参数类型进行转换
    private void fixArgumentType() {
        PsiTreeUtil.findChildrenOfType(testClass, PsiCallExpression.class).forEach(callExpression -> {
            PsiMethod resolveMethod;
            try {
                // If resolution throws or returns null, this call is skipped, and only a thrown
                // exception is logged.
                resolveMethod = callExpression.resolveMethod();
                if (resolveMethod == null) {
                    return;
                }
            } catch (Exception e) {
                handleException(e, "fixWrongTypeArgument error: " + callExpression.getText());
                return;
            }
            PsiParameter[] parameters = resolveMethod.getParameterList().getParameters();
            PsiExpressionList argumentList = callExpression.getArgumentList();
            if (argumentList == null) {
                return;
            }
            PsiExpression[] expressions = argumentList.getExpressions();
            int paramLength = parameters.length;
            // Arguments are checked only when there are no more of them than parameters, or when
            // the last parameter is varargs.
            boolean isLastEllipsis = paramLength > 0 && parameters[paramLength - 1].getType() instanceof PsiEllipsisType;
            if (paramLength >= expressions.length || isLastEllipsis) {
                for (int i = 0; i < expressions.length; i++) {
                    PsiExpression argExpression = expressions[i];
                    // The index is clamped to the last parameter, so extra varargs arguments are
                    // checked against the ellipsis type. For foo(String, int...) called with ("a",
                    // 1, 2), arguments 0, 1 and 2 map to parameters 0, 1 and 1. With zero
                    // parameters this line is reached only if there are no arguments, so index -1
                    // is never used.
                    int paramIndex = Math.min(i, paramLength - 1);
                    PsiType paramType = parameters[paramIndex].getType();
                    boolean isDeleted = fixArgExpression(argExpression, paramType);
                    if (isDeleted) {
                        // In comment-fix mode, the deleted statement is kept as a comment. The
                        // break stops work on arguments of a call that is no longer in the tree.
                        CommonPsiUtil.getParentOfType(callExpression, PsiStatement.class).ifPresent(this::delete);
                        break;
                    }
                }
            }

        });
    }


}
