/*
 * Repairs test code held in an IntelliJ PSI tree by rewriting call arguments whose type does not
 * fit the target parameter, and by copying missing statements from one method into another.
 * Subclasses put their steps in postProcess, and postProcessInWriteAction runs it inside a write
 * command, since PSI edits need write access. fixArgExpression is the entry point for argument
 * repair. It runs the cast fix, then passes the argument and parameter types to type-specific
 * helpers. Each helper builds replacement text: a conversion call, a zero default, or a matcher
 * call when the argument is already one. The source, test and framework values are fixed at
 * construction and shared by all steps.
 */
package com.huawei.utcore.java.postprocess;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.java.utils.FileUtil;
import com.huawei.utcore.java.utils.PsiClassUtil;
import com.huawei.utcore.java.utils.PsiExpressionUtil;
import com.huawei.utcore.java.utils.PsiTypeUtil;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiTypeCastExpression;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

public abstract class PostProcessor extends AbstractProcessor {

    /**
     * Lists the constructor's parameter types in declaration order (source class, source method,
     * test class, saTestClass, then the two framework enums), so it has to be kept in step with
     * the constructor signature.
     */
    public static final List<Class<?>> CONSTRUCTOR_CLASSES =
            List.of(PsiClass.class, PsiMethod.class, PsiClass.class, PsiClass.class, TestFrameworkEnum.class,
                    MockFrameworkEnum.class);

    /**
     * All fields are set once in the constructor; srcFile and saTestFile are derived from the
     * containing files of srcClass and saTestClass rather than passed in.
     */
    final PsiClass srcClass;
    final PsiMethod srcMethod;
    final PsiJavaFile srcFile;
    final PsiClass saTestClass;
    final PsiJavaFile saTestFile;

    final TestFrameworkEnum testFrameworkEnum;
    final MockFrameworkEnum mockFrameworkEnum;

    public PostProcessor(PsiClass srcClass, PsiMethod srcMethod, PsiClass testClass, PsiClass saTestClass,
                         TestFrameworkEnum testFrameworkEnum, MockFrameworkEnum mockFrameworkEnum) {
        super(testClass);
        this.srcClass = srcClass;
        this.srcMethod = srcMethod;
        // srcClass and saTestClass are dereferenced here, so both must be non-null.
        this.srcFile = FileUtil.getJavaFile(srcClass.getContainingFile());
        this.saTestClass = saTestClass;
        this.saTestFile = FileUtil.getJavaFile(saTestClass.getContainingFile());
        this.testFrameworkEnum = testFrameworkEnum;
        this.mockFrameworkEnum = mockFrameworkEnum;
    }

    public void postProcessInWriteAction() {
        // Any exception from postProcess is caught inside the command and passed to
        // handleException, so a failing step does not escape the write action.
        WriteCommandAction.runWriteCommandAction(project, () -> {
            try {
                postProcess();
            } catch (Exception e) {
                handleException(e, "postProcess error");
            }
        });
    }

    /**
     * Implemented by each concrete processor; it edits PSI, so it has to be called through
     * postProcessInWriteAction unless a write action is already running.
     */
    abstract void postProcess();

