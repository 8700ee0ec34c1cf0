/*
 * Derives test branches from a method's PSI tree. Each if statement not directly under another if
 * (together with its else-if chain) and each switch case group becomes a Branch, whose conditions
 * pair the controlling expression with a Value: the input that would drive execution there, the
 * constant it is compared with, and the operator. Conditions are decoded by getValue, which tries
 * null, map-key, integer, enum, string and boolean patterns in turn; most of these first peel one
 * leading ! so the value can be inverted. A value is produced only when the compared element
 * traces back, through the ClassMethod's assignment map, to a method parameter or a method call.
 * Results accumulate in the branches field, which extractBranches returns after adding one extra
 * branch that gathers every keyed condition.
 */
package com.huawei.utcore.java.codegen.template.bean.branch;

import static com.intellij.psi.JavaTokenType.EQEQ;
import static com.intellij.psi.JavaTokenType.GE;
import static com.intellij.psi.JavaTokenType.GT;
import static com.intellij.psi.JavaTokenType.LE;
import static com.intellij.psi.JavaTokenType.LT;
import static com.intellij.psi.JavaTokenType.NE;

import com.huawei.utcore.java.codegen.template.model.ClassMethod;
import com.huawei.utcore.java.utils.ConvertUtil;
import com.huawei.utcore.java.utils.PsiExpressionUtil;
import com.huawei.utcore.java.utils.PsiMethodUtil;
import com.huawei.utcore.java.utils.PsiTypeUtil;
import com.intellij.psi.JavaTokenType;
import com.intellij.psi.PsiBinaryExpression;
import com.intellij.psi.PsiCaseLabelElement;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiIfStatement;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiParenthesizedExpression;
import com.intellij.psi.PsiPolyadicExpression;
import com.intellij.psi.PsiPrefixExpression;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.PsiStatement;
import com.intellij.psi.PsiSwitchLabelStatement;
import com.intellij.psi.PsiSwitchStatement;
import com.intellij.psi.PsiVariable;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 分支计算
 */
public class BranchCalculator {
    /**
     * Comparison tokens the integer decoder accepts; the null and enum decoders accept only the
     * equality pair below.
     */
    private static final List<IElementType> OPERATIONS = Arrays.asList(EQEQ, NE, LE, GE, LT, GT);
    private static final List<IElementType> EQ_NE_OPERATIONS = Arrays.asList(EQEQ, NE);
    /**
     * Supplies both the PSI method to scan and the assignment map that extractRealElement follows.
     */
    private final ClassMethod classMethod;
    private final PsiMethod psiMethod;
    /**
     * Shared result list: the if and switch walkers append to it, and extractBranches returns this
     * same list, so a second call adds to the earlier results.
     */
    private final List<Branch> branches = new ArrayList<>();

    /**
     * Reads the PSI method once; every later search runs against this element.
     */
    public BranchCalculator(ClassMethod classMethod) {
        this.classMethod = classMethod;
        // 获取psiMethod
        this.psiMethod = classMethod.getPsiMethod();
    }

    /**
     * 抽取分支
     *
     * @return 分支列表
     */
    public List<Branch> extractBranches() {
        // findChildrenOfType returns if statements at any depth, not just direct children of the
        // method.
        PsiTreeUtil.findChildrenOfType(psiMethod, PsiIfStatement.class).forEach(psiIfStatement -> {
            // Else-if links are reached from their head by the recursion in
            // extractBranches(PsiIfStatement), so taking them here as well would add them twice;
            // an if that is the unbraced then-branch of another if is skipped by this check too.
            if (psiIfStatement.getParent() instanceof PsiIfStatement) {
                return;
            }
            this.extractBranches(psiIfStatement);
        });

        // Switch statements are walked after all if statements, so their branches follow the if
        // branches in the list.
        PsiTreeUtil.findChildrenOfAnyType(psiMethod, PsiSwitchStatement.class)
            .forEach(psiSwitchStatement -> this.extractBranches(branches, psiSwitchStatement));

        // A branch with no statement that collects every if-derived condition carrying a non-blank
        // key; in this class only the keyed calcValue overload sets a key, which happens for
        // comparisons on map.get results with a constant argument.
        Branch multiConditionBranch = new Branch(null);
        branches.forEach(branch -> branch.getConditions().stream()
            .filter(condition -> condition instanceof IfCondition)
            .map(condition -> (IfCondition) condition)
            .filter(ifCondition -> StringUtils.isNotBlank(ifCondition.getValue().getKey()))
            .forEach(multiConditionBranch::addCondition));

        // Added only when at least one keyed condition exists, so methods without such lookups get
        // no extra empty branch.
        if (!multiConditionBranch.getConditions().isEmpty()) {
            branches.add(multiConditionBranch);
        }

        return branches;
    }

    private void extractBranches(List<Branch> branches, PsiSwitchStatement psiSwitchStatement) {
        PsiCodeBlock codeBlock = psiSwitchStatement.getBody();
        // A switch without a body has no labels, so nothing is added.
        if (codeBlock == null) {
            return;
        }
        PsiStatement[] statements = codeBlock.getStatements();
        List<PsiSwitchLabelStatement> list = new ArrayList<>();
        // 连续的多个case标签只取第一个
        PsiElement prev = null;
        // Fall-through groups such as case 1: case 2: body collapse to their first label. prev is
        // updated for every statement, labels and body alike, so a label is dropped only when the
        // statement right before it is also a label, and a label after any body statement starts a
        // new group.
        for (PsiStatement statement : statements) {
            if (statement instanceof PsiSwitchLabelStatement) {
                // 前一条也是case标签,就舍弃
                if (prev instanceof PsiSwitchLabelStatement) {
                    continue;
                }
                list.add((PsiSwitchLabelStatement) statement);
            }
            prev = statement;
        }

        // Labels without a case label element list are skipped, and from the rest only the first
        // element is used, so case 1, 2: yields a branch for 1 alone.
        list.stream().filter(psiSwitchLabelStatement -> psiSwitchLabelStatement.getCaseLabelElementList() != null)
            .map(psiSwitchLabelStatement -> psiSwitchLabelStatement.getCaseLabelElementList().getElements()[0])
            .forEach(psiCaseLabelElement -> this.extractBranches(branches, psiCaseLabelElement));
    }

