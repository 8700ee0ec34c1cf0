/*
 * Repairs or removes the references in the generated test class that do not resolve or cannot
 * compile. Each pass does three things in order: it rewrites or marks bad new expressions, checks
 * every valid reference expression, and marks ReflectionTestUtils.setField calls that name a field
 * the source class lacks. Marked elements gather in one insertion-ordered set and are deleted
 * together at the end of the pass. Passes repeat until one marks nothing. Rewrites build their
 * text with the inherited factory, mostly as mock(X.class, Answers.RETURNS_DEEP_STUBS) or as a new
 * call with default arguments.
 */
package com.huawei.utcore.java.postprocess;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.common.utils.CommonPsiUtil;
import com.huawei.utcore.java.utils.ConvertUtil;
import com.huawei.utcore.java.utils.PsiClassUtil;
import com.huawei.utcore.java.utils.PsiTypeUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiEnumConstant;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiExpressionList;
import com.intellij.psi.PsiJavaCodeReferenceElement;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiMethodReferenceExpression;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.PsiModifierListOwner;
import com.intellij.psi.PsiNewExpression;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiParameterList;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.PsiStatement;
import com.intellij.psi.PsiType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.TypeConversionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * 无效引用后处理器
 */
public class ReferenceProcessor extends PostProcessor {
    public ReferenceProcessor(PsiClass srcClass, PsiMethod sourceMethod, PsiClass llmTestClass, PsiClass saTestClass,
                              TestFrameworkEnum testFrameworkEnum, MockFrameworkEnum mockFrameworkEnum) {
        super(srcClass, sourceMethod, llmTestClass, saTestClass, testFrameworkEnum, mockFrameworkEnum);
    }

    @Override
    public void postProcess() {
        fixInvalidReference();
    }

    /**
     * New expressions are handled first, so a reference inside an expression that was already
     * replaced is never checked. The isValid filters in the later scans skip elements detached by
     * those replacements. The recursion stops only when a whole pass marks nothing, and the set
     * keeps an element marked twice in one pass to a single entry.
     */
    private void fixInvalidReference() {
        Set<PsiElement> delElements = new LinkedHashSet<>();
        // 修复无效的新建表达式
        fixNewExpression(delElements);
        // 根据引用是否可以正确解析，删除无效的表达式
        removeInvalidExpression(delElements);
        // 删除设置源类中不存在属性的 ReflectionTestUtils.setField 调用
        removeAndFixInvalidCallExpr(delElements);

        if (!delElements.isEmpty()) {
            delElements.forEach(this::delete);
            // 删除元素后，原本合法的元素可能变得不合法，需要重新处理引用
            fixInvalidReference();
        }
    }

    /**
     * Visits every reference expression in the test class, including qualifiers nested inside
     * other references.
     */
    private void removeInvalidExpression(Set<PsiElement> delElements) {
        PsiTreeUtil.findChildrenOfType(testClass, PsiReferenceExpression.class).stream().filter(PsiElement::isValid)
            .forEach(referenceExpression -> removeReferenceExpression(referenceExpression, delElements));
    }

    /**
     * Unresolved references are repaired or marked according to their qualifier. Resolved ones are
     * marked when they name a private member declared outside the test file, or a non-static
     * member reached through a class name, such as Foo.bar where bar is an instance field.
     * Resolved elements that carry no modifier list are not checked at all.
     */
    private void removeReferenceExpression(PsiReferenceExpression referenceExpression, Set<PsiElement> delElements) {
        PsiElement resolve = referenceExpression.resolve();
        PsiElement qualifier = referenceExpression.getQualifier();

        // 1. 如果引用无法解析，尝试根据限定符修复，如果仍然无法解析，删除
        if (resolve == null) {
            // 删除无效的方法引用
            if (referenceExpression instanceof PsiMethodReferenceExpression) {
                // This branch does not return, so the qualifier check below still runs for a
                // method reference.
                addStatement2Delete(referenceExpression, delElements);
            }
            // With no qualifier, or a qualifier that is not itself a reference, as with a bare
            // unknown name, there is nothing to repair from, so the statement is marked.
            if (qualifier == null || qualifier.getReference() == null) {
                addStatement2Delete(referenceExpression, delElements);
            } else {
                PsiElement element = qualifier.getReference().resolve();
                fixWrongRefExpr(element, referenceExpression, delElements);
            }
            return;
        } else if (!(resolve instanceof PsiModifierListOwner)){
            // 只检查带修饰符的元素
            return;
        }

        PsiModifierListOwner modifierListOwner = (PsiModifierListOwner) resolve;
        // 2. 如果引用的元素是一个私有属性，但不是当前类的属性，进行删除
        if (modifierListOwner.hasModifierProperty(PsiModifier.PRIVATE) &&
            !modifierListOwner.getContainingFile().equals(testFile)) {
            addStatement2Delete(referenceExpression, delElements);
        }

        // 3. 如果限定符是一个类的引用，但引用的元素不是static的，进行删除
        if (qualifier instanceof PsiReferenceExpression) {
            PsiElement element = ((PsiReferenceExpression) qualifier).resolve();
            if (element instanceof PsiClass && !modifierListOwner.hasModifierProperty(PsiModifier.STATIC)) {
                addStatement2Delete(referenceExpression, delElements);
            }
        }
    }