    /**
     * The cast fix runs first: a String-to-number cast such as (int) "5" is rewritten to a
     * literal of the cast type, and no later step touches it. Each later step checks one parameter type. For
     * a given parameter type, usually at most one branch rewrites the argument.
     */
    boolean fixArgExpression(PsiExpression argExpression, PsiType paramType) {
        // Must run before argType is read: once the cast fix has replaced the element,
        // argExpression is no longer valid and the method stops with false.
        fixStringTypeCast(argExpression);
        if (!argExpression.isValid()) {
            return false;
        }
        PsiType argType = argExpression.getType();
        // An argument whose type cannot be resolved is left untouched and reported with true.
        if (argType == null) {
            return true;
        }
        // Example: a String parameter given 42 gets String.valueOf(42); a null argument or one
        // that is already a String is left alone.
        if (PsiTypeUtil.isString(paramType)) {
            if (!PsiTypeUtil.isNull(argType) && !PsiTypeUtil.isString(argType)) {
                String fixedValue = fixValue(argExpression, "anyString()", "String.valueOf(%s)");
                PsiExpression expressionFromText = factory.createExpressionFromText(fixedValue, null);
                replace(argExpression, expressionFromText);
            }
        }
        // Example: an int parameter given "7" gets Integer.parseInt("7"), and the early return
        // skips the remaining helpers and the final check.
        if (PsiTypeUtil.isInteger(paramType)) {
            if (PsiTypeUtil.isString(argType)) {
                String fixedValue = fixValue(argExpression, "anyInt()", "Integer.parseInt(%s)");
                PsiExpression expressionFromText = factory.createExpressionFromText(fixedValue, null);
                replace(argExpression, expressionFromText);
                return false;
            }
        }
        if (PsiTypeUtil.isBoolean(paramType)) {
            if (PsiTypeUtil.isString(argType)) {
                String fixedValue = fixValue(argExpression, "anyBoolean()", "Boolean.valueOf(%s)");
                PsiExpression expressionFromText = factory.createExpressionFromText(fixedValue, null);
                replace(argExpression, expressionFromText);
            }
        }
        // Each helper returns without change unless argType and paramType both match its own pair
        // of kinds; all of them receive the types read before any rewrite above.
        integerToNumber(paramType, argType, argExpression);
        stringToNumber(paramType, argType, argExpression);
        numberToBigNumber(paramType, argType, argExpression);
        stringToBigNumber(paramType, argType, argExpression);
        // True only when the argument's type is void, or the argument is null and the parameter is
        // primitive; rewrites done above do not affect this, because argType was read before them.
        return PsiTypeUtil.isVoid(argType) || (PsiTypeUtil.isNull(argType) && PsiTypeUtil.isPrimitiveType(paramType));
    }

    /**
     * Handles String arguments for BigDecimal or BigInteger parameters and imports the class when
     * it resolves in the project. Example: "1.5" for a BigDecimal becomes new BigDecimal("1.5").
     */
    private void stringToBigNumber(PsiType paramType, PsiType argType, PsiExpression argExpression) {
        if (paramType == null) {
            return;
        }
        if (!PsiTypeUtil.isString(argType)) {
            return;
        }
        if ("java.math.BigDecimal".equals(paramType.getCanonicalText())) {
            PsiClassUtil.findPsiClass(project, "java.math.BigDecimal").ifPresent(this::addImport);
            String fixedValue = fixValue(argExpression, "any(BigDecimal.class)", "new BigDecimal(%s)");
            PsiExpression expressionFromText = factory.createExpressionFromText(fixedValue, null);
            replace(argExpression, expressionFromText);
        }
        if ("java.math.BigInteger".equals(paramType.getCanonicalText())) {
            PsiClassUtil.findPsiClass(project, "java.math.BigInteger").ifPresent(this::addImport);
            String fixedValue = fixValue(argExpression, "any(BigInteger.class)", "new BigInteger(%s)");
            PsiExpression expressionFromText = factory.createExpressionFromText(fixedValue, null);
            replace(argExpression, expressionFromText);
        }
    }

    /**
     * Handles numeric arguments for BigDecimal or BigInteger parameters; BigDecimal.valueOf
     * accepts both whole and decimal values, so for BigDecimal the argument text is kept as is.
     */
    private void numberToBigNumber(PsiType paramType, PsiType argType, PsiExpression argExpression) {
        if (paramType == null) {
            return;
        }
        if (!PsiTypeUtil.isNum(argType)) {
            return;
        }
        if ("java.math.BigDecimal".equals(paramType.getCanonicalText())) {
            PsiClassUtil.findPsiClass(project, "java.math.BigDecimal").ifPresent(this::addImport);
            String fixedValue = fixValue(argExpression, "any(BigDecimal.class)", "BigDecimal.valueOf(%s)");
            PsiExpression expressionFromText = factory.createExpressionFromText(fixedValue, null);
            replace(argExpression, expressionFromText);
        }
        if ("java.math.BigInteger".equals(paramType.getCanonicalText())) {
            PsiClassUtil.findPsiClass(project, "java.math.BigInteger").ifPresent(this::addImport);
            // BigInteger.valueOf takes a long, so a decimal argument cannot be passed through and
            // is swapped for 0: 2.5 gives BigInteger.valueOf(0), while 7 gives
            // BigInteger.valueOf(7).
            String replaceText = PsiTypeUtil.isDecimal(argType) ? "0" : argExpression.getText();
            String text = PsiExpressionUtil.isAnyMethod(argExpression) ? "any(BigInteger.class)" :
                    String.format("BigInteger.valueOf(%s)", replaceText);
            PsiExpression expressionFromText = factory.createExpressionFromText(text, null);
            replace(argExpression, expressionFromText);
        }
    }