    private void extractBranches(List<Branch> branches, PsiCaseLabelElement psiCaseLabelElement) {
        // The selector is read from the enclosing switch so the label can be typed against the
        // switched variable.
        PsiSwitchStatement switchStatement = PsiTreeUtil.getParentOfType(psiCaseLabelElement,
                PsiSwitchStatement.class);
        if (switchStatement == null) {
            return;
        }
        PsiExpression expression = switchStatement.getExpression();
        // Only a plain reference selector such as switch (code) is handled; a selector like switch
        // (getCode()) or any other expression produces no branch.
        if (!(expression instanceof PsiReferenceExpression)) {
            return;
        }
        PsiReferenceExpression refExpression = (PsiReferenceExpression) expression;
        PsiElement resolve = refExpression.resolve();

        // A prefix expression covers labels written with a sign, such as -1.
        if (psiCaseLabelElement instanceof PsiLiteralExpression || psiCaseLabelElement instanceof PsiPrefixExpression) {
            PsiExpression psiExpression = (PsiExpression) psiCaseLabelElement;
            // Both the string and the integer check run. Each requires selector and label to be of
            // its own type, and a label that fits neither type adds nothing.
            calcStringValue(resolve, psiExpression).ifPresent(
                    value -> branches.add(new Branch(switchStatement).addCondition(new IfCondition(refExpression,
                            value))));
            calcIntegerValue(resolve, psiExpression).ifPresent(
                    value -> branches.add(new Branch(switchStatement).addCondition(new IfCondition(refExpression,
                            value))));
        } else if (psiCaseLabelElement instanceof PsiReferenceExpression) {
            PsiReferenceExpression referenceExpression = (PsiReferenceExpression) psiCaseLabelElement;

            // Enum constants appear as bare names in case labels, so calcEnumValue qualifies them
            // with the selector's type name.
            calcEnumValue(resolve, referenceExpression).ifPresent(
                    value -> branches.add(new Branch(switchStatement).addCondition(new IfCondition(refExpression,
                            value))));
        }
    }

    /**
     * Builds the qualified constant text from the selector type's presentable name: a selector of
     * type Color with label RED gives Color.RED as both value and compare value, with operator
     * EQEQ.
     */
    private Optional<Value> calcEnumValue(PsiElement resolve, PsiReferenceExpression referenceExpression) {
        if (PsiTypeUtil.isEnum(PsiTypeUtil.getPsiType(resolve)) && PsiTypeUtil.isEnum(referenceExpression.getType())) {
            String value =
                    PsiTypeUtil.getPsiType(resolve).getPresentableText() + "." + referenceExpression.getText();
            return calcValue(resolve, value, value, Operator.EQEQ);
        }
        return Optional.empty();
    }

    /**
     * Uses the label's source text unchanged, so case -1 gives -1 as both value and compare value.
     */
    private Optional<Value> calcIntegerValue(PsiElement resolve, PsiExpression psiExpression) {
        if (PsiTypeUtil.isInteger(PsiTypeUtil.getPsiType(resolve)) && PsiTypeUtil.isInteger(psiExpression.getType())) {
            return calcValue(resolve, psiExpression.getText(), psiExpression.getText(), Operator.EQEQ);
        }
        return Optional.empty();
    }

    /**
     * The literal's source text keeps its quotes, so case "a" gives the text "a" with the quotes
     * included.
     */
    private Optional<Value> calcStringValue(PsiElement resolve, PsiExpression psiExpression) {
        if (PsiTypeUtil.isString(PsiTypeUtil.getPsiType(resolve)) && PsiTypeUtil.isString(psiExpression.getType())) {
            return calcValue(resolve, psiExpression.getText(), psiExpression.getText(), Operator.EQEQ);
        }
        return Optional.empty();
    }

    /**
     * Turns a resolved element into a Value only when it ends at a method parameter
     * (ParameterValue) or a method call (ExpressionValue). val is the input to generate,
     * compareValue the constant from the source and operator the relation. Variables are first
     * followed through the assignment map; a variable that ends anywhere else, or any other kind
     * of element, gives an empty result.
     */
    private Optional<Value> calcValue(PsiElement resolve, String val, String compareValue, Operator operator) {
        if (resolve instanceof PsiVariable) {
            PsiVariable variable = (PsiVariable) resolve;
            PsiElement element = extractRealElement(variable);
            if (element instanceof PsiParameter) {
                ParameterValue parameterValue = new ParameterValue((PsiParameter) element, val, compareValue, operator);
                return Optional.of(parameterValue);
            } else if (element instanceof PsiMethodCallExpression) {
                ExpressionValue expressionValue = new ExpressionValue((PsiMethodCallExpression) element, val,
                        compareValue, operator);
                return Optional.of(expressionValue);
            }
        } else if (resolve instanceof PsiMethodCallExpression) {
            // A method call passed in directly, with no variable in between, becomes an
            // ExpressionValue as well.
            PsiMethodCallExpression callExpression = (PsiMethodCallExpression) resolve;
            ExpressionValue expressionValue = new ExpressionValue(callExpression, val, compareValue, operator);
            return Optional.of(expressionValue);
        }
        return Optional.empty();
    }

