/*
 * Rewrites List.of calls in test methods for projects whose JDK version is 8 or lower.
 * fixTestMethod first collects every call resolving to java.util.List.of and then edits them. When
 * a call is the whole initializer of a variable declared in a statement, the declaration is
 * replaced by a new ArrayList followed by one add statement per element; anywhere else the call
 * becomes Arrays.asList with the same arguments. Qualified names in the new code are shortened by
 * JavaCodeStyleManager.
 */
package com.huawei.utcore.java.postprocess;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.java.utils.CheckUtil;
import com.intellij.psi.JavaRecursiveElementWalkingVisitor;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiExpressionList;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiStatement;
import com.intellij.psi.PsiVariable;
import com.intellij.psi.codeStyle.JavaCodeStyleManager;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.List;

public class TestMethodListOfProcessor extends PostProcessor implements ITestMethodProcessor {

    public TestMethodListOfProcessor(PsiClass srcClass, PsiMethod srcMethod,
                                     PsiClass testClass, PsiClass saTestClass,
                                     TestFrameworkEnum testFrameworkEnum,
                                     MockFrameworkEnum mockFrameworkEnum) {
        super(srcClass, srcMethod, testClass, saTestClass, testFrameworkEnum, mockFrameworkEnum);
    }

    @Override
    public void postProcess() {
        Integer jdkVersion = CheckUtil.getProjectJdkVersion(this.project);
        if (jdkVersion > 8) {
            return; // JDK 9及以上支持List.of，无需处理
        }
        testMethods.forEach(this::fixTestMethod);
    }

    @Override
    public void fixTestMethod(PsiMethod testMethod) {
        PsiCodeBlock body = testMethod.getBody();
        if (body == null) {
            return;
        }
        List<PsiMethodCallExpression> targetCalls = new ArrayList<>();
        // Calls are only collected during the walk and edited afterwards, so the tree does not
        // change while the visitor traverses it. Calling super before the check records nested
        // calls before their enclosing call, so in List.of(List.of(1)) the inner call is rewritten
        // first and the outer one stays valid.
        testMethod.accept(new JavaRecursiveElementWalkingVisitor() {
            @Override
            public void visitMethodCallExpression(PsiMethodCallExpression expression) {
                super.visitMethodCallExpression(expression);
                if (isListOfCall(expression)) {
                    targetCalls.add(expression);
                }
            }
        });
        JavaCodeStyleManager styleManager = JavaCodeStyleManager.getInstance(testMethod.getProject());
        for (PsiMethodCallExpression call : targetCalls) {
            PsiStatement parentStatement = PsiTreeUtil.getParentOfType(call, PsiStatement.class);
            if (parentStatement == null) {
                continue;
            }
            // 情况1：作为变量初始化的一部分，如 List<String> a = List.of(...)
            PsiVariable variable = PsiTreeUtil.getParentOfType(call, PsiVariable.class);
            // The identity check makes sure the call is the whole initializer: in List<String> a =
            // wrap(List.of(x)) the nearest variable's initializer is the wrap call, so the List.of
            // call takes the second branch.
            if (variable != null && variable.getInitializer() == call) {
                List<String> replaceCodeList = getReplaceCodeList(call, variable);
                if (!replaceCodeList.isEmpty()) {
                    // Each new statement goes after the previously added one, so the declaration
                    // comes first and the add calls follow in argument order; the original
                    // statement is deleted only after all of them are in place.
                    PsiElement lastAdded = parentStatement;
                    for (String code : replaceCodeList) {
                        PsiStatement newStatement = factory.createStatementFromText(code, null);
                        // shortenClassReferences may return a different element, so its result is
                        // used only when it is still a statement.
                        PsiElement shortened = styleManager.shortenClassReferences(newStatement);
                        if (shortened instanceof PsiStatement) {
                            newStatement = (PsiStatement) shortened;
                        }
                        lastAdded = parentStatement.getParent().addAfter(newStatement, lastAdded);
                    }
                    parentStatement.delete();
                }
            } else {
                // 情况2：作为方法参数等其他位置
                // 替换为 java.util.Arrays.asList(...)
                PsiExpressionList args = call.getArgumentList();
                // The argument list text includes its parentheses, so the format adds none, for
                // example asList("a", "b").
                String newExprText = String.format("java.util.Arrays.asList%s", args.getText());
                PsiExpression newExpr = factory.createExpressionFromText(newExprText, null);
                PsiElement replaced = call.replace(newExpr);
                styleManager.shortenClassReferences(replaced);
            }
        }
    }

    /**
     * Any overload of List.of counts, and an unresolved call never does.
     */
    private boolean isListOfCall(PsiMethodCallExpression call) {
        PsiMethod method = call.resolveMethod();
        if (method == null) return false;
        PsiClass containingClass = method.getContainingClass();
        return "of".equals(method.getName()) && containingClass != null
                && "java.util.List".equals(containingClass.getQualifiedName());
    }

    /**
     * The declaration part is the variable's text up to its first '=' sign. For List<String> a =
     * List.of("x", "y") the lines are List<String> a  = new java.util.ArrayList<>();, then
     * a.add("x"); and a.add("y");. A call with no arguments yields the declaration alone.
     */
    private static List<String> getReplaceCodeList(PsiMethodCallExpression psiMethodCallExpression, PsiVariable psiVariable) {
        List<String> replaceCodeList = new ArrayList<>();
        // 1. List变量名
        String variableName = psiVariable.getName();
        // 2. 替换List.of的类型声明
        String text = psiVariable.getText();
        String type = text.split("=")[0];
        // The new ArrayList is mutable, unlike List.of, and the qualified name is shortened and
        // imported when the statement is added.
        replaceCodeList.add(type + " = " + "new java.util.ArrayList<>();");
        // 3. 逐个添加元素
        PsiExpression[] expressions = psiMethodCallExpression.getArgumentList().getExpressions();
        for (PsiExpression expression : expressions) {
            replaceCodeList.add(variableName + ".add(" + expression.getText() + ");");
        }
        return replaceCodeList;
    }

}