    /**
     * Replaces a cast from String to a numeric type, which Java rejects, with a zero literal of
     * the cast type: (long) "5" becomes 0L. Byte and short keep an explicit cast because a bare 0
     * is an int.
     */
    private void fixStringTypeCast(PsiExpression argExpression) {
        if (!(argExpression instanceof PsiTypeCastExpression typeCastExpression)) {
            return;
        }
        PsiExpression operand = typeCastExpression.getOperand();
        if (operand == null) {
            return;
        }
        // The cast expression's own type is the cast's target, while the operand's type is the
        // value being cast.
        PsiType targetType = argExpression.getType();
        PsiType sourceType = operand.getType();
        if (PsiTypeUtil.isString(sourceType) && PsiTypeUtil.isNum(targetType)) {
            if (PsiTypeUtil.isByte(targetType)) {
                PsiExpression expressionFromText = factory.createExpressionFromText("(byte) 0", null);
                replace(argExpression, expressionFromText);
            }
            if (PsiTypeUtil.isShort(targetType)) {
                PsiExpression expressionFromText = factory.createExpressionFromText("(short) 0", null);
                replace(argExpression, expressionFromText);
            }
            if (PsiTypeUtil.isInteger(targetType)) {
                PsiExpression expressionFromText = factory.createExpressionFromText("0", null);
                replace(argExpression, expressionFromText);
            }
            if (PsiTypeUtil.isLong(targetType)) {
                PsiExpression expressionFromText = factory.createExpressionFromText("0L", null);
                replace(argExpression, expressionFromText);
            }
            if (PsiTypeUtil.isFloat(targetType)) {
                PsiExpression expressionFromText = factory.createExpressionFromText("0.0f", null);
                replace(argExpression, expressionFromText);
            }
            if (PsiTypeUtil.isDouble(targetType)) {
                PsiExpression expressionFromText = factory.createExpressionFromText("0.0d", null);
                replace(argExpression, expressionFromText);
            }
        }
    }

    /**
     * Adapts an int argument to a long, float, double, short or byte parameter; null arguments are
     * skipped first.
     */
    private void integerToNumber(PsiType paramType, PsiType argType, PsiExpression argExpression) {
        if (PsiTypeUtil.isNull(argType)) {
            return;
        }
        if (!PsiTypeUtil.isInteger(argType)) {
            return;
        }
        String text = "";
        // Only literals and matcher calls take a suffix or a matcher swap: 5 becomes 5L, 5f or 5d,
        // and a matcher becomes anyLong(), anyFloat() or anyDouble(). A non-literal int already
        // widens to these types in Java.
        boolean suffixable = argExpression instanceof PsiLiteralExpression || PsiExpressionUtil.isAnyMethod(argExpression);
        if (suffixable && PsiTypeUtil.isLong(paramType)) {
            text = PsiExpressionUtil.isAnyMethod(argExpression) ? "anyLong()" : String.format("%sL", argExpression.getText());
        }
        if (suffixable && PsiTypeUtil.isFloat(paramType)) {
            text = PsiExpressionUtil.isAnyMethod(argExpression) ? "anyFloat()" : String.format("%sf", argExpression.getText());
        }
        if (suffixable && PsiTypeUtil.isDouble(paramType)) {
            text = PsiExpressionUtil.isAnyMethod(argExpression) ? "anyDouble()" : String.format("%sd", argExpression.getText());
        }
        // Narrowing to short or byte needs a cast for any int expression, so these branches are
        // not limited to literals: x becomes (short) x.
        if (PsiTypeUtil.isShort(paramType)) {
            text = PsiExpressionUtil.isAnyMethod(argExpression) ? "anyShort()" : String.format("(short) %s", argExpression.getText());
        }
        if (PsiTypeUtil.isByte(paramType)) {
            text = PsiExpressionUtil.isAnyMethod(argExpression) ? "anyByte()" : String.format("(byte) %s", argExpression.getText());
        }
        // Text stays empty when the parameter is not long, float, double, short or byte, or when a
        // non-literal int simply widens to long, float or double, and then nothing is replaced.
        if (StringUtils.isNotBlank(text)) {
            PsiExpression expressionFromText = factory.createExpressionFromText(text, null);
            replace(argExpression, expressionFromText);
        }
    }