    /**
     * 带key值
     */
    private Optional<Value> calcValue(PsiElement resolve, String keyValue, String val, String compareValue,
            Operator operator) {
        // Runs the same lookup as the plain overload; the key, the constant map.get argument, is
        // attached only when that lookup succeeds.
        return this.calcValue(resolve, val, compareValue, operator).map(value -> {
            value.setKey(keyValue);
            return value;
        });
    }

    /* 解析变量表达式
     * int b = a;
     * int b = atoi(a);
     *
     * 可以找到b的最底层值
     */
    private PsiElement extractRealElement(PsiElement element) {
        // Walks the chain in classMethod's assignment map: if b maps to a and a maps to parameter
        // p, the result is p. An element that is not a key comes back unchanged. The loop body is
        // empty; all the work happens in the for header.
        PsiElement realElement;
        for (realElement = element; classMethod.getAssignments().containsKey(realElement);
                realElement = classMethod.getAssignments().get(realElement)) ;
        return realElement;
    }

    private void extractBranches(PsiIfStatement psiIfStatement) {
        // The branch records the if statement and the return value ConvertUtil extracts from it,
        // then one IfCondition per decoded operand of the condition.
        Branch branch = new Branch(psiIfStatement);
        String returnResult = ConvertUtil.extractReturnValue(psiIfStatement);
        branch.setReturnResult(returnResult);
        this.getExpressionValuePairs(psiIfStatement.getCondition()).forEach(
                pair -> branch.addCondition(new IfCondition(pair.getLeft(), pair.getRight())));

        // The branch is added even when no condition could be decoded, so every if in the chain
        // still appears.
        branches.add(branch);
        PsiStatement elseStt = psiIfStatement.getElseBranch();
        // Only an else that is itself an if recurses; a plain else block adds no branch. The
        // chain's branches therefore land in source order, head first.
        if (elseStt instanceof PsiIfStatement) {
            extractBranches((PsiIfStatement) elseStt);
        }
    }

    /**
     * Tries the decoders in a fixed order and returns the first hit. Null checks come first
     * because an equality against null on an enum-typed variable would also pass the enum
     * decoder's type test. The map decoder runs before the integer and string decoders so that
     * comparisons on map.get results keep their key.
     */
    private Optional<Value> getValue(PsiExpression condition) {
        Optional<Value> optional = calcNullValue(condition);
        if (optional.isPresent()) {
            return optional;
        }

        optional = calcMapValue(condition);
        if (optional.isPresent()) {
            return optional;
        }

        optional = calcIntegerValue(condition);
        if (optional.isPresent()) {
            return optional;
        }

        optional = calcEnumValue(condition);
        if (optional.isPresent()) {
            return optional;
        }

        optional = calcStringValue(condition);
        if (optional.isPresent()) {
            return optional;
        }

        // The boolean decoder runs last and its result is returned as is, empty or not.
        optional = calcBooleanValue(condition);

        return optional;
    }

    /**
     * Handles e == Color.RED, its mirror Color.RED == e, != and a leading !. On an effective
     * equality the value is the constant text itself; otherwise it is the text null. The compare
     * value is always the constant.
     */
    private Optional<Value> calcEnumValue(PsiExpression psiExpression) {
        AtomicBoolean isExclude = new AtomicBoolean(false);
        AtomicReference<PsiExpression> atomicReference = new AtomicReference<>(psiExpression);
        Optional<PsiBinaryExpression> optional = this.getValidEqNeBinaryExpression(atomicReference, isExclude);
        if (optional.isEmpty()) {
            return Optional.empty();
        }

        PsiBinaryExpression psiBinaryExpression = optional.get();
        PsiExpression lOperand = psiBinaryExpression.getLOperand();
        PsiExpression rOperand = psiBinaryExpression.getROperand();
        if (rOperand == null) {
            return Optional.empty();
        }

        // One enum-typed side is enough; the pattern then still needs one side comparable and the
        // other constant.
        if (PsiTypeUtil.isEnum(lOperand.getType()) || PsiTypeUtil.isEnum(rOperand.getType())) {
            // If both orientations qualify, reading the variable on the left wins, and the
            // constant is then taken from the right.
            boolean isLeftCompare = PsiExpressionUtil.getComparable(lOperand).isPresent()
                    && PsiExpressionUtil.isConstant(rOperand).isPresent();
            boolean isRightCompare = PsiExpressionUtil.getComparable(rOperand).isPresent()
                    && PsiExpressionUtil.isConstant(lOperand).isPresent();
            if (!isLeftCompare && !isRightCompare) {
                return Optional.empty();
            }

            PsiElement resolve =
                    isLeftCompare ? PsiExpressionUtil.getComparable(lOperand).get()
                            : PsiExpressionUtil.getComparable(rOperand).get();

            IElementType tokenType = psiBinaryExpression.getOperationSign().getTokenType();
            Operator operator = Operator.parse(tokenType.toString(), isLeftCompare, isExclude.get());

            String compareValue =
                    isLeftCompare ? PsiExpressionUtil.isConstant(rOperand).get() :
                            PsiExpressionUtil.isConstant(lOperand).get();

            // && binds tighter than ||, so this reads (== and not negated) or (!= and negated);
            // both mean the variable must equal the constant.
            if (tokenType == EQEQ && !isExclude.get() || tokenType == NE && isExclude.get()) {
                return this.calcValue(resolve, compareValue, compareValue, operator);
            } else {
                return this.calcValue(resolve, "null", compareValue, operator);
            }
        }
        return Optional.empty();
    }