    /**
     * An unknown member of an enum, such as Color.PURPLE when PURPLE does not exist, becomes the
     * first enum constant found in getAllFields, for example Color.RED. This is skipped when the
     * reference is the callee of a method call, because a constant cannot stand in for a method.
     * Every other case, including an enum with no constants, marks the statement.
     */
    private void fixWrongRefExpr(PsiElement element, PsiReferenceExpression refExpression,
                                 Set<PsiElement> delElements) {
        if (element instanceof PsiClass) {
            PsiClass psiClass = (PsiClass) element;
            // 枚举类进行修复
            if (psiClass.isEnum() && !(refExpression.getParent() instanceof PsiMethodCallExpression)) {
                Stream.of(psiClass.getAllFields()).filter(psiField -> psiField instanceof PsiEnumConstant).findFirst()
                    .ifPresentOrElse(field -> {
                        // 将表达式替换为第一个枚举常量，例如：XXEnum.FIRST_CELL
                        String replaceNewExp = psiClass.getName() + "." + field.getName();
                        PsiExpression psiExpression = factory.createExpressionFromText(replaceNewExp, null);
                        replace(refExpression, psiExpression);
                    }, () -> addStatement2Delete(refExpression, delElements));
                return;
            }
        }
        addStatement2Delete(refExpression, delElements);
    }

    /**
     * An unresolved constructor goes to checkDeleteByConsWhenNullResolve. A resolved non-public
     * one becomes a mock of its class, or its statement is marked when it has no containing class.
     * A public one goes to replaceByNewExpr. Array creations and classes that have only the
     * implicit constructor resolve to no method, so they always take the first branch.
     */
    private void fixNewExpression(Set<PsiElement> delElements) {
        PsiTreeUtil.findChildrenOfType(testClass, PsiNewExpression.class).stream().filter(PsiElement::isValid)
            .forEach(newExpression -> {
                // 寻找 new 表达式解析出来的构造方法；如果解析不出来，检查是否需要修复或删除
                PsiMethod resolve = newExpression.resolveMethod();
                if (resolve == null) {
                    checkDeleteByConsWhenNullResolve(newExpression, delElements);
                    return;
                }

                // 如果方法不是public，要么进行表达式的替换，要么进行删除
                if (!resolve.hasModifierProperty(PsiModifier.PUBLIC)) {
                    PsiClass containingClass = resolve.getContainingClass();
                    if (containingClass == null) {
                        // 删除无效的表达式或语句
                        CommonPsiUtil.getParentOfType(newExpression, PsiStatement.class).ifPresent(delElements::add);
                    } else {
                        replaceByExpr(containingClass, newExpression);
                    }
                    return;
                }
                replaceByNewExpr(resolve, newExpression);
            });
    }

