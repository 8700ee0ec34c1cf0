/*
 * Base class for processors that rewrite a test class from one mock framework to another. The
 * direction is fixed at construction from the test file's current framework and the requested
 * target. convertInWriteAction runs a subclass's convert inside a write command, but only when
 * that direction is defined. The shared helpers turn PowerMockito.mockStatic calls into
 * MockedStatic resource declarations, copy a method body into a try statement, redirect static
 * when calls to the matching mockedStatic variable and extend throws clauses. convertMockStatic
 * fills a caller-owned set of class names that convertMockStaticWhen later reads, so the former
 * must run first on the same set.
 */
package com.huawei.utcore.java.postprocess.convert.mockframework;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.utils.CommonPsiUtil;
import com.huawei.utcore.java.postprocess.AbstractProcessor;
import com.huawei.utcore.java.utils.PsiExpressionUtil;
import com.huawei.utcore.java.utils.PsiTypeUtil;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassObjectAccessExpression;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiJavaCodeReferenceElement;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.PsiReferenceList;
import com.intellij.psi.PsiStatement;
import com.intellij.psi.PsiTryStatement;
import com.intellij.psi.PsiType;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public abstract class MockFrameworkConverter extends AbstractProcessor {
    /**
     * Parameter types of the constructor, in declaration order.
     */
    public static final List<Class<?>> CONSTRUCTOR_CLASSES = List.of(PsiClass.class, MockFrameworkEnum.class);
    /**
     * Set once in the constructor; UNDEFINED makes convertInWriteAction return without doing
     * anything.
     */
    final MockFrameworkConvertEnum convertEnum;

    public MockFrameworkConverter(PsiClass testClass, MockFrameworkEnum mockFrameworkEnum) {
        super(testClass);
        convertEnum = MockFrameworkConvertEnum.parse(testFile, mockFrameworkEnum);
    }

    boolean isConvertable() {
        return convertEnum != MockFrameworkConvertEnum.UNDEFINED;
    }

    /**
     * 子类提供mockframework转换实现
     * 在WriteCommandAction中执行
     */
    public void convertInWriteAction() {
        if (!isConvertable()) {
            return;
        }

        WriteCommandAction.runWriteCommandAction(
            project,
            () -> {
                try {
                    // Any exception from a subclass conversion goes to handleException instead of
                    // escaping the write command.
                    convert();
                } catch (Exception e) {
                    handleException(e, "convert error");
                }
            });
    }

    /**
     * 子类提供mockframework转换实现
     */
    abstract void convert();

    /**
     * 静态转换mockStatic方法
     * 运行在WriteCommandAction中
     *
     * @param psiMethodCallExpression PsiMethodCallExpression
     * @return 转换后的String
     */
    public String convertMockStatic(PsiMethodCallExpression psiMethodCallExpression, Set<String> staticQualifiedNames) {
        // Converts only a call that resolves to a method of org.powermock.api.mockito.PowerMockito
        // and whose first argument is a class literal. Every other case returns an empty string,
        // which callers drop as blank.
        PsiMethod resolveMethod = psiMethodCallExpression.resolveMethod();
        if (resolveMethod == null) {
            return StringUtils.EMPTY;
        }

        PsiClass psiClass = resolveMethod.getContainingClass();
        if (psiClass == null) {
            return StringUtils.EMPTY;
        }

        if (!"org.powermock.api.mockito.PowerMockito".equals(psiClass.getQualifiedName())) {
            return StringUtils.EMPTY;
        }

        PsiExpression[] expressions = psiMethodCallExpression.getArgumentList().getExpressions();
        if (expressions.length < 1) {
            return StringUtils.EMPTY;
        }

        PsiExpression exp = expressions[0];
        if (!(exp instanceof PsiClassObjectAccessExpression)) {
            return StringUtils.EMPTY;
        }

        PsiType type = ((PsiClassObjectAccessExpression)exp).getOperand().getType();
        PsiClass realPsiClass = PsiTypeUtil.getPsiClass(type);
        if (realPsiClass == null || realPsiClass.getName() == null) {
            return StringUtils.EMPTY;
        }

        String qualifiedName = realPsiClass.getQualifiedName();
        String className = realPsiClass.getName();
        // For Foo this yields the variable mockedStaticFoo and the text
        // MockedStatic<Foo>mockedStaticFoo = mockStatic(Foo.class, RETURNS_DEEP_STUBS). There is
        // no trailing semicolon, so callers can join several declarations into one resource list.
        String mockedStatic = "mockedStatic" + className;
        String mockStaticStat = "MockedStatic<" + className + ">" + mockedStatic + " = " + "mockStatic(" + className +
            ".class, RETURNS_DEEP_STUBS)";
        // Recording the qualified name lets convertMockStaticWhen rewrite only those when calls
        // whose class has a MockedStatic variable.
        staticQualifiedNames.add(qualifiedName);
        addImport(qualifiedName, false);
        return mockStaticStat;
    }

    /**
     * Expects a try statement parsed from text and copies the test method's body into its try
     * block. Returns the try text wrapped in braces, or an empty string when the statement is not
     * a try, the method has no body or the try has no block.
     */
    public String moveCodeIntoTryStatement(PsiStatement statementFromText, PsiMethod testMethod) {
        if (!(statementFromText instanceof PsiTryStatement)) {
            return StringUtils.EMPTY;
        }
        PsiTryStatement tryStatement = (PsiTryStatement)statementFromText;
        PsiCodeBlock body = testMethod.getBody();
        if (body==null || tryStatement.getTryBlock() == null){
            return StringUtils.EMPTY;
        }
        PsiElement[] children = body.getChildren();

        // A code block's children start with its opening brace and end with its closing brace.
        // Running from 1 to length minus 1 leaves both braces out while keeping the statements,
        // comments and whitespace between them in order.
        for (int i = 1; i < children.length - 1; i++) {
            tryStatement.getTryBlock().add(children[i]);
        }

        return "{" + tryStatement.getText() + "}";
    }

    /**
     * 将PowerMockito.when转换为mockedStatic.when
     *
     * @param psiMethodCallExpression PsiMethodCallExpression
     */
    public void convertMockStaticWhen(PsiMethodCallExpression psiMethodCallExpression, Set<String> staticQualifiedNames) {
        PsiExpression[] expressions = psiMethodCallExpression.getArgumentList().getExpressions();
        if (expressions.length < 1) {
            return;
        }


        // A when call with two or more arguments is not rewritten; its whole enclosing statement
        // is deleted instead.
        if (expressions.length > 1) {
            CommonPsiUtil.getParentOfType(psiMethodCallExpression, PsiStatement.class).ifPresent(PsiElement::delete);
            return;
        }

        PsiExpression exp = expressions[0];
        if (!(exp instanceof PsiMethodCallExpression)) {
            return;
        }

        PsiMethodCallExpression expCallMethod = (PsiMethodCallExpression)exp;
        PsiMethod expResolveMethod = expCallMethod.resolveMethod();
        if (expResolveMethod == null) {
            return;
        }

        // Only a single argument that calls a static method is redirected, for example
        // PowerMockito.when(Foo.bar()) with Foo resolved as the caller.
        if (!expResolveMethod.hasModifierProperty(PsiModifier.STATIC)) {
            return;
        }

        Optional<PsiClass> caller = PsiExpressionUtil.getCaller(expCallMethod, PsiClass.class);
        if (caller.isEmpty()) {
            return;
        }

        PsiClass psiClass = caller.get();

        String expCallMethodString = exp.getText();
        String whenMockString;
        String qualifiedName = psiClass.getQualifiedName();

        // Classes that got no MockedStatic variable are left unchanged, because mockedStatic plus
        // their name would not be declared.
        if (!staticQualifiedNames.contains(qualifiedName)) {
            return;
        }
        String className = psiClass.getName();
        String mockVar = "mockedStatic" + className;
        // Example: PowerMockito.when(Foo.bar()) becomes mockedStaticFoo.when(() -> Foo.bar()).
        // Only the when call is replaced, so a chained thenReturn stays attached.
        whenMockString = mockVar + ".when(() -> " + expCallMethodString + ")";

        PsiExpression statement = factory.createExpressionFromText(whenMockString, null);
        psiMethodCallExpression.replace(statement);
    }
    /**
     * 给psiMethod上添加exception,
     *
     * @param psiMethod psiMethod
     */
    public void addExceptionToMethodSignature(PsiMethod psiMethod, String method) {
        PsiReferenceList throwsList = psiMethod.getThrowsList();
        List<String> targetExceptions;

        // The argument "method" selects NoSuchMethodException; any other value selects
        // NoSuchFieldException. IllegalAccessException is targeted in both cases.
        if (method.equals("method")) {
            targetExceptions = List.of("java.lang.NoSuchMethodException",
                    "java.lang.IllegalAccessException");
        } else {
            targetExceptions = List.of("java.lang.NoSuchFieldException",
                    "java.lang.IllegalAccessException");
        }

        // A throws clause that already names Exception covers both targets.
        if (Arrays.stream(throwsList.getReferencedTypes())
            .map(PsiClassType::getClassName)
            .anyMatch(exceptionName -> "Exception".equals(exceptionName))) {
            return;
        }

        // 已声明的异常为简单类名，需与全限定名的末尾比较
        boolean alreadyContains = targetExceptions.stream()
            .allMatch(ex -> isDeclared(throwsList, ex));

        // If both targets are already declared, nothing is added; otherwise only missing ones are.
        if (alreadyContains) {
            return;
        }

        // Example: if NoSuchMethodException is already declared, only IllegalAccessException is
        // added, by its fully qualified name.
        targetExceptions.stream().filter(ex -> !isDeclared(throwsList, ex)).forEach(ex -> {
            PsiJavaCodeReferenceElement reference = factory.createReferenceFromText(ex, null);
            throwsList.add(reference);
        });
    }

    /**
     * Compares simple names in the throws list with the end of a qualified name, so
     * NoSuchFieldException matches java.lang.NoSuchFieldException.
     */
    private static boolean isDeclared(PsiReferenceList throwsList, String ex) {
        return Arrays.stream(throwsList.getReferencedTypes())
            .map(PsiClassType::getClassName)
            .anyMatch(className -> ex.endsWith("." + className));
    }
}