    /**
     * Shared front end of the null and enum decoders. It peels one leading ! through
     * isValidExpression, which sets isExclude, and then accepts only a binary == or != that has a
     * right operand. The stripped expression stays in atomicReference for the caller.
     */
    private Optional<PsiBinaryExpression> getValidEqNeBinaryExpression(AtomicReference<PsiExpression> atomicReference,
            AtomicBoolean isExclude) {
        if (!isValidExpression(isExclude, atomicReference)) {
            return Optional.empty();
        }

        PsiExpression fixedExpression = atomicReference.get();

        if (!(fixedExpression instanceof PsiBinaryExpression)) {
            return Optional.empty();
        }

        PsiBinaryExpression psiBinaryExpression = (PsiBinaryExpression) fixedExpression;
        IElementType tokenType = psiBinaryExpression.getOperationSign().getTokenType();
        if (!EQ_NE_OPERATIONS.contains(tokenType)) {
            return Optional.empty();
        }
        PsiExpression rOperand = psiBinaryExpression.getROperand();
        if (rOperand == null) {
            return Optional.empty();
        }

        return Optional.of(psiBinaryExpression);
    }

    /**
     * Handles x == null, null == x, != and a leading !. When the condition requires null (== not
     * negated, or != negated) the value is the text null; otherwise it is ConvertUtil's default
     * text for the variable's type. The compare value is always null.
     */
    private Optional<Value> calcNullValue(PsiExpression psiExpression) {
        AtomicBoolean isExclude = new AtomicBoolean(false);
        AtomicReference<PsiExpression> atomicReference = new AtomicReference<>(psiExpression);
        Optional<PsiBinaryExpression> optional = this.getValidEqNeBinaryExpression(atomicReference, isExclude);
        if (optional.isEmpty()) {
            return Optional.empty();
        }

        PsiBinaryExpression psiBinaryExpression = optional.get();
        PsiExpression lOperand = psiBinaryExpression.getLOperand();
        PsiExpression rOperand = psiBinaryExpression.getROperand();
        if (rOperand == null) {
            return Optional.empty();
        }

        // Either operand may be the null-typed one; the other must be comparable for one
        // orientation to hold.
        if (PsiTypeUtil.isNull(lOperand.getType()) || PsiTypeUtil.isNull(rOperand.getType())) {
            boolean isLeftCompare = PsiExpressionUtil.getComparable(lOperand).isPresent()
                    && PsiExpressionUtil.isConstant(rOperand).isPresent();
            boolean isRightCompare = PsiExpressionUtil.getComparable(rOperand).isPresent()
                    && PsiExpressionUtil.isConstant(lOperand).isPresent();
            if (!isLeftCompare && !isRightCompare) {
                return Optional.empty();
            }

            PsiElement resolve =
                    isLeftCompare ? PsiExpressionUtil.getComparable(lOperand).get()
                            : PsiExpressionUtil.getComparable(rOperand).get();

            IElementType tokenType = psiBinaryExpression.getOperationSign().getTokenType();
            Operator operator = Operator.parse(tokenType.toString(), isLeftCompare, isExclude.get());

            // The type comes from the variable side, not from the null literal, so the default
            // text matches the variable's own type.
            PsiExpression compareExpression = isLeftCompare ? lOperand : rOperand;
            String value = ConvertUtil.defaultStringValue(compareExpression.getType());
            if (tokenType == EQEQ && !isExclude.get() || tokenType == NE && isExclude.get()) {
                return this.calcValue(resolve, "null", "null", operator);
            } else {
                return this.calcValue(resolve, value, "null", operator);
            }

        }
        return Optional.empty();
    }

    /**
     * Handles a variable compared with a constant by any of the six operators, for example !(count
     * >= 10). Both operand types must pass isInteger. The value to feed comes from the static
     * overload. When the variable side is a Map.get call whose single argument is a constant, that
     * constant becomes the value's key.
     */
    private Optional<Value> calcIntegerValue(PsiExpression psiExpression) {
        AtomicBoolean isExclude = new AtomicBoolean(false);
        AtomicReference<PsiExpression> atomicReference = new AtomicReference<>(psiExpression);
        if (!isValidExpression(isExclude, atomicReference)) {
            return Optional.empty();
        }

        PsiExpression fixedPsiExpression = atomicReference.get();

        if (!(fixedPsiExpression instanceof PsiBinaryExpression)) {
            return Optional.empty();
        }

        PsiBinaryExpression psiBinaryExpression = (PsiBinaryExpression) fixedPsiExpression;
        IElementType tokenType = psiBinaryExpression.getOperationSign().getTokenType();
        if (!OPERATIONS.contains(tokenType)) {
            return Optional.empty();
        }

        PsiExpression lOperand = psiBinaryExpression.getLOperand();
        PsiExpression rOperand = psiBinaryExpression.getROperand();
        if (rOperand == null) {
            return Optional.empty();
        }

        if (PsiTypeUtil.isInteger(lOperand.getType()) && PsiTypeUtil.isInteger(rOperand.getType())) {
            boolean isLeftCompareLiteral = PsiExpressionUtil.getComparable(lOperand).isPresent()
                    && PsiExpressionUtil.isConstant(rOperand).isPresent();
            boolean isRightCompareLiteral = PsiExpressionUtil.getComparable(rOperand).isPresent()
                    && PsiExpressionUtil.isConstant(lOperand).isPresent();
            if (!isLeftCompareLiteral && !isRightCompareLiteral) {
                return Optional.empty();
            }

            PsiElement resolve =
                    isLeftCompareLiteral ? PsiExpressionUtil.getComparable(lOperand).get()
                            : PsiExpressionUtil.getComparable(rOperand).get();

            String compareValue = isLeftCompareLiteral ? PsiExpressionUtil.isConstant(rOperand).get()
                    : PsiExpressionUtil.isConstant(lOperand).get();

            String value = calcIntegerValue(tokenType, compareValue, isLeftCompareLiteral, isExclude.get());
            Operator operator = Operator.parse(tokenType.toString(), isLeftCompareLiteral, isExclude.get());

            // Map.get is detected from the resolved method, so a call that does not resolve skips
            // the key lookup and falls back to the plain value.
            if (resolve instanceof PsiMethodCallExpression) {
                PsiMethod resolveMethod = ((PsiMethodCallExpression) resolve).resolveMethod();
                if (PsiMethodUtil.isMapGet(resolveMethod)) {
                    Optional<String> keyValue = extractMapArgConstant((PsiMethodCallExpression) resolve);
                    if (keyValue.isPresent()) {
                        return calcValue(resolve, keyValue.get(), value, compareValue, operator);
                    }
                }
            }

            return this.calcValue(resolve, value, compareValue, operator);
        }
        return Optional.empty();
    }