    /**
     * When the arguments do not fit, they are rebuilt from the resolved constructor's own
     * parameters. A mockable parameter whose class is known gets a deep-stub mock, and any other
     * parameter gets ConvertUtil's default value. For example, Foo(Bar b, int n) with Bar mockable
     * gives new com.x.Foo(mock(com.x.Bar.class, Answers.RETURNS_DEEP_STUBS), d), where d is the
     * default for int.
     */
    private void replaceByNewExpr(PsiMethod resolve, PsiNewExpression newExpression) {
        PsiClass containingClass = resolve.getContainingClass();
        // 实参与构造方法参数不匹配时，用参数的默认值重建 new 表达式
        if (isNewExprNeedChangedToResolveClz(newExpression, resolve)) {
            List<String> paramList = new ArrayList<>();
            Stream.of(resolve.getParameterList().getParameters()).forEach(psiParameter -> {
                PsiType psiParameterType = psiParameter.getType();
                String defaultValue = ConvertUtil.defaultValue(psiParameterType);
                // getPsiClass yields no class for some parameter types, such as primitives, so the
                // name may be null.
                PsiClass paramClass = PsiTypeUtil.getPsiClass(psiParameterType);
                String qualifiedName = paramClass == null ? null : paramClass.getQualifiedName();
                if (PsiTypeUtil.isMockable(psiParameterType) && qualifiedName != null) {
                    defaultValue = "mock(" + qualifiedName + ".class, Answers.RETURNS_DEEP_STUBS)";
                }
                paramList.add(defaultValue);
            });
            if (containingClass != null) {
                // When the containing class is null, nothing is replaced even though the arguments
                // were judged wrong.
                replaceExpr(newExpression, ReadAction.compute(() -> containingClass.getQualifiedName()), paramList);
            }
        } else if (containingClass != null &&
            (ReadAction.compute(() -> containingClass.isInterface()) ||
                ReadAction.compute(() -> containingClass.hasModifierProperty(PsiModifier.ABSTRACT)))) {
            // 非法的 new 接口或抽象类的表达式，需要替换为对应类型的 mock
            replaceByExpr(containingClass, newExpression);
        }
    }

    /**
     * The fully qualified name lets the class literal resolve without an import, for example
     * mock(com.x.Foo.class, Answers.RETURNS_DEEP_STUBS).
     */
    private void replaceByExpr(PsiClass containingClass, PsiNewExpression newExpression) {
        String repExpr = "mock(" + containingClass.getQualifiedName() + ".class, Answers.RETURNS_DEEP_STUBS)";
        // 将 new 表达式替换为 mock 表达式
        PsiExpression psiExpression = factory.createExpressionFromText(repExpr, null);
        replace(newExpression, psiExpression);
    }

    /**
     * True whenever the expression's type is an array, whether or not it has dimensions or an
     * initializer.
     */
    private boolean isNewExpressionArrayType(PsiNewExpression newExpression) {
        return PsiTypeUtil.isArray(newExpression.getType());
    }

    /**
     * Handles new expressions whose constructor did not resolve. A non-static inner class becomes
     * a mock. Any other class goes through fixMockExpr, which may rewrite the expression and
     * reports whether the class declares no constructors. The statement is marked for an
     * array-typed expression that is not an array creation, when nothing resolves to a class, or
     * when a class without constructors is given arguments.
     */
    private void checkDeleteByConsWhenNullResolve(PsiNewExpression newExpression, Set<PsiElement> delElements) {
        boolean hasNonCons = false;
        boolean isContainsClz = false;
        if (newExpression.getClassReference() != null) {
            PsiElement element = newExpression.getClassReference().resolve();
            if (element instanceof PsiClass) {
                // 非静态内部类不能直接 new，替换为 mock(Outer.Inner.class, ...)
                isContainsClz = true;
                PsiClass psiClass = (PsiClass) element;
                PsiClass containingClass = psiClass.getContainingClass();
                // Only the simple names are joined here, giving Outer.Inner rather than the
                // package-qualified form used elsewhere.
                if (containingClass != null && !containingClass.equals(psiClass) &&
                    !psiClass.hasModifierProperty(PsiModifier.STATIC)) {
                    String repExpr = "mock(" + containingClass.getName() + "." + psiClass.getName() +
                        ".class, Answers.RETURNS_DEEP_STUBS)";
                    PsiExpression psiExpression = factory.createExpressionFromText(repExpr, null);
                    replace(newExpression, psiExpression);
                    return;
                }
            }
            // 返回类是否没有显式构造函数，决定带参数的 new 表达式是否需要删除
            hasNonCons = fixMockExpr(element, newExpression);
        } else {
            // With no direct class reference, as in an anonymous class whose base class reference
            // sits inside its body, the expression counts as resolvable when any code reference
            // within it resolves.
            isContainsClz = PsiTreeUtil.findChildrenOfType(newExpression, PsiJavaCodeReferenceElement.class).stream()
                .anyMatch(javaCodeReference -> javaCodeReference.resolve() != null);
        }

        // Computed after fixMockExpr has already attempted a rewrite; hasNonCons is true only for
        // a class that declares no constructors.
        boolean isWrongWithCons = hasNonCons && newExpression.getArgumentList() != null &&
            newExpression.getArgumentList().getExpressionCount() != 0;
        boolean isWrongArray = isNewExpressionArrayType(newExpression) && !newExpression.isArrayCreation();
        // 1.错误的数组类型 2.或无法解析类型 3.或没有构造函数却带参数，都要去掉对应的statement
        if (isWrongArray || !isContainsClz || isWrongWithCons) {
            // When no enclosing statement is found, nothing is marked.
            CommonPsiUtil.getParentOfType(newExpression, PsiStatement.class).ifPresent(delElements::add);
        }
    }