    /**
     * Replaces a String argument given for a numeric parameter with either a parse call or the
     * zero default of that type, as chosen by replaceExprByParse.
     */
    private void stringToNumber(PsiType paramType, PsiType argType, PsiExpression argExpression) {
        if (!PsiTypeUtil.isString(argType)) {
            return;
        }
        if (PsiTypeUtil.isLong(paramType)) {
            String fixedValue = fixValue(argExpression, "anyLong()", "Long.parseLong(%s)");
            replaceExprByParse(argExpression, false, fixedValue, "0L", "long");
        }
        if (PsiTypeUtil.isInteger(paramType)) {
            String fixedValue = fixValue(argExpression, "anyInt()", "Integer.parseInt(%s)");
            replaceExprByParse(argExpression, false, fixedValue, "0", "int");
        }
        if (PsiTypeUtil.isShort(paramType)) {
            String fixedValue = fixValue(argExpression, "anyShort()", "Short.parseShort(%s)");
            replaceExprByParse(argExpression, false, fixedValue, "0", "short");
        }
        if (PsiTypeUtil.isByte(paramType)) {
            String fixedValue = fixValue(argExpression, "anyByte()", "Byte.parseByte(%s)");
            replaceExprByParse(argExpression, false, fixedValue, "0", "byte");
        }
        if (PsiTypeUtil.isFloat(paramType)) {
            String fixedValue = fixValue(argExpression, "anyFloat()", "Float.parseFloat(%s)");
            replaceExprByParse(argExpression, true, fixedValue, "0.0f", "float");
        }
        if (PsiTypeUtil.isDouble(paramType)) {
            String fixedValue = fixValue(argExpression, "anyDouble()", "Double.parseDouble(%s)");
            replaceExprByParse(argExpression, true, fixedValue, "0.0d", "double");
        }
    }

    /**
     * A parse call is kept only when the argument is a reference whose resolved declaration holds
     * a literal that looks like a number of the target kind. Any other argument, including a plain
     * string literal such as "42", becomes defaultValue. Example: for a long parameter, a
     * reference ID to a field set to "42" becomes Long.parseLong(ID), while a reference to a field
     * set to "abc" gives 0L.
     */
    private void replaceExprByParse(PsiExpression argExpression, boolean isDecimal, String fixedValue,
                                    String defaultValue, String type) {
        // A mutable holder is used because the regex helpers set it from inside a lambda, where a
        // plain local could not be reassigned.
        AtomicBoolean isNumber = new AtomicBoolean(false);
        if (argExpression instanceof PsiReferenceExpression) {
            PsiElement resolve = ((PsiReferenceExpression) argExpression).resolve();
            if (isDecimal) {
                regexForDecimalExpr(resolve, isNumber, type);
            } else {
                regexForIntegerExpr(resolve, isNumber, type);
            }
        }
        // isNumber stays false when the argument is not a reference, does not resolve, or its
        // declaration has no literal with a non-null value.
        String finalText = isNumber.get() ? fixedValue : defaultValue;
        PsiExpression expressionFromText = factory.createExpressionFromText(finalText, null);
        replace(argExpression, expressionFromText);
    }