    /**
     * 根据运算符和变量在运算符左边还是右边, 计算出值
     *
     * @param tokenType    判断数字大小的运算符
     * @param value        变量参与计算的常量值
     * @param isVarLeft    true,表示变量在运算符左侧; false,表示变量在运算符右侧
     * @param isExclude    true,表示条件被取反; false,表示未取反
     * @return 返回值
     */
    public static String calcIntegerValue(IElementType tokenType, String value, boolean isVarLeft,
            boolean isExclude) {
        // value must be plain decimal int text: Integer.parseInt throws NumberFormatException on
        // text such as 10L or 0x10. At Integer.MAX_VALUE the + 1 wraps to Integer.MIN_VALUE.
        int baseValue = Integer.parseInt(value);
        String incrValue = String.valueOf(baseValue + 1);
        String decrValue = String.valueOf(baseValue - 1);

        // The equality operators are symmetric, so the variable's side does not matter for them.
        // With constant 5, x == 5 gives 5 and its negation 6, and x != 5 gives 6 and its negation
        // 5.
        if (tokenType == EQEQ) {
            return isExclude ? incrValue : value;
        } else if (tokenType == NE) {
            return isExclude ? value : incrValue;
        }

        // Relations are first rewritten with the variable on the left, so 5 > x is treated as x <
        // 5 and yields 4 when not negated.
        IElementType standardTokenType = convertOperation(tokenType, isVarLeft);
        // With constant 5, x > 5 gives 6, x < 5 gives 4, and x >= 5 and x <= 5 give 5. Each
        // negated form gives a value that fails the test: 5, 5, 4 and 6 respectively.
        if (standardTokenType == GT) {
            return isExclude ? value : incrValue;
        } else if (standardTokenType == LT) {
            return isExclude ? value : decrValue;
        } else if (standardTokenType == GE) {
            return isExclude ? decrValue : value;
        } else if (standardTokenType == LE) {
            return isExclude ? incrValue : value;
        }
        // Any token not listed leaves the constant unchanged.
        return value;
    }

    /**
     * Mirrors the relation when the variable is on the right, swapping GT with LT and GE with LE.
     * Equality tokens, and any token with the variable on the left, pass through unchanged.
     */
    private static IElementType convertOperation(IElementType tokenType, boolean isVarLeft) {
        if (!isVarLeft) {
            if (tokenType == GT) {
                return LT;
            } else if (tokenType == GE) {
                return LE;
            } else if (tokenType == LT) {
                return GT;
            } else if (tokenType == LE) {
                return GE;
            }
        }
        return tokenType;
    }

    /**
     * After one ! is peeled, only method-call conditions qualify. They are tried as equals, then
     * as contains/startsWith/endsWith, then as StringUtils emptiness checks, and the first hit
     * wins.
     */
    private Optional<Value> calcStringValue(PsiExpression psiExpression) {
        AtomicBoolean isExclude = new AtomicBoolean(false);
        AtomicReference<PsiExpression> atomicReference = new AtomicReference<>(psiExpression);
        if (!isValidExpression(isExclude, atomicReference)) {
            return Optional.empty();
        }

        PsiExpression fixedPsiExpression = atomicReference.get();

        if (fixedPsiExpression instanceof PsiMethodCallExpression) {
            PsiMethodCallExpression callExpression = (PsiMethodCallExpression) fixedPsiExpression;
            Optional<Value> optional = calcEqualStringValue(callExpression, isExclude.get());
            if (optional.isPresent()) {
                return optional;
            }

            optional = calcContainsStringValue(callExpression, isExclude.get());
            if (optional.isPresent()) {
                return optional;
            }

            return calcEmptyStringValue(callExpression, isExclude.get());
        }
        return Optional.empty();
    }

    /**
     * 计算字符串 是否相等的值
     *
     * @param callExpression 方法调用表达式
     * @param isExclude      是否有取反 !
     * @return 值
     */
    private Optional<Value> calcEqualStringValue(PsiMethodCallExpression callExpression, boolean isExclude) {
        // isStringEquals fills these three holders only when it returns true, so the get() calls
        // below rely on that check having passed.
        AtomicReference<PsiExpression> callerExp = new AtomicReference<>();
        AtomicReference<PsiExpression> argExp = new AtomicReference<>();
        AtomicBoolean isLeftCompareLiteral = new AtomicBoolean();
        if (!isStringEquals(callExpression, callerExp, argExp, isLeftCompareLiteral)) {
            return Optional.empty();
        }

        PsiElement element = isLeftCompareLiteral.get() ? PsiExpressionUtil.getComparable(callerExp.get()).get()
                : PsiExpressionUtil.getComparable(argExp.get()).get();

        String compareValue = isLeftCompareLiteral.get() ? PsiExpressionUtil.isConstant(argExp.get()).get()
                : PsiExpressionUtil.isConstant(callerExp.get()).get();

        // Negation needs a string that differs from the constant, so _" is appended to the text up
        // to its last double quote: "abc" becomes "abc_". This expects the constant text to
        // contain a closing double quote.
        if (isExclude) {
            String fixedValue = compareValue.substring(0, compareValue.lastIndexOf("\"")) + "_\"";
            return calcValue(element, fixedValue, compareValue, Operator.NE);
        } else {
            return calcValue(element, compareValue, compareValue, Operator.EQEQ);
        }
    }