    /**
     * Rewrites a new expression of a resolved class and reports whether that class declares no
     * constructors. A class that PsiClassUtil deems not newable becomes a deep-stub mock. An array
     * type without array creation becomes new X[0]. A class with no constructors that is given
     * arguments becomes new X(). Otherwise the call is rebuilt from the first declared
     * constructor. Both the array branch and the not-newable branch return false.
     */
    private boolean fixMockExpr(PsiElement element, PsiNewExpression newExpression) {
        if (!(element instanceof PsiClass)) {
            return false;
        }
        PsiClass psiClass = (PsiClass) element;
        // 类型是不可new的，但不是数组类型，将new * (...), 替换为mock(*.class,Answers.RETURNS_DEEP_STUBS)
        if (!PsiClassUtil.isNewable(psiClass) && !isNewExpressionArrayType(newExpression)) {
            String replaceNewExp = "mock(" + psiClass.getQualifiedName() + ".class, Answers.RETURNS_DEEP_STUBS)";
            PsiExpression psiExpression = factory.createExpressionFromText(replaceNewExp, null);
            replace(newExpression, psiExpression);
        } else if (isNewExpressionArrayType(newExpression)) {
            // 数组类型不能构造不带[]的数组
            if (!newExpression.isArrayCreation()) {
                // Gives an empty array of the element class; the instanceof check drops text that
                // did not parse as a new expression.
                String replaceNewExp = "new " + psiClass.getQualifiedName() + "[0]";
                PsiExpression psiExpression = factory.createExpressionFromText(replaceNewExp, null);
                if (psiExpression instanceof PsiNewExpression) {
                    replace(newExpression, psiExpression);
                }
            }
            return false;
        } else {
            boolean hasNonCons = psiClass.getConstructors().length == 0;
            // 类没有显式构造函数却带参数时，替换为无参构造；否则按第一个构造函数的参数重建
            if (hasNonCons && newExpression.getArgumentList() != null &&
                newExpression.getArgumentList().getExpressionCount() != 0) {
                String replaceNewExp = "new " + psiClass.getQualifiedName() + "()";
                PsiExpression psiExpression = factory.createExpressionFromText(replaceNewExp, null);
                if (psiExpression instanceof PsiNewExpression) {
                    replace(newExpression, psiExpression);
                }
            } else if (!hasNonCons) {
                // Reached when constructors exist but none matched the arguments. For example, new
                // Foo("a") with only Foo(int) becomes new com.x.Foo(d), where d is the int
                // default. Mocks here have no deep stubs, and requireNonNull throws if a mockable
                // type has no class.
                List<String> paramList = Arrays.stream(psiClass.getConstructors()[0].getParameterList().getParameters())
                    .map(psiParameter -> {
                        PsiType psiParameterType = psiParameter.getType();
                        if (PsiTypeUtil.isMockable(psiParameterType)) {
                            return "mock("
                                + Objects.requireNonNull(PsiTypeUtil.getPsiClass(psiParameterType)).getQualifiedName()
                                + ".class)";
                        }
                        return ConvertUtil.defaultValue(psiParameterType);
                    }).collect(Collectors.toList());
                replaceExpr(newExpression, psiClass.getQualifiedName(), paramList);
            }
            // The caller relies on this value to mark the statement of a constructor-less class
            // that was given arguments.
            return hasNonCons;
        }
        return false;
    }

    // 用给定的类名和参数列表重建 new 表达式
    private void replaceExpr(PsiNewExpression newExpression, String className, List<String> paramList) {
        // For example, className com.x.Foo with params [null, 0] gives new com.x.Foo(null, 0);
        // text that does not parse as a new expression is not applied.
        String replaceNewExp = "new " + className + "(" + String.join(", ", paramList) + ")";
        PsiExpression psiExpression = factory.createExpressionFromText(replaceNewExp, null);
        if (psiExpression instanceof PsiNewExpression) {
            replace(newExpression, psiExpression);
        }
    }

