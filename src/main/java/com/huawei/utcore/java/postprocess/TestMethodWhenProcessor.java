/*
 * Cleans up Mockito when(...) stubbings in generated test methods so they compile and stub only
 * what can be stubbed. For each test method, Mockito.when calls anywhere in the test class whose
 * argument count is not one are deleted first. Then each when call inside the method is walked: a
 * lambda argument is unwrapped to its body call unless the caller is a MockedStatic, and the
 * stubbed method is resolved. The whole statement is dropped when that method returns void, is
 * private, or is called on a field typed as the class under test. Surviving calls whose argument
 * count differs from the parameter count are rebuilt with one matcher per parameter, and under
 * PowerMock stubbing the class under test instead initialises an @InjectMocks field as a spy.
 */
package com.huawei.utcore.java.postprocess;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.common.utils.CommonPsiUtil;
import com.huawei.utcore.java.utils.ContentUtil;
import com.huawei.utcore.java.utils.PsiExpressionUtil;
import com.huawei.utcore.java.utils.PsiTypeUtil;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiLambdaExpression;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.PsiParameterList;
import com.intellij.psi.PsiStatement;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiVariable;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class TestMethodWhenProcessor extends PostProcessor implements ITestMethodProcessor {
    public TestMethodWhenProcessor(PsiClass srcClass,
                                   PsiMethod sourceMethod,
                                   PsiClass llmTestClass,
                                   PsiClass saTestClass,
                                   TestFrameworkEnum testFrameworkEnum,
                                   MockFrameworkEnum mockFrameworkEnum) {
        super(srcClass, sourceMethod, llmTestClass, saTestClass, testFrameworkEnum, mockFrameworkEnum);
    }

    @Override
    public void postProcess() {
        // Each test method is fixed on its own; the class-wide cleanup in fixTestMethod runs again
        // for every method.
        testMethods.forEach(this::fixTestMethod);
    }

    @Override
    public void fixTestMethod(PsiMethod testMethod) {
        // A linked set keeps the calls in the order found and ignores repeats, so each call is
        // deleted once.
        Set<PsiElement> delElements = new LinkedHashSet<>();
        removeInvalidWhen(delElements);
        if (!delElements.isEmpty()) {
            delElements.forEach(this::delete);
        }
        // The search runs after the deletions, so removed when calls are not visited; only calls
        // inside this test method are repaired here.
        PsiTreeUtil.findChildrenOfType(testMethod, PsiMethodCallExpression.class)
            .stream()
            .filter(PsiExpressionUtil::isWhen)
            .forEach(when -> {
                PsiExpression[] args = when.getArgumentList().getExpressions();
                // getFirstPsiMethodCallExpression reads args[0], so a when with no arguments is
                // skipped first.
                if (args.length < 1) {
                    return;
                }
                PsiExpression argExpression = args[0];
                // Nothing happens unless the first argument is a method call or a lambda whose
                // body is one.
                getFirstPsiMethodCallExpression(args)
                    .ifPresent(bodyCall -> {
                        // 对于when参数是lambda表达式，需要单独处理
                        fixWhenNotMockStatic(argExpression, when, bodyCall);
                        // The argument is read again because fixWhenNotMockStatic may have swapped
                        // the lambda for a new expression, leaving bodyCall outside the tree;
                        // bodyCall is the fallback when no call can be taken from the current
                        // argument.
                        PsiMethodCallExpression argExp = getFirstPsiMethodCallExpression(when.getArgumentList().getExpressions())
                            .orElse(bodyCall);
                        // 跳过无法解析或没有返回类型的方法
                        PsiMethod whenArgMethod = argExp.resolveMethod();
                        // Unresolved calls and constructors, whose return type is null, are left
                        // untouched.
                        if (whenArgMethod == null || whenArgMethod.getReturnType() == null) {
                            return;
                        }
                        // 被mock方法返回void、为私有方法或mock了被测类时，删除when语句
                        if (isInvalid(whenArgMethod, testMethod, argExp)) {
                            // The statement is deleted, so nothing more is done with the call
                            // it held.
                            CommonPsiUtil.getParentOfType(when, PsiStatement.class).ifPresent(this::delete);
                            return;
                        }
                        // 当参数个数不匹配时，自动填充any()
                        PsiParameterList parameterList = whenArgMethod.getParameterList();
                        // Example: when(repo.find()) for find(String id, int n) has 0 arguments
                        // against 2 parameters, so the call becomes repo.find( plus two matcher
                        // texts built from String and int joined by ", " and ); calls whose counts
                        // already match are kept as written.
                        if (argExp.getArgumentList().getExpressionCount() != parameterList.getParametersCount()) {
                            String anyListStr = Stream.of(parameterList.getParameters())
                                .map(param -> ContentUtil.constructAnyMethod(param.getType(), false, new HashSet<>()))
                                .collect(Collectors.joining(", "));
                            String replaced = argExp.getMethodExpression().getText() + "(" + anyListStr + ")";
                            PsiExpression expressionFromText = factory.createExpressionFromText(replaced, null);
                            replace(argExp, expressionFromText);
                        }
                    });
            });
    }

    /**
     * Only lambda arguments change: when(() -> m.f()) becomes when(m.f()) using the body call's
     * text. The lambda form is kept when the caller is a variable of type org.mockito.MockedStatic
     * or a variable whose class does not resolve; with no variable caller it is always unwrapped.
     */
    private void fixWhenNotMockStatic(PsiExpression argExpression, PsiMethodCallExpression when, PsiMethodCallExpression argExp) {
        if (argExpression instanceof PsiLambdaExpression) {
            PsiExpressionUtil.getCaller(when, PsiVariable.class)
                .ifPresentOrElse(
                    psiVariable -> {
                        PsiType type = psiVariable.getType();
                        PsiClass psiClass = PsiTypeUtil.getPsiClass(type);
                        if (psiClass != null && !"org.mockito.MockedStatic".equals(psiClass.getQualifiedName())) {
                            String replaced = argExp.getText();
                            PsiExpression expressionFromText = factory.createExpressionFromText(replaced, null);
                            replace(argExpression, expressionFromText);
                        }
                    },
                    () -> {
                        String replaced = argExp.getText();
                        PsiExpression expressionFromText = factory.createExpressionFromText(replaced, null);
                        replace(argExpression, expressionFromText);
                    }
                );
        }
    }

    /**
     * The checks run in this order, so isNeedDeleteMockSourceClass, which can edit the test class
     * under PowerMock, only runs for non-void, non-private methods.
     */
    private boolean isInvalid(PsiMethod whenArgMethod, PsiMethod psiMethod, PsiMethodCallExpression argExp) {
        if (PsiTypeUtil.isVoid(whenArgMethod.getReturnType())) {
            return true;
        }
        if (whenArgMethod.hasModifierProperty(PsiModifier.PRIVATE)) {
            return true;
        }
        if (isNeedDeleteMockSourceClass(psiMethod, argExp)) {
            return true;
        }
        return false;
    }

    /**
     * Returns the first argument when it is a method call, or the body of a lambda whose body is a
     * single call expression, and empty otherwise, for example for block lambdas or literals.
     * Expects args to hold at least one element.
     */
    private static Optional<PsiMethodCallExpression> getFirstPsiMethodCallExpression(PsiExpression[] args) {
        PsiMethodCallExpression argExp = null;
        if (args[0] instanceof PsiMethodCallExpression) {
            argExp = (PsiMethodCallExpression) args[0];
        } else if (args[0] instanceof PsiLambdaExpression) {
            PsiLambdaExpression callExpression = (PsiLambdaExpression) args[0];
            PsiElement body = callExpression.getBody();
            if (body instanceof PsiMethodCallExpression) {
                argExp = (PsiMethodCallExpression) body;
            }
        }
        return Optional.ofNullable(argExp);
    }

    private boolean isNeedDeleteMockSourceClass(PsiMethod psiMethod, PsiMethodCallExpression argExp) {
        // True only when the stubbed call's caller is a field whose type resolves to the class
        // under test; any other caller gives false.
        Boolean isMockSourceClass = PsiExpressionUtil.getCaller(argExp, PsiField.class)
            .map(psiField -> srcClass.equals(PsiTypeUtil.getPsiClass(psiField.getType())))
            .orElse(false);
        if (!isMockSourceClass) {
            return false;
        }
        // With any mock framework other than PowerMock, stubbing the class under test removes the
        // when statement.
        if (mockFrameworkEnum != MockFrameworkEnum.POWERMOCK) {
            return true;
        }
        // 为未初始化的@InjectMocks字段补充spy初始化，并让被调方法走真实实现
        Stream.of(testClass.getFields())
            .filter(psiField -> psiField.hasAnnotation("org.mockito.InjectMocks"))
            .findAny()
            .ifPresent(psiField -> {
                PsiExpression initializer = psiField.getInitializer();
                if (initializer == null) {
                    String text = psiField.getText();
                    // The last character, expected to be the closing semicolon, is cut so an
                    // initialiser can be appended: @InjectMocks private Foo foo; becomes
                    // @InjectMocks private Foo foo = Mockito.spy(mock(Foo.class,
                    // Answers.RETURNS_DEEP_STUBS)); with Foo taken from the class under test's
                    // simple name.
                    text = text.substring(0, text.length() - 1);
                    text = text + String.format(" = Mockito.spy(mock(%s.class, Answers.RETURNS_DEEP_STUBS));", srcClass.getName());
                    PsiField field = factory.createFieldFromText(text, null);
                    replace(psiField, field);
                    // After the field is rewritten, the stubbed method's invocation text is
                    // wrapped by ContentUtil into a statement that goes before the first statement
                    // of the test body.
                    PsiMethod method = argExp.resolveMethod();
                    if (method == null) {
                        return;
                    }
                    String invocation = ContentUtil.generateInvocation(method, new HashSet<>());
                    String doCallRealMethod = ContentUtil.generateDoCallRealMethod(srcClass, invocation);
                    PsiStatement psiStatement = factory.createStatementFromText(doCallRealMethod, null);
                    PsiCodeBlock body = psiMethod.getBody();
                    if (body != null) {
                        addBefore(body, psiStatement, body.getStatements()[0]);
                    }
                }
            });
        // Returning false keeps the when statement in the PowerMock case, whether or not the field
        // was changed.
        return false;
    }

    private void removeInvalidWhen(Set<PsiElement> delElements) {
        // Scans the whole test class and takes a call only when its written name is when and it
        // resolves to when in org.mockito.Mockito; a one-argument call is kept, any other argument
        // count is queued for deletion.
        PsiTreeUtil.findChildrenOfType(testClass, PsiMethodCallExpression.class)
            .forEach(callExpression -> {
                PsiMethod resolved = callExpression.resolveMethod();
                // Unresolved calls and methods without a containing class are skipped, so they are
                // never queued here.
                if (resolved == null || resolved.getContainingClass() == null) {
                    return;
                }
                String referenceName = callExpression.getMethodExpression().getReferenceName();
                if (!"when".equals(referenceName)) {
                    return;
                }
                if (!"when".equals(resolved.getName()) || !"org.mockito.Mockito".equals(resolved.getContainingClass().getQualifiedName())) {
                    return;
                }
                int length = callExpression.getArgumentList().getExpressions().length;
                if (length != 1) {
                    delElements.add(callExpression);
                }
            });
    }
}