    /**
     * callExpression如果能和字符串进行比较,就返回true, 否则返回false
     *
     * @param callExpression   方法调用表达式
     * @param atomicCaller     调用者atomicCaller
     * @param atomicArg        实参atomicArg
     * @param atomicLeftCompareLiteral 调用者在左边的话, 此值为true, 否则为false
     * @return true,callExpression能和字符串进行比较; false,callExp不可以
     */
    private boolean isStringEquals(PsiMethodCallExpression callExpression, AtomicReference<PsiExpression> atomicCaller,
            AtomicReference<PsiExpression> atomicArg, AtomicBoolean atomicLeftCompareLiteral) {
        // str = "";
        // str = b;
        // a = "abc";
        //
        // a.equals(b)
        // a.equals("")
        // b.equals(a)
        // "".equals(str)
        PsiReferenceExpression referenceExpression = callExpression.getMethodExpression();
        // A call that does not resolve fails the check; PsiMethodUtil.isEquals decides whether the
        // resolved method counts as equals.
        PsiElement resolve = referenceExpression.resolve();
        if (!(resolve instanceof PsiMethod)) {
            return false;
        }
        PsiMethod method = (PsiMethod) resolve;
        if (!PsiMethodUtil.isEquals(method)) {
            return false;
        }

        // The qualifier is the receiver, so an equals(x) call with no qualifier is rejected.
        PsiExpression callerExp = referenceExpression.getQualifierExpression();

        if (callerExp == null) {
            return false;
        }

        if (callerExp.getType() == null) {
            return false;
        }

        if (!PsiTypeUtil.isString(callerExp.getType())) {
            return false;
        }

        // Exactly one argument is allowed, and it must be String-typed as well.
        PsiExpression[] psiExpressions = callExpression.getArgumentList().getExpressions();
        if (psiExpressions.length != 1) {
            return false;
        }

        PsiExpression argExp = psiExpressions[0];

        if (!PsiTypeUtil.isString(argExp.getType())) {
            return false;
        }

        // 支持“abc”.equals(str)，str.equals(“abc”)
        boolean isLeftCompareLiteral = PsiExpressionUtil.getComparable(callerExp).isPresent()
                && PsiExpressionUtil.isConstant(argExp).isPresent();
        boolean isRightCompareLiteral = PsiExpressionUtil.getComparable(argExp).isPresent()
                && PsiExpressionUtil.isConstant(callerExp).isPresent();
        if (!isLeftCompareLiteral && !isRightCompareLiteral) {
            return false;
        }

        // The out-parameters are written only on success, so callers must not read them after a
        // false return.
        atomicCaller.set(callerExp);
        atomicArg.set(argExp);
        atomicLeftCompareLiteral.set(isLeftCompareLiteral);
        return true;
    }

    /**
     * 包含字符串 的值
     *
     * @param callExpression 方法调用表达式
     * @param isExclude      是否有取反 !
     * @return 值
     */
    private Optional<Value> calcContainsStringValue(PsiMethodCallExpression callExpression, boolean isExclude) {
        // A negated form such as !s.contains("x") yields no value.
        if (isExclude) {
            return Optional.empty();
        }

        PsiReferenceExpression referenceExpression = callExpression.getMethodExpression();
        PsiElement resolve = referenceExpression.resolve();
        if (!(resolve instanceof PsiMethod)) {
            return Optional.empty();
        }
        PsiMethod method = (PsiMethod) resolve;

        // Matching goes by method name only, together with the String-typed receiver check below.
        List<String> apis = Arrays.asList("contains", "startsWith", "endsWith");
        String methodName = method.getName();

        if (!apis.contains(methodName)) {
            return Optional.empty();
        }

        PsiExpression callerExp = referenceExpression.getQualifierExpression();
        if (callerExp == null) {
            return Optional.empty();
        }
        if (callerExp.getType() == null) {
            return Optional.empty();
        }
        if (!PsiTypeUtil.isString(callerExp.getType())) {
            return Optional.empty();
        }

        PsiExpression[] psiExpressions = callExpression.getArgumentList().getExpressions();
        if (psiExpressions.length != 1) {
            return Optional.empty();
        }
        PsiExpression argExp = psiExpressions[0];
        if (!PsiTypeUtil.isString(argExp.getType())) {
            return Optional.empty();
        }

        // Only the s.contains("x") orientation is accepted: the receiver must be comparable and
        // the argument constant, so "abc".contains(s) yields nothing.
        if (PsiExpressionUtil.getComparable(callerExp).isEmpty() || PsiExpressionUtil.isConstant(argExp).isEmpty()) {
            return Optional.empty();
        }

        resolve = PsiExpressionUtil.getComparable(callerExp).get();
        String compareValue = PsiExpressionUtil.isConstant(argExp).get();
        // The constant satisfies all three methods at once ("ab" contains, starts with and ends
        // with "ab"), so it serves as both value and compare value.
        return this.calcValue(resolve, compareValue, compareValue, Operator.EQEQ);
    }