    /**
     * Returns true on an arity mismatch, when exactly one of the type lists is empty, or at the
     * first argument that is not assignable to its parameter. Returns false with no arguments,
     * when every parameter is generic, or for a missing argument list or a non-creating array
     * expression. For example, Foo(String, int) called with (1, 2) fails at the first pair.
     */
    private boolean isNewExprNeedChangedToResolveClz(PsiNewExpression newExpression, PsiMethod resolve) {
        PsiExpressionList argumentList = newExpression.getArgumentList();
        // 没有参数列表或错误的数组表达式不在此处理
        if (argumentList == null || (isNewExpressionArrayType(newExpression) && !newExpression.isArrayCreation())) {
            return false;
        }
        PsiParameterList parameterList = resolve.getParameterList();
        if (argumentList.getExpressionCount() != parameterList.getParametersCount()) {
            return true;
        }
        // 如果参数都不为空，而且对应形参和实参兼容的话，就认为合法，但这种校验并不能拦截所有的无效new表达式
        if (argumentList.getExpressionCount() == 0) {
            return false;
        }
        // An argument with no known type gives a null entry, which isCompilable rejects.
        List<PsiType> expressionTypes = Arrays.asList(argumentList.getExpressionTypes());
        List<PsiType> paramTypes = Arrays.stream(parameterList.getParameters()).filter(Objects::nonNull)
            .map(PsiParameter::getType).collect(Collectors.toList());
        if (expressionTypes.isEmpty() && paramTypes.isEmpty()) {
            return false;
        }
        if (expressionTypes.isEmpty() || paramTypes.isEmpty()) {
            return true;
        }
        // 参数类型和实参类型不可编译的话，替换为真实的参数的类型
        if (paramTypes.stream().allMatch(PsiTypeUtil::isGenericsType)) {
            return false;
        }
        // The counts were checked as equal above, so indexing paramTypes by argument position
        // stays in range.
        for (int i = 0; i < expressionTypes.size(); i++) {
            PsiType argType = expressionTypes.get(i);
            PsiType paramType = paramTypes.get(i);
            if (!isCompilable(argType, paramType)) {
                return true;
            }
        }
        return false;
    }

    private boolean isCompilable(PsiType argType, PsiType paramType) {
        // Class types whose class does not resolve never match. Otherwise the argument must be
        // assignable to the erased parameter type, so a null literal, boxing, unboxing, widening,
        // subclasses and type-variable parameters match as the compiler accepts them.
        if (argType instanceof PsiClassType && paramType instanceof PsiClassType) {
            PsiClass argClass = ((PsiClassType) argType).resolve();
            PsiClass paramClass = ((PsiClassType) paramType).resolve();
            if (argClass == null || paramClass == null) {
                return false;
            }
        }
        // For example, an int argument against an Integer parameter passes, as does a String
        // against Object, but a String against int does not.
        return argType != null && TypeConversionUtil.erasure(paramType).isAssignableFrom(argType);
    }

    private void removeAndFixInvalidCallExpr(Set<PsiElement> delElements) {
        PsiTreeUtil.findChildrenOfType(testClass, PsiMethodCallExpression.class).stream().filter(PsiElement::isValid)
            .forEach(callExpression -> removeInvalidReflection(callExpression, delElements));
    }

    /**
     * Marks a three-argument ReflectionTestUtils.setField call whose middle argument is a literal
     * naming no field of the source class, such as setField(target, "cache", value) when srcClass
     * has no cache field. getFields lists only fields declared on the source class itself. The
     * call expression is marked, not its statement, and other overloads or non-literal names are
     * left alone.
     */
    private void removeInvalidReflection(PsiMethodCallExpression callExpression, Set<PsiElement> delElements) {
        PsiMethod resolved = callExpression.resolveMethod();
        // 无法解析的方法调用不处理
        if (resolved == null || resolved.getContainingClass() == null) {
            return;
        }
        // 如果存在ReflectionTestUtils.setField()方法，且第二个参数，即属性名不在源类中，则删除这个方法
        if ("setField".equals(resolved.getName()) &&
            ("org.springframework.test.util.ReflectionTestUtils").equals(
                resolved.getContainingClass().getQualifiedName())) {
            PsiExpression[] expressions = callExpression.getArgumentList().getExpressions();
            if (expressions.length == 3 && expressions[1] instanceof PsiLiteralExpression &&
                ((PsiLiteralExpression) expressions[1]).getValue() != null) {
                String epxText = ((PsiLiteralExpression) expressions[1]).getValue().toString();
                if (Arrays.stream(srcClass.getFields()).noneMatch(field -> epxText.equals(field.getName()))) {
                    delElements.add(callExpression);
                }
            }
        }
    }
}