    /**
     * Example: with a matcher argument the anyMethod text is returned as is; otherwise the
     * argument's source text fills %s, so "12" with "Integer.parseInt(%s)" gives
     * Integer.parseInt("12").
     */
    private String fixValue(PsiExpression argExpression, String anyMethod, String parseMethod) {
        return PsiExpressionUtil.isAnyMethod(argExpression) ? anyMethod :
                String.format(parseMethod, argExpression.getText());
    }

    /**
     * Checks only the first literal found under the resolved declaration, in tree order. A string
     * literal's value is its text without quotes, so "42" and "-17" match while "1.5" does not.
     * Only the long check allows a trailing l or L, as in "42L".
     */
    private void regexForIntegerExpr(PsiElement resolve, AtomicBoolean isNumber, String type) {
        if (resolve == null) {
            return;
        }
        PsiTreeUtil.findChildrenOfType(resolve, PsiLiteralExpression.class).stream().findFirst().ifPresent(literal -> {
            if (literal.getValue() == null) {
                return;
            }
            if ("long".equals(type)) {
                isNumber.set(String.valueOf(literal.getValue()).matches("^[-+]?\\d+[lL]?$"));
            } else {
                isNumber.set(String.valueOf(literal.getValue()).matches("^[-+]?\\d+$"));
            }
        });
    }

    /**
     * Float values must end in f or F, such as "1.5f". For double the d or D is optional, so "1.5"
     * and "2d" match. An exponent is accepted only with a minus sign, as in "1e-3". Any other type
     * leaves isNumber false.
     */
    private void regexForDecimalExpr(PsiElement resolve, AtomicBoolean isNumber, String type) {
        if (resolve == null) {
            return;
        }
        PsiTreeUtil.findChildrenOfType(resolve, PsiLiteralExpression.class).stream().findFirst().ifPresent(literal -> {
            if (literal.getValue() == null) {
                return;
            }
            if ("float".equals(type)) {
                isNumber.set(String.valueOf(literal.getValue()).matches("^[-+]?\\d+(\\.\\d+)?([eE]-\\d+)?[fF]$"));
            } else if ("double".equals(type)) {
                isNumber.set(String.valueOf(literal.getValue()).matches("^[-+]?\\d+(\\.\\d+)?([eE]-\\d+)?[dD]?$"));
            }
        });
    }

    /**
     * Both methods must be non-null, since Optional.of throws on null. When llmMethod has a body,
     * each saMethod statement whose trimmed text is not already among llmMethod's trimmed
     * statements is passed to add with that body, in saMethod's order; "x = 1;" and "  x = 1;"
     * count as the same. When llmMethod has no body, saMethod is instead passed to addBefore ahead
     * of testClass's first method, so testClass must have at least one method.
     */
    void fixCommonMethod(PsiMethod llmMethod, PsiMethod saMethod) {
        Optional.of(llmMethod)
                .map(PsiMethod::getBody)
                .ifPresentOrElse(llmMethodBody -> {
                    // The existing statements are collected once up front, so statements taken
                    // from saMethod are not compared with each other; two identical saMethod
                    // statements that are missing are both added.
                    List<String> statements =
                            Stream.of(llmMethodBody.getStatements()).map(psiStatement -> psiStatement.getText().trim())
                                    .collect(Collectors.toList());
                    Optional.of(saMethod)
                            .map(PsiMethod::getBody)
                            .ifPresent(saMethodBody -> Stream.of(saMethodBody.getStatements())
                                    .filter(psiStatement ->
                                            !statements.contains(psiStatement.getText().trim()))
                                    .forEach(psiStatement -> add(llmMethodBody, psiStatement)));
                }, () -> Optional.of(saMethod)
                        .ifPresent(saSetUpMethod -> addBefore(testClass, saSetUpMethod, testClass.getMethods()[0])));
    }

}