    /**
     * 判断字符串是否为空,不为空 的值
     *
     * @param callExpression 方法调用表达式
     * @param isExclude      是否有取反 !
     * @return 值
     */
    private Optional<Value> calcEmptyStringValue(PsiMethodCallExpression callExpression, boolean isExclude) {
        // Recognises StringUtils.isEmpty, isBlank, isNotEmpty and isNotBlank with one String
        // argument. The receiver is matched by its exact text, so a statically imported isEmpty(s)
        // or a fully qualified call is not recognised.
        PsiReferenceExpression referenceExpression = callExpression.getMethodExpression();

        // 方法获取
        PsiElement resolve = referenceExpression.resolve();
        if (!(resolve instanceof PsiMethod)) {
            return Optional.empty();
        }
        PsiMethod method = (PsiMethod) resolve;
        List<String> methodNames = Arrays.asList("isEmpty", "isBlank", "isNotEmpty", "isNotBlank");
        if (!methodNames.contains(method.getName())) {
            return Optional.empty();
        }

        // 调用者是否为StringUtils
        PsiExpression callerExp = referenceExpression.getQualifierExpression();
        if (callerExp == null || callerExp.getText() == null || !callerExp.getText().equals("StringUtils")) {
            return Optional.empty();
        }

        PsiExpression[] psiExpressions = callExpression.getArgumentList().getExpressions();
        if (psiExpressions.length != 1) {
            return Optional.empty();
        }
        PsiExpression argExp = psiExpressions[0];

        // 参数可以被比较
        if (PsiExpressionUtil.getComparable(argExp).isEmpty() || !PsiTypeUtil.isString(argExp.getType())) {
            return Optional.empty();
        }

        resolve = PsiExpressionUtil.getComparable(argExp).get();
        // The isNot variants invert the sense: !StringUtils.isNotBlank(s) flips twice and, like
        // StringUtils.isBlank(s), yields the empty string.
        if (method.getName().startsWith("isNot")) {
            isExclude = !isExclude;
        }

        // When s must be non-empty, the value is the literal "not_empty" (quotes included) against
        // an empty-string compare value; otherwise both are the empty literal.
        if (isExclude) {
            return calcValue(resolve, "\"not_empty\"", "\"\"", Operator.NE);
        } else {
            return calcValue(resolve, "\"\"", "\"\"", Operator.EQEQ);
        }
    }

    /**
     * Handles map.get("k").equals("v") and "v".equals(map.get("k")). The comparable side of the
     * equals must be a call with exactly one constant argument, and that argument's text becomes
     * the key. Value, operator and negation follow calcEqualStringValue, including the _ suffix
     * for the negated case.
     */
    private Optional<Value> calcEqualMapValue(PsiMethodCallExpression callExpression, boolean isExclude) {
        AtomicReference<PsiExpression> callerExp = new AtomicReference<>();
        AtomicReference<PsiExpression> argExp = new AtomicReference<>();
        AtomicBoolean isLeftCompareLiteral = new AtomicBoolean();
        if (!isStringEquals(callExpression, callerExp, argExp, isLeftCompareLiteral)) {
            return Optional.empty();
        }

        PsiExpression mapExp = isLeftCompareLiteral.get() ? callerExp.get() : argExp.get();
        if (!(mapExp instanceof PsiMethodCallExpression)) {
            return Optional.empty();
        }
        PsiMethodCallExpression mapGetExp = (PsiMethodCallExpression) mapExp;
        PsiExpression[] mapGetArgs = mapGetExp.getArgumentList().getExpressions();
        if (mapGetArgs.length != 1) {
            return Optional.empty();
        }

        PsiExpression mapGetArg = mapGetArgs[0];
        Optional<String> constant = PsiExpressionUtil.isConstant(mapGetArg);
        if (!constant.isPresent()) {
            return Optional.empty();
        }

        // extractMapArgConstant repeats the argument check above and returns the same constant.
        Optional<String> keyValue = extractMapArgConstant((PsiMethodCallExpression) mapExp);
        if (!keyValue.isPresent()) {
            return Optional.empty();
        }

        PsiElement element = isLeftCompareLiteral.get() ? PsiExpressionUtil.getComparable(callerExp.get()).get()
                : PsiExpressionUtil.getComparable(argExp.get()).get();

        String compareValue = isLeftCompareLiteral.get() ? PsiExpressionUtil.isConstant(argExp.get()).get()
                : PsiExpressionUtil.isConstant(callerExp.get()).get();

        if (isExclude) {
            String fixedValue = compareValue.substring(0, compareValue.lastIndexOf("\"")) + "_\"";
            return calcValue(element, keyValue.get(), fixedValue, compareValue, Operator.NE);
        } else {
            return calcValue(element, keyValue.get(), compareValue, compareValue, Operator.EQEQ);
        }
    }

    /**
     * Gives the constant text of the argument of a single-argument call. It returns empty when the
     * call has another argument count or the argument is not a constant.
     */
    private Optional<String> extractMapArgConstant(PsiMethodCallExpression mapGetExp) {
        PsiExpression[] mapGetArgs = mapGetExp.getArgumentList().getExpressions();
        if (mapGetArgs.length != 1) {
            return Optional.empty();
        }

        PsiExpression mapGetArg = mapGetArgs[0];
        return PsiExpressionUtil.isConstant(mapGetArg);
    }

    /**
     * Handles a bare boolean operand such as flag, when it is comparable, and its negation !flag.
     * Unlike the other decoders it checks for ! itself and needs the operand under ! to be
     * comparable as written.
     */
    private Optional<Value> calcBooleanValue(PsiExpression psiExpression) {
        if (!PsiTypeUtil.isBoolean(psiExpression.getType())) {
            return Optional.empty();
        }
        // boolean
        if (PsiExpressionUtil.getComparable(psiExpression).isPresent()) {
            return calcBooleanValue(PsiExpressionUtil.getComparable(psiExpression).get(), "EQEQ");
        }

        // !var
        if (psiExpression instanceof PsiPrefixExpression) {
            PsiPrefixExpression psiPrefixExpression = (PsiPrefixExpression) psiExpression;
            IElementType tokenType = psiPrefixExpression.getOperationSign().getTokenType();
            PsiExpression operand = psiPrefixExpression.getOperand();
            if (tokenType != JavaTokenType.EXCL || !PsiExpressionUtil.getComparable(operand).isPresent()) {
                return Optional.empty();
            }

            return calcBooleanValue(PsiExpressionUtil.getComparable(operand).get(), "NE");
        }
        return Optional.empty();
    }

    /**
     * Picks the value that makes the condition hold: when parse yields EQEQ the value is true, and
     * any other operator gives false. The compare value is always true.
     */
    private Optional<Value> calcBooleanValue(PsiElement resolve, String operation) {
        Operator operator = Operator.parse(operation, true, false);
        String value;
        if (operator == Operator.EQEQ) {
            value = "true";
        } else {
            value = "false";
        }
        return this.calcValue(resolve, value, "true", operator);
    }

    /**
     * Front end for keyed comparisons: equals-style calls go to calcEqualMapValue and binary
     * comparisons go to the integer decoder.
     */
    private Optional<Value> calcMapValue(PsiExpression psiExpression) {
        AtomicBoolean isExclude = new AtomicBoolean(false);
        AtomicReference<PsiExpression> atomicReference = new AtomicReference<>(psiExpression);
        if (!isValidExpression(isExclude, atomicReference)) {
            return Optional.empty();
        }

        PsiExpression fixedPsiExpression = atomicReference.get();

        if (fixedPsiExpression instanceof PsiMethodCallExpression) {
            PsiMethodCallExpression callExpression = (PsiMethodCallExpression) fixedPsiExpression;
            Optional<Value> optional = calcEqualMapValue(callExpression, isExclude.get());
            if (optional.isPresent()) {
                return optional;
            }
        } else if (fixedPsiExpression instanceof PsiBinaryExpression) {
            // The original expression, not the stripped one, is passed on, so calcIntegerValue
            // peels the ! itself and still sees the negation.
            Optional<Value> optional = this.calcIntegerValue(psiExpression);
            if (optional.isPresent()) {
                return optional;
            }
        }
        return Optional.empty();
    }

    /**
     * Peels at most one leading ! and one pair of parentheses directly under it, stores the inner
     * expression in reference and sets isExclude. A prefix operator other than !, such as -x,
     * makes the expression invalid, while any non-prefix expression is accepted unchanged. !!x is
     * reduced only to !x.
     */
    private boolean isValidExpression(AtomicBoolean isExclude, AtomicReference<PsiExpression> reference) {
        PsiExpression psiExpression = reference.get();
        if (psiExpression instanceof PsiPrefixExpression) {
            PsiPrefixExpression psiPrefixExpression = (PsiPrefixExpression) psiExpression;
            IElementType tokenType = psiPrefixExpression.getOperationSign().getTokenType();
            PsiExpression operand = psiPrefixExpression.getOperand();
            if (tokenType != JavaTokenType.EXCL) {
                return false;
            }

            if (operand instanceof PsiParenthesizedExpression) {
                PsiParenthesizedExpression parenthesizedExpression = (PsiParenthesizedExpression) operand;
                psiExpression = parenthesizedExpression.getExpression();
            } else {
                psiExpression = operand;
            }

            reference.set(psiExpression);
            isExclude.set(true);
        }
        return true;
    }

    /**
     * Flattens && and || chains, including parenthesized sub-chains, into one list, treating &&
     * and || alike. Each operand's value is paired with its enclosing chain expression rather than
     * with the operand: a > 1 && (b == null || c) pairs a > 1 with the outer chain and the other
     * two with the inner one. If no operand yields a value, or the condition is not a chain, the
     * whole expression is decoded once.
     */
    private List<Pair<PsiExpression, Value>> getExpressionValuePairs(PsiExpression psiExpression) {
        if (psiExpression instanceof PsiParenthesizedExpression) {
            return getExpressionValuePairs(((PsiParenthesizedExpression) psiExpression).getExpression());
        }
        List<Pair<PsiExpression, Value>> psiExpressions = new ArrayList<>();

        // A two-operand a && b is a PsiBinaryExpression, which in IntelliJ's PSI extends
        // PsiPolyadicExpression, so it takes this path too.
        if (isAndOrExpression(psiExpression) && psiExpression instanceof PsiPolyadicExpression) {
            PsiPolyadicExpression polyadicExpression = (PsiPolyadicExpression) psiExpression;

            PsiExpression[] operands = polyadicExpression.getOperands();
            Stream.of(operands).forEach(operand -> {
                if (isAndOrExpression(operand)) {
                    psiExpressions.addAll(getExpressionValuePairs(operand));
                } else {
                    getValue(operand).ifPresent(value -> psiExpressions.add(Pair.of(psiExpression, value)));
                }
            });
        }

        if (psiExpressions.isEmpty()) {
            getValue(psiExpression).map(value -> psiExpressions.add(Pair.of(psiExpression, value)));
        }

        return psiExpressions;
    }

    /**
     * Looks through any number of parentheses; returns true only for a chain whose operator is &&
     * or ||.
     */
    private boolean isAndOrExpression(PsiExpression psiExpression) {
        if (psiExpression instanceof PsiParenthesizedExpression) {
            return isAndOrExpression(((PsiParenthesizedExpression) psiExpression).getExpression());
        }
        if (psiExpression instanceof PsiPolyadicExpression) {
            PsiPolyadicExpression polyadicExpression = (PsiPolyadicExpression) psiExpression;
            IElementType tokenType = polyadicExpression.getOperationTokenType();
            return tokenType == JavaTokenType.OROR || tokenType == JavaTokenType.ANDAND;
        }

        return false;
    }
}
