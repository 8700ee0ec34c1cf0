/*
 * Static helpers over IntelliJ PSI methods that find methods by class and name, by file line or by
 * parameter types, classify them (test, setup, teardown, getter, setter, builder, equals,
 * hashCode, Map get, mockable) and select the methods counted as valid for analysis. They also
 * score a test method's assertions: calculateAssertionValidity combines containsAssertion,
 * isFalseAssertion and isExit, each of which scans only the top-level statements of the method
 * body. Getter and setter detection depends on each other: isGetter asks findSetterByGetter, which
 * accepts only candidates that pass isSetter, and isSetter in turn needs findGetterBySetter to
 * find a match. No state is kept between calls, and many PSI reads are wrapped in
 * ReadAction.compute so they run under a read lock.
 */
package com.huawei.utcore.java.utils;

import com.huawei.utcore.common.utils.CommonPsiUtil;
import com.huawei.utcore.common.utils.CommonUtil;
import com.huawei.utcore.common.utils.FileUtils;
import com.huawei.utcore.common.utils.LogUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiAnnotationParameterList;
import com.intellij.psi.PsiAssertStatement;
import com.intellij.psi.PsiBlockStatement;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassInitializer;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiDeclarationStatement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiExpressionStatement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiIdentifier;
import com.intellij.psi.PsiIfStatement;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiLocalVariable;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.PsiModifierList;
import com.intellij.psi.PsiNameValuePair;
import com.intellij.psi.PsiNewExpression;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiRecursiveElementVisitor;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.PsiReturnStatement;
import com.intellij.psi.PsiStatement;
import com.intellij.psi.PsiType;
import com.intellij.psi.impl.light.LightMethodBuilder;
import com.intellij.psi.impl.source.PsiMethodImpl;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * PSI method utils 方法元素工具类
 */
public class PsiMethodUtil {
    /**
     * 根据类名和方法名查找PsiMethod
     *
     * @param qualifiedClassName qualifiedClassName
     * @param methodName methodName
     * @param project project
     * @return Optional PsiMethod
     */
    public static Optional<PsiMethod> findMethod(String qualifiedClassName, String methodName, Project project) {
        // Overloads are not told apart: findAny returns one method with the given name, and the
        // result is empty when the class is not found or has no such method.
        return PsiClassUtil.findPsiClass(project, qualifiedClassName).flatMap(psiClass -> Stream
                .of(ReadAction.compute(psiClass::getMethods))
                .filter(psiMethod -> methodName.equals(psiMethod.getName()))
                .findAny());
    }

    /**
     * 方法内使用到的字段
     *
     * @param psiMethod psi方法
     * @param psiFields psi字段列表
     * @return psi字段列表
     */
    public static List<PsiField> usedFields(PsiMethod psiMethod, List<PsiField> psiFields) {
        // A set, so a field read many times in the method is recorded once.
        Set<PsiField> elements = new HashSet<>();
        psiMethod.accept(new PsiRecursiveElementVisitor() {
            @Override
            public void visitElement(@NotNull PsiElement element) {
                // Only identifiers whose parent is a reference expression are followed, such as
                // count in this.count++, because resolving that parent gives the element the name
                // points to.
                if (element instanceof PsiIdentifier && element.getParent() instanceof PsiReferenceExpression) {
                    addFields((PsiReferenceExpression) element.getParent());
                }
                // The super call keeps the walk going into children; without it the visitor would
                // stop at the method element itself.
                super.visitElement(element);
            }

            private void addFields(PsiReferenceExpression parent) {
                PsiElement resolve = parent.resolve();
                // Unresolved references give null, and locals or parameters resolve to non-field
                // elements, so both fall out here; only fields in the caller's list are recorded.
                if (psiFields.contains(resolve) && resolve instanceof PsiField) {
                    elements.add((PsiField) resolve);
                }
            }
        });
        // retainAll changes the caller's list in place and the same list object is returned,
        // keeping its original order; for fields [a, b, c] where the method reads only b, the list
        // becomes [b].
        psiFields.retainAll(elements);
        return psiFields;
    }

    /**
     * 表达式被方法调用调用
     *
     * @param psiMethod psi方法
     * @return {@link List }<{@link PsiMethodCallExpression }>
     */
    public static List<PsiMethodCallExpression> visitMethodCallExpression(PsiMethod psiMethod) {
        // Kept in visit order; the duplicate checks below compare each call only against calls
        // already kept, so which of two equivalent calls survives depends on the order
        // findChildrenOfType yields them.
        List<PsiMethodCallExpression> expressions = new ArrayList<>();
        PsiTreeUtil.findChildrenOfType(psiMethod, PsiMethodCallExpression.class).forEach(methodCallExpression -> {
            List<Object> elements = PsiExpressionUtil.extractElements(methodCallExpression);
            // A call passes only when every PsiElement in its extracted chain except the last
            // entry is a PsiMethod; entries that are not PsiElements are ignored, and when only
            // the last entry remains the empty allMatch passes.
            boolean isAllMethod = elements.stream()
                    .filter(obj -> !CommonUtil.isLast(obj, elements))
                    .filter(obj -> obj instanceof PsiElement)
                    .allMatch(o -> o instanceof PsiMethod);
            if (!isAllMethod) {
                return;
            }

            // 给出的表达式存在相同
            boolean hasSameExpression = expressions.stream()
                    .anyMatch(expression -> CollectionUtils.isEqualCollection(
                            PsiExpressionUtil.extractElements(expression), elements));
            // 给出的表达式存在描述包含关系且有相同的caller
            boolean hasSubExpression = expressions.stream().anyMatch(expression -> {
                // Callers are taken from PsiExpressionUtil.getCaller for both the new call and
                // each kept call; if either has none, that pair never counts as a sub-expression.
                Optional<PsiElement> methodCallExpCaller = PsiExpressionUtil.getCaller(methodCallExpression);
                Optional<PsiElement> expCaller = PsiExpressionUtil.getCaller(expression);
                if (methodCallExpCaller.isPresent()
                        && expCaller.isPresent()
                        && CommonPsiUtil.isParent(methodCallExpression, expression)) {
                    // The pair counts as related only when CommonPsiUtil.isParent holds between
                    // the two calls and both share an equal caller element.
                    return expCaller.get().equals(methodCallExpCaller.get());
                }
                return false;
            });
            // A call is added only when it matches no kept call as a same-element collection
            // (isEqualCollection ignores order but counts repeats) and is not related to any kept
            // call.
            if (!hasSameExpression && !hasSubExpression) {
                expressions.add(methodCallExpression);
            }
        });
        return expressions;
    }

    /**
     * 表达式被new表达式调用
     *
     * @param psiMethod psi方法
     * @return {@link List }<{@link PsiMethodCallExpression }>
     */
    public static List<PsiMethodCallExpression> visitNewExpression(PsiMethod psiMethod) {
        // A HashSet merges calls that several constructors share; the returned list does not keep
        // the order in which they were found.
        Set<PsiMethodCallExpression> expressions = new HashSet<>();
        PsiTreeUtil.findChildrenOfType(psiMethod, PsiNewExpression.class).forEach(psiNewExpression -> {
            // The constructor invoked by each new expression is resolved, and calls inside that
            // constructor's body are collected, not the calls written in psiMethod itself.
            PsiMethod resolveMethod = psiNewExpression.resolveMethod();
            List<PsiMethodCallExpression> psiMethodCallExpressions = visitMethodCallExpression(resolveMethod);
            expressions.addAll(psiMethodCallExpressions);
        });
        return new ArrayList<>(expressions);
    }

    /**
     * 非法方法
     *
     * @param psiMethod psi方法
     * @return boolean
     */
    public static boolean isInvalid(PsiMethod psiMethod) {
        // 抽象方法
        if (ReadAction.compute(() -> psiMethod.hasModifierProperty(PsiModifier.ABSTRACT))) {
            // Checks run in this order and the first one that matches reports the method as
            // invalid.
            return true;
        }
        // 非源码方法且非轻量方法
        if (!(psiMethod instanceof LightMethodBuilder) && !(psiMethod instanceof PsiMethodImpl)) {
            // Only source-backed PsiMethodImpl or LightMethodBuilder instances pass this check;
            // any other PsiMethod implementation is rejected.
            return true;
        }
        // 构造方法
        if (ReadAction.compute(psiMethod::isConstructor)) {
            return true;
        }
        // 测试方法
        if (PsiMethodUtil.isTest(psiMethod)) {
            // Test methods are excluded by the same isTest check used elsewhere in this class.
            return true;
        }
        // 无方法体
        if (ReadAction.compute(psiMethod::getBody) == null || ReadAction.compute(psiMethod::getText) == null) {
            // A method with no body, such as a native one, is rejected here even if it is not
            // abstract.
            return true;
        }

        // 接口默认方法
        if (ReadAction.compute(() -> psiMethod.hasModifierProperty(PsiModifier.DEFAULT))) {
            return true;
        }

        // The access check runs last, only for methods that passed every check above.
        return !hasValidAccessModifier(psiMethod);
    }

    /**
     * Interface methods pass regardless of modifiers; elsewhere a method needs an explicit public,
     * protected or private, so package-private methods make isInvalid return true.
     */
    private static boolean hasValidAccessModifier(PsiMethod psiMethod) {
        PsiClass psiClass = ReadAction.compute(psiMethod::getContainingClass);
        if (psiClass != null && ReadAction.compute(psiClass::isInterface)) {
            return true;
        }

        // 访问修饰符 public protected private
        return psiMethod.hasModifierProperty(PsiModifier.PUBLIC)
                || psiMethod.hasModifierProperty(PsiModifier.PROTECTED)
                || psiMethod.hasModifierProperty(PsiModifier.PRIVATE);
    }

    /**
     * Exact negation of isInvalid, so both share the same ordered checks.
     */
    public static boolean isValid(PsiMethod psiMethod) {
        return !isInvalid(psiMethod);
    }

    /**
     * 获取方法参数列表
     *
     * @param psiMethod psi方法
     * @return {@link List }<{@link PsiParameter }> 参数列表
     */
    public static List<PsiParameter> getParameters(PsiMethod psiMethod) {
        // A fresh ArrayList, so callers may add or remove entries without touching the PSI
        // parameter list.
        return new ArrayList<>(Arrays.asList(psiMethod.getParameterList().getParameters()));
    }

    /**
     * 判断是否是main方法
     *
     * @param psiMethod psi方法
     * @return boolean
     */
    public static boolean isMain(PsiMethod psiMethod) {
        // Delegates to the platform's own PsiMethodUtil, written fully qualified because this
        // class has the same simple name.
        return com.intellij.psi.util.PsiMethodUtil.isMainMethod(psiMethod);
    }

    /**
     * 根据getter 方法获取setter方法
     *
     * @param psiMethod getter方法
     * @return getter 获取setter方法
     */
    public static Optional<PsiMethod> findSetterByGetter(PsiMethod psiMethod) {
        // A null method, or a name with neither a get nor an is prefix, yields empty.
        if (psiMethod == null) {
            return Optional.empty();
        }
        String name = psiMethod.getName();
        // The get prefix is tested first, so a name such as getIssue takes the get branch even
        // though it also contains is.
        if (name.startsWith("get")) {
            return getSetterByGetter(psiMethod, "get", name);
        }
        if (name.startsWith("is")) {
            return getSetterByGetter(psiMethod, "is", name);
        }
        return Optional.empty();
    }

    /**
     * nodeType is the prefix that was matched by the caller, either get or is.
     */
    private static Optional<PsiMethod> getSetterByGetter(PsiMethod psiMethod, String nodeType, String name) {
        PsiClass psiClass = psiMethod.getContainingClass();
        if (psiClass == null) {
            return Optional.empty();
        }
        // The first occurrence of the prefix is the prefix itself, so getName becomes setName and
        // isActive becomes setActive.
        String setterName = name.replaceFirst(nodeType, "set");
        // getAllMethods includes inherited methods, so a setter declared in a superclass is found;
        // the candidate must also pass isSetter, not just match the name.
        PsiMethod[] methods = ReadAction.compute(psiClass::getAllMethods);
        for (PsiMethod method : methods) {
            if (PsiMethodUtil.isSetter(method) && method.getName().equals(setterName)) {
                return Optional.of(method);
            }
        }
        // Fallback when no setter exists: a method of the builder class named like the property
        // ignoring case and taking one parameter, so getName matches a builder method
        // name(String).
        Optional<PsiClass> builderOpt = PsiClassUtil.getBuilderClass(psiClass);
        if (builderOpt.isPresent()) {
            PsiClass builder = builderOpt.get();
            PsiMethod[] builderMethods = ReadAction.compute(builder::getMethods);
            for (PsiMethod builderMethod : builderMethods) {
                if (builderMethod.getName().equalsIgnoreCase(name.replaceFirst(nodeType, ""))
                        && PsiMethodUtil.getParameters(builderMethod).size() == 1) {
                    return Optional.of(builderMethod);
                }
            }
        }
        return Optional.empty();
    }

    /**
     * 根据setter 方法获取getter方法
     *
     * @param psiMethod setter方法
     * @return getter方法
     */
    public static Optional<PsiMethod> findGetterBySetter(PsiMethod psiMethod) {
        // A null method, or a name without the set prefix, yields empty.
        if (psiMethod == null) {
            return Optional.empty();
        }
        String name = psiMethod.getName();
        if (name.startsWith("set")) {
            // setName is first matched against getName; only if no such method exists is isName
            // tried.
            String getName = name.replaceFirst("set", "get");
            PsiClass psiClass = psiMethod.getContainingClass();
            if (psiClass == null) {
                return Optional.empty();
            }
            // Only methods declared in the class itself are searched here, unlike the
            // getter-to-setter search, and candidates are matched by name alone.
            PsiMethod[] methods = ReadAction.compute(psiClass::getMethods);
            for (PsiMethod method : methods) {
                if (method.getName().equals(getName)) {
                    return Optional.of(method);
                }
            }
            // The is form is tried only after every method failed the get form.
            getName = name.replaceFirst("set", "is");
            for (PsiMethod method : methods) {
                if (method.getName().equals(getName)) {
                    return Optional.of(method);
                }
            }
        }
        return Optional.empty();
    }

    /**
     * get方法
     *
     * @param psiMethod psi方法
     * @return boolean
     */
    public static boolean isGetter(PsiMethod psiMethod) {
        // A getter here has no parameters, is not a constructor, returns a non-void type and has a
        // matching setter; a read-only property with no setter is not treated as a getter.
        if (psiMethod == null) {
            return false;
        }
        if (ReadAction.compute(psiMethod::hasParameters)) {
            return false;
        }
        if (ReadAction.compute(psiMethod::isConstructor)) {
            return false;
        }

        // 是否是void返回值
        if (ReadAction.compute(psiMethod::getReturnType) == null
                || PsiTypeUtil.isVoid(ReadAction.compute(psiMethod::getReturnType))) {
            return false;
        }
        PsiClass psiClass = ReadAction.compute(psiMethod::getContainingClass);
        // The setter search also reaches builder methods, so a class with a builder counts as
        // having a setter for the property.
        return psiClass != null && findSetterByGetter(psiMethod).isPresent();
    }

    public static boolean isSetter(PsiMethod psiMethod) {
        if (psiMethod == null) {
            return false;
        }
        // A setter must take at least one parameter, unlike a getter.
        if (!ReadAction.compute(psiMethod::hasParameters)) {
            return false;
        }
        if (ReadAction.compute(psiMethod::isConstructor)) {
            return false;
        }
        // 不是void返回值,不是set方法
        if (ReadAction.compute(psiMethod::getReturnType) == null
                || !PsiTypeUtil.isVoid(ReadAction.compute(psiMethod::getReturnType))) {
            return false;
        }
        // 需存在对应的字段和getter方法
        PsiClass psiClass = ReadAction.compute(psiMethod::getContainingClass);
        // The name must match a field of the class or its superclasses ignoring case, e.g. field
        // name gives setName and field isActive, with the first is removed, gives setActive; the
        // method must also have a matching getter.
        return psiClass != null && Stream.of(ReadAction.compute(psiClass::getAllFields))
                        .anyMatch(
                                psiField -> ReadAction.compute(psiMethod::getName)
                                                .equalsIgnoreCase("set" + psiField.getName())
                                        || ReadAction.compute(psiMethod::getName)
                                                .equalsIgnoreCase("set"
                                                        + psiField
                                                                .getName()
                                                                .replaceFirst("is", "")))
                && findGetterBySetter(psiMethod).isPresent();
    }

    /**
     * MapGet方法判断
     *
     * @param psiMethod psi方法
     * @return boolean
     */
    public static boolean isMapGet(PsiMethod psiMethod) {
        if (psiMethod == null) {
            return false;
        }
        // Only methods named exactly get with parameters and a non-void return type qualify.
        if (!ReadAction.compute(psiMethod::getName).equals("get")) {
            return false;
        }
        if (!ReadAction.compute(psiMethod::hasParameters)) {
            return false;
        }
        if (ReadAction.compute(psiMethod::isConstructor)) {
            return false;
        }

        // 是否是void返回值
        if (ReadAction.compute(psiMethod::getReturnType) == null
                || PsiTypeUtil.isVoid(ReadAction.compute(psiMethod::getReturnType))) {
            return false;
        }
        PsiClass psiClass = ReadAction.compute(psiMethod::getContainingClass);

        if (psiClass == null) {
            return false;
        }

        // java.util.Map is looked up in the project; if it cannot be found the result is false,
        // and inheritance is checked deeply, so get in a class extending a Map implementation
        // qualifies.
        return PsiClassUtil.findPsiClass(psiClass.getProject(), "java.util.Map")
                .map(baseClass -> psiClass.equals(baseClass) || psiClass.isInheritor(baseClass, true))
                .orElse(false);
    }

    /**
     * 查找测试方法
     *
     * @param allMethods all method
     * @param allTestMethod 用于接收test method
     */
    public static void findTestMethod(List<PsiMethod> allMethods, List<PsiMethod> allTestMethod) {
        // Test methods are appended to the given list in their order in allMethods; existing
        // entries are not cleared.
        allMethods.stream().filter(PsiMethodUtil::isTest).forEach(allTestMethod::add);
    }

    /**
     * 判断 源类下 构造方法是否可以被访问
     *
     * <p>
     * 可以被访问条件：
     * public访问类型 或
     * protected访问类型，构造方法in源类对象，源类对象是构造方法的父类 或
     * package-private访问类型，源类与构造方法在相同包下
     *
     * @param constructor      构造器
     * @param sourceClass      源类
     * @return boolean
     */
    public static boolean isAccessible(PsiMethod constructor, PsiClass sourceClass) {
        // Without a containing class the constructor is treated as inaccessible.
        PsiClass psiClass = constructor.getContainingClass();
        if (psiClass == null) {
            return false;
        }

        if (constructor.hasModifierProperty(PsiModifier.PUBLIC)) {
            return true;
        } else if (constructor.hasModifierProperty(PsiModifier.PRIVATE)) {
            return false;
        } else if (constructor.hasModifierProperty(PsiModifier.PROTECTED)) {
            // For protected constructors the result is true when the constructor's class inherits,
            // directly or through ancestors, from sourceClass.
            return psiClass.isInheritor(sourceClass, true);
        } else {
            // package-private, 判断是否在同一个包下
            String sourceQualifiedName = sourceClass.getQualifiedName();
            if (sourceQualifiedName == null) {
                return false;
            }

            String constructorQualifiedName = psiClass.getQualifiedName();
            if (constructorQualifiedName == null) {
                return false;
            }

            // The package is derived by removing the dot and simple name from the qualified name,
            // e.g. com.app.Foo becomes com.app.
            String sourcePkg = sourceQualifiedName.replace("." + sourceClass.getName(), "");
            String constructorPkg = constructorQualifiedName.replace("." + psiClass.getName(), "");

            return sourcePkg.equals(constructorPkg);
        }
    }

    /**
     * 是否是equals方法
     *
     * @param psiMethod psi方法
     * @return boolean
     */
    public static boolean isEquals(PsiMethod psiMethod) {
        // All five checks must hold: public, boolean return, name equals, exactly one parameter,
        // and that parameter typed as Object.
        if (!psiMethod.hasModifierProperty(PsiModifier.PUBLIC)) {
            return false;
        }
        if (!PsiTypeUtil.isBoolean(psiMethod.getReturnType())) {
            return false;
        }
        if (!psiMethod.getName().equals("equals")) {
            return false;
        }
        if (!psiMethod.hasParameters()) {
            return false;
        }
        if (psiMethod.getParameterList().getParameters().length != 1) {
            return false;
        }
        PsiParameter parameter = psiMethod.getParameterList().getParameter(0);
        if (parameter == null) {
            return false;
        }
        // The parameter type's canonical text must be exactly java.lang.Object, so an overload
        // such as equals(Foo) is rejected.
        return parameter.getType().getCanonicalText().equals("java.lang.Object");
    }

    /**
     * 是否是hashCode方法
     *
     * @param psiMethod psi方法
     * @return boolean
     */
    public static boolean isHashCode(PsiMethod psiMethod) {
        if (!psiMethod.hasModifierProperty(PsiModifier.PUBLIC)) {
            return false;
        }

        if (!PsiTypeUtil.isInteger(psiMethod.getReturnType())) {
            return false;
        }
        if (!"hashCode".equals(psiMethod.getName())) {
            return false;
        }
        // hashCode must be public, pass PsiTypeUtil.isInteger for its return type and take no
        // parameters.
        return !psiMethod.hasParameters();
    }

    /**
     * 判断PsiMethod或PSIMethodCallExpression是否为可以被mock的方法
     *
     * @param method PsiMethod或PsiMethodCallExpression
     * @return 是否是可以被mock的方法
     */
    public static boolean isMockableMethod(PsiElement method) {
        // PsiMethods and call expressions share one rule: not equals, not hashCode and not
        // private.
        if (method instanceof PsiMethod) {
            PsiMethod psiMethod = (PsiMethod) method;
            return !isEquals(psiMethod) && !isHashCode(psiMethod) && !psiMethod.hasModifierProperty(PsiModifier.PRIVATE);
        } else if (method instanceof PsiMethodCallExpression) {
            // A call that cannot be resolved to a method is reported as not mockable.
            PsiMethod psiMethod = ((PsiMethodCallExpression) method).resolveMethod();
            if (psiMethod == null) {
                return false;
            }
            return !isEquals(psiMethod) && !isHashCode(psiMethod) && !psiMethod.hasModifierProperty(PsiModifier.PRIVATE);
        }
        return false;
    }

    public static boolean isMappingMethod(PsiMethod psiMethod) {
        // True when any of the five Spring web mapping annotations is present, checked by fully
        // qualified name.
        return psiMethod.hasAnnotation("org.springframework.web.bind.annotation.GetMapping")
                || psiMethod.hasAnnotation("org.springframework.web.bind.annotation.PostMapping")
                || psiMethod.hasAnnotation("org.springframework.web.bind.annotation.PutMapping")
                || psiMethod.hasAnnotation("org.springframework.web.bind.annotation.DeleteMapping")
                || psiMethod.hasAnnotation("org.springframework.web.bind.annotation.RequestMapping");
    }

    /**
     * 判断方法列表中是否存在非静态方法
     *
     * @param psiMethods psi方法列表
     * @return boolean
     */
    public static boolean hasNonStaticMethod(List<PsiMethod> psiMethods) {
        // An empty list gives false, since anyMatch finds nothing.
        return psiMethods.stream().anyMatch(psiMethod -> !psiMethod.hasModifierProperty(PsiModifier.STATIC));
    }

    /**
     * 判断是否为builder方法
     *
     * @param psiMethod psi方法
     * @return boolean
     */
    public static boolean isBuilder(PsiMethod psiMethod) {
        if (psiMethod == null) {
            return false;
        }
        // A builder factory is named builder, takes no parameters and has a non-null return type.
        if (!psiMethod.getName().equals("builder")) {
            return false;
        }
        if (psiMethod.hasParameters()) {
            return false;
        }
        PsiType returnType = psiMethod.getReturnType();
        if (returnType == null) {
            return false;
        }
        PsiClass containingClass = psiMethod.getContainingClass();
        // Simple names are compared, so class Order whose builder() returns a class named
        // OrderBuilder matches, whatever package that class is in.
        return PsiTypeUtil.getOptionalPsiClass(returnType)
                .filter(psiClass -> psiClass.getName() != null)
                .filter(psiClass -> containingClass != null && containingClass.getName() != null)
                .filter(psiClass -> psiClass.getName().equals(containingClass.getName() + "Builder"))
                .isPresent();
    }

    /**
     * 获取全部有效方法
     *
     * @param psiClass psi类
     * @return {@link List }<{@link PsiMethod }>
     */
    public static List<PsiMethod> getAllValidMethods(PsiClass psiClass) {
        List<PsiMethod> psiMethods = new ArrayList<>();
        // getAllMethods includes inherited methods, but isValidMethod drops any whose containing
        // class is not psiClass.
        Stream.of(ReadAction.compute(psiClass::getAllMethods))
                .filter(psiMethod -> isValidMethod(psiMethod, psiClass))
                .forEach(psiMethods::add);
        // Inner classes accepted by PsiUtil.isPublicStatic are searched recursively, each using
        // itself as the owning class, so deeper nesting is followed as well.
        Stream.of(psiClass.getInnerClasses())
                .filter(PsiUtil::isPublicStatic)
                .forEach(inner -> psiMethods.addAll(getAllValidMethods(inner)));
        return psiMethods;
    }

    /**
     * 获取有效方法
     *
     * @param psiClass psi类
     * @return {@link List }<{@link PsiMethod }>
     */
    public static List<PsiMethod> getValidMethods(PsiClass psiClass) {
        List<PsiMethod> psiMethods = new ArrayList<>();
        // Same as getAllValidMethods but starting from getMethods, the methods declared directly
        // in the class.
        Stream.of(ReadAction.compute(psiClass::getMethods))
                .filter(psiMethod -> isValidMethod(psiMethod, psiClass))
                .forEach(psiMethods::add);
        Stream.of(psiClass.getInnerClasses())
                .filter(PsiUtil::isPublicStatic)
                .forEach(inner -> psiMethods.addAll(getValidMethods(inner)));
        return psiMethods;
    }

    /**
     * 是否是有效方法
     *
     * @param psiMethod psi方法
     * @param psiClass psi 类
     * @return boolean
     */
    public static boolean isValidMethod(PsiMethod psiMethod, PsiClass psiClass) {
        // The general checks of isInvalid run first, then the checks tied to the given class.
        if (isInvalid(psiMethod)) {
            return false;
        }
        return isValid(psiMethod, psiClass);
    }

    private static boolean isValid(PsiMethod psiMethod, PsiClass psiClass) {
        PsiClass containingClass = psiMethod.getContainingClass();
        if (containingClass == null) {
            return false;
        }
        // Methods declared in another class, such as inherited ones, are rejected.
        if (!containingClass.equals(psiClass)) {
            return false;
        }
        // In an abstract class a method is kept when it is static or not abstract.
        if (containingClass.hasModifierProperty(PsiModifier.ABSTRACT)) {
            return psiMethod.hasModifierProperty(PsiModifier.STATIC)
                    || !psiMethod.hasModifierProperty(PsiModifier.ABSTRACT);
        }
        return true;
    }

    public static List<PsiMethod> getAllValidMethods(PsiFile psiFile) {
        List<PsiMethod> psiMethods = new ArrayList<>();
        // The list stays empty when the file is not a Java file or has no main class.
        FileUtil.getOptionalJavaFile(psiFile)
                .flatMap(PsiClassUtil::getMainClass)
                .ifPresent(psiClass -> psiMethods.addAll(PsiMethodUtil.getAllValidMethods(psiClass)));
        return psiMethods;
    }

    /**
     * 获取setup 方法
     *
     * @param psiClass psi 类
     * @return {@link Optional }<{@link PsiMethod }>
     */
    public static Optional<PsiMethod> getSetUp(PsiClass psiClass) {
        // ensureValid throws for an invalidated class instead of returning empty.
        PsiUtilCore.ensureValid(psiClass);
        // The first matching method in declaration order is returned.
        for (PsiMethod method : ReadAction.compute(psiClass::getMethods)) {
            // 检查是否有@BeforeEach或@Before注解
            if (isSetUp(method)) {
                return Optional.of(method);
            }
        }
        return Optional.empty();
    }

    /**
     * 是不是setup 方法
     *
     * @param psiMethod psi方法
     * @return boolean
     */
    public static boolean isSetUp(PsiMethod psiMethod) {
        // An exception from the annotation lookup is logged, and the method is then judged by the
        // text check below.
        try {
            // 检查是否有@BeforeEach或@Before注解
            if (psiMethod.hasAnnotation("org.junit.jupiter.api.BeforeEach")
                    || psiMethod.hasAnnotation("org.junit.Before")) {
                return true;
            }
        } catch (Exception e) {
            LogUtil.error("getSetUp error", e);
        }
        String psiMethodText = psiMethod.getText();
        // The text fallback also runs when the annotation check throws; "@Before" must end at a
        // word boundary, so "@BeforeAll" and "@BeforeClass" do not match, and text anywhere in the
        // method, such as a comment, counts.
        return psiMethodText.contains("@BeforeEach") || psiMethodText.matches("(?s).*@Before\\b.*");
    }

    /**
     * 获取TearDown方法
     *
     * @param psiClass psi类
     * @return {@link Optional }<{@link PsiMethod }>
     */
    public static Optional<PsiMethod> getTearDown(PsiClass psiClass) {
        // Unlike getSetUp, the class is not checked for validity before its methods are read.
        for (PsiMethod method : ReadAction.compute(psiClass::getMethods)) {
            // 检查是否有@AfterEach或@After注解
            if (isTearDown(method)) {
                return Optional.of(method);
            }
        }
        return Optional.empty();
    }

    /**
     * 是不是TearDown 方法
     *
     * @param psiMethod psi方法
     * @return boolean
     */
    public static boolean isTearDown(PsiMethod psiMethod) {
        // Same pattern as isSetUp: an exception is logged and the text check still decides.
        try {
            // 检查是否有@AfterEach或@After注解
            if (psiMethod.hasAnnotation("org.junit.jupiter.api.AfterEach")
                    || psiMethod.hasAnnotation("org.junit.After")) {
                return true;
            }
        } catch (Exception e) {
            LogUtil.error("getTearDown error", e);
        }
        String psiMethodText = psiMethod.getText();
        // "@After" must end at a word boundary, so "@AfterAll" and "@AfterClass" do not match this
        // text fallback.
        return psiMethodText.matches("(?s).*@After\\b.*") || psiMethodText.contains("@AfterEach");
    }

    /**
     * 判断是否是测试方法
     *
     * @param psiMethod psi方法
     * @return boolean
     */
    public static boolean isTest(PsiMethod psiMethod) {
        try {
            // Invalid elements are rejected before their text is read.
            if (!ReadAction.compute(psiMethod::isValid)) {
                return false;
            }
            // 检查方法文本中是否有@Test或@ParameterizedTest注解
            String text = ReadAction.compute(psiMethod::getText);
            if (StringUtils.isBlank(text)) {
                return false;
            }
            // A plain substring test on the whole method text, so @TestFactory or @Test appearing
            // inside a comment or string in the body also match.
            if (text.contains("@Test") || text.contains("@ParameterizedTest")) {
                return true;
            }
            // 检查注解列表中是否有全限定名的Test或ParameterizedTest注解
            PsiModifierList modifierList = ReadAction.compute(psiMethod::getModifierList);
            if (modifierList == null) {
                return false;
            }
            // Fully qualified usages such as @org.junit.Test do not contain the substring @Test,
            // so they are caught here instead.
            for (PsiAnnotation annotation : ReadAction.compute(modifierList::getAnnotations)) {
                String annotationText = ReadAction.compute(annotation::getText);
                if (annotationText == null) {
                    continue;
                }
                if (annotationText.contains("org.junit.Test")
                        || annotationText.contains("org.junit.jupiter.api.Test")
                        || annotationText.contains("org.junit.jupiter.params.ParameterizedTest")) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Any exception during the checks is logged and the method is treated as not a test.
            LogUtil.error("isTest error", e);
            return false;
        }

        return false;
    }

    /**
     * 是否是测试方法
     *
     * @param psiMethod psi方法
     * @return boolean
     */
    public static boolean isSimpleTestMethod(PsiMethod psiMethod) {
        // Invalid methods are rejected first.
        if (!ReadAction.compute(psiMethod::isValid)) {
            return false;
        }
        String methodName = psiMethod.getName();
        // Judged by name and return type only, e.g. testLogin returning void passes while
        // annotations are ignored.
        boolean startsWithTest = methodName.startsWith("test");
        return startsWithTest && PsiTypeUtil.isVoid(ReadAction.compute(psiMethod::getReturnType));
    }

    /**
     * 判断是否为普通方法 既不是测试又不是启动
     *
     * @param psiMethod psi方法
     * @return boolean
     */
    public static boolean isOther(PsiMethod psiMethod) {
        // True only when the method is none of test, setup or teardown.
        return !isTest(psiMethod) && !isSetUp(psiMethod) && !isTearDown(psiMethod);
    }

    /**
     * 根据测试方法查找源方法
     *
     * @param testMethod 测试方法
     * @return 源方法
     */
    public static Optional<PsiMethod> findSourceMethod(PsiMethod testMethod) {
        // Only test methods are searched; anything else yields empty.
        if (!isTest(testMethod)) {
            return Optional.empty();
        }
        // Calls are kept only when they stand alone as statements or initialize a local variable,
        // so arguments nested in other calls are skipped; mock setup, stubbing, matcher, assertion
        // and verify calls are removed as judged by PsiExpressionUtil.
        List<PsiMethodCallExpression> callExpressionList =
                PsiTreeUtil.findChildrenOfType(testMethod, PsiMethodCallExpression.class)
                        .stream()
                        .filter(callExpression -> callExpression.getParent() instanceof PsiExpressionStatement
                                || callExpression.getParent() instanceof PsiLocalVariable)
                        .filter(callExpression -> !PsiExpressionUtil.isMockStatic(callExpression))
                        .filter(callExpression -> !PsiExpressionUtil.isWhen(callExpression))
                        .filter(callExpression -> !PsiExpressionUtil.isAnyMethod(callExpression))
                        .filter(callExpression -> !PsiExpressionUtil.isAssertMethod(callExpression))
                        .filter(callExpression -> !PsiExpressionUtil.isVerify(callExpression))
                        .collect(Collectors.toList());
        if (callExpressionList.isEmpty()) {
            return Optional.empty();
        }
        // The last remaining call is taken as the call under test, e.g. in Result r =
        // service.handle(req); assertEquals(...), handle is chosen.
        PsiMethodCallExpression psiMethodCallExpression = callExpressionList.get(callExpressionList.size() - 1);
        PsiMethod resolveMethod = psiMethodCallExpression.resolveMethod();
        // If that last call cannot be resolved the result is empty, and earlier calls are not
        // tried.
        if (resolveMethod != null) {
            return Optional.of(resolveMethod);
        }
        return Optional.empty();
    }

    /**
     * 判断否为静态方法
     *
     * @param resolve 元素
     * @return 是否是
     */
    public static boolean isStaticMethod(PsiElement resolve) {
        // Elements that are not methods are never static methods here.
        if (!(resolve instanceof PsiMethod)) {
            return false;
        }

        return ((PsiMethod) resolve).hasModifierProperty(PsiModifier.STATIC);
    }

    /**
     * 通过方法定位查找方法
     *
     * @param project project
     * @param filePath 文件路径
     * @param lineNum 方法开始行号
     * @return {@link PsiMethod}
     */
    public static Optional<PsiMethod> findMethod(Project project, String filePath, int lineNum) {
        // Only methods declared directly in the file's main class are searched.
        PsiFile psiFile = FileUtils.getPsiFile(new File(filePath), project);
        return PsiClassUtil.getMainClass(psiFile).flatMap(psiClass -> Stream.of(
                        ReadAction.compute(psiClass::getMethods))
                .filter(psiMethod -> {
                    PsiIdentifier nameIdentifier = psiMethod.getNameIdentifier();
                    if (nameIdentifier == null) {
                        return false;
                    }
                    // The line is where the method's name identifier starts, not its annotations
                    // or modifiers, and lineNum must use the same numbering as
                    // CommonPsiUtil.getStartLineNum.
                    int startLineNum = CommonPsiUtil.getStartLineNum(nameIdentifier);
                    return lineNum == startLineNum;
                })
                .findFirst());
    }

    /**
     * 查找方法
     *
     * @param project project
     * @param qualifiedClassName qualifiedClassName
     * @param methodName methodName
     * @param parameters parameters
     * @return psiMethod
     */
    public static Optional<PsiMethod> findMethod(
            Project project, String qualifiedClassName, String methodName, List<String> parameters) {
        // Overloads are told apart by their parameter types, each in its presentable text such as
        // "List<String>".
        return PsiClassUtil.findPsiClass(project, qualifiedClassName).flatMap(psiClass -> Stream.of(
                        psiClass.getMethods())
                .filter(psiMethod -> methodName.equals(psiMethod.getName()))
                .filter(psiMethod -> parameters.equals(Stream.of(psiMethod.getParameterList().getParameters())
                        .map(parameter -> parameter.getType().getPresentableText()).collect(Collectors.toList())))
                .findFirst());
    }

    /**
     * 查找源码方法
     *
     * @param testFile 测试文件
     * @return Optional
     */
    public static Optional<PsiMethod> findSourceMethod(PsiFile testFile) {
        // Empty when no source file is found for the test file.
        return FileUtil.getSourcePsiFile(testFile).flatMap(sf -> {
            List<PsiMethod> sourceMethods = new ArrayList<>();
            // The source main class's own methods form the match set; if it has no main class the
            // set stays empty and nothing can match.
            PsiClassUtil.getMainClass(sf)
                    .map(sc -> {
                        PsiMethod[] psiMethods = ReadAction.compute(sc::getMethods);
                        return Stream.of(psiMethods).collect(Collectors.toList());
                    })
                    .ifPresent(sourceMethods::addAll);

            return PsiClassUtil.getMainClass(testFile).flatMap(testClass -> {
                // Valid test methods of the test file's main class in declaration order; only the
                // last one is examined.
                List<PsiMethod> testMethods = Stream.of(ReadAction.compute(testClass::getMethods))
                        .filter(PsiElement::isValid)
                        .filter(PsiMethodUtil::isTest)
                        .collect(Collectors.toList());

                // Empty when the test class has no test methods.
                return CommonUtil.getLast(testMethods).flatMap(lastTestMethod -> {
                    Collection<PsiMethodCallExpression> childrenOfType = ReadAction.compute(
                            () -> PsiTreeUtil.findChildrenOfType(lastTestMethod, PsiMethodCallExpression.class));
                    // Calls in the last test method are resolved, kept only if they target a
                    // method of the source class, and the last match is returned; e.g. helper()
                    // then target.run() gives run when run belongs to the source class.
                    List<PsiMethod> matchedTestMethods = childrenOfType.stream()
                            .map(call -> ReadAction.compute(() -> call.getMethodExpression()
                                    .resolve()))
                            .filter(resolve -> resolve instanceof PsiMethod)
                            .map(resolve -> (PsiMethod) resolve)
                            .filter(sourceMethods::contains)
                            .collect(Collectors.toList());

                    return CommonUtil.getLast(matchedTestMethods);
                });
            });
        });
    }

    /**
     * 检查方法是否包含断言
     *
     * @param method 断言检查方法
     * @return boolean
     */
    public static boolean containsAssertion(PsiMethod method) {
        // A null method or one with no body has no assertions.
        if (method == null) {
            return false;
        }
        LogUtil.info("Start checking whether {} contains assertions", method.getName());
        PsiCodeBlock body = method.getBody();
        if (body == null) {
            return false;
        }

        // Checks run in order: direct statements, then anonymous classes declared in the body,
        // then an expected attribute on a test annotation.
        if (containsNativeAssertOrCustomAssertionsV2(body)) {
            return true;
        }
        if (containsAssertionsInAnonymousClasses(body)) {
            return true;
        }
        // 检查是否有expected参数的@Test注解
        PsiModifierList modifierList = ReadAction.compute(method::getModifierList);
        // The modifier list is read without a null check here.
        PsiAnnotation[] annotations = ReadAction.compute(modifierList::getAnnotations);
        for (PsiAnnotation annotation : annotations) {
            String qualifiedName = ReadAction.compute(annotation::getQualifiedName);
            // An annotation qualifies when its qualified name ends with .Test or contains test or
            // Testing, such as org.junit.Test.
            if (qualifiedName != null
                    && (qualifiedName.endsWith(".Test")
                            || qualifiedName.contains("test")
                            || qualifiedName.contains("Testing"))) {
                PsiAnnotationParameterList parameterList = ReadAction.compute(annotation::getParameterList);

                PsiNameValuePair[] attributes = ReadAction.compute(parameterList::getAttributes);
                for (PsiNameValuePair attr : attributes) {
                    // An attribute named expected, e.g. @Test(expected =
                    // IllegalStateException.class), counts as an assertion, because the declared
                    // exception acts as the check.
                    if ("expected".equals(ReadAction.compute(attr::getName))) {
                        return true;
                    }
                }
            }
        }

        LogUtil.info("There are no assertions in {}", method.getName());
        return false;
    }

    /**
     * 检查匿名类中的断言
     *
     * @param body 方法体
     * @return boolean
     */
    private static boolean containsAssertionsInAnonymousClasses(PsiCodeBlock body) {
        // Only top-level declaration statements are inspected, so locals declared inside nested
        // blocks are not seen.
        return Optional.ofNullable(body)
                .map(statements -> ReadAction.compute(statements::getStatements))
                .map(statements -> Arrays.stream(statements)
                        .flatMap(stmt -> {
                            // Each declaration statement may declare several elements; each is
                            // passed on for the initializer check.
                            if (stmt instanceof PsiDeclarationStatement) {
                                PsiDeclarationStatement statement = (PsiDeclarationStatement) stmt;
                                PsiElement[] declaredElements =
                                        ReadAction.compute(statement::getDeclaredElements);
                                return Arrays.stream(declaredElements)
                                        .map(element -> ReadAction.compute(() -> element))
                                        .filter(Objects::nonNull);
                            }
                            return Stream.empty();
                        })
                        .map(declared -> declared instanceof PsiLocalVariable
                                ? ((PsiLocalVariable) declared).getInitializer()
                                : null)
                        .map(newExpr -> newExpr instanceof PsiNewExpression
                                ? ((PsiNewExpression) newExpr).getAnonymousClass()
                                : null)
                        .filter(Objects::nonNull)
                        .anyMatch(anonymousClass -> checkAnonymousClassInitializers(anonymousClass)
                                || checkAnonymousClassMethods(anonymousClass)))
                .orElse(false);
    }

    private static boolean checkAnonymousClassInitializers(PsiClass anonymousClass) {
        // Initializer blocks of the anonymous class are scanned with the same top-level statement
        // rules.
        return Arrays.stream(anonymousClass.getInitializers())
                .map(PsiClassInitializer::getBody)
                .anyMatch(PsiMethodUtil::containsNativeAssertOrCustomAssertionsV2);
    }

    private static boolean checkAnonymousClassMethods(PsiClass anonymousClass) {
        // Methods without a body are skipped before their statements are scanned.
        return Arrays.stream(anonymousClass.getMethods())
                .map(PsiMethod::getBody)
                .filter(Objects::nonNull)
                .anyMatch(PsiMethodUtil::containsNativeAssertOrCustomAssertionsV2);
    }

    /**
     * Contains native assert or custom assertions boolean.
     *
     * @param body the body
     * @return the boolean
     */
    private static boolean containsNativeAssertOrCustomAssertions(PsiCodeBlock body) {
        // Only top-level statements are scanned, and a call counts when its own name is exactly
        // expect or andExpect or starts with verify or assert; chained calls are not followed.
        for (PsiStatement statement : ReadAction.compute(body::getStatements)) {
            // 检查原生断言（assert语句）
            if (statement instanceof PsiAssertStatement) {
                return true;
            }
            // 检查自定义断言或框架断言
            if (statement instanceof PsiExpressionStatement) {
                PsiExpression expression = ((PsiExpressionStatement) statement).getExpression();
                if (expression instanceof PsiMethodCallExpression) {
                    // getReferenceName can be null, which is why the prefix tests below guard
                    // against it.
                    String methodName = ((PsiMethodCallExpression) expression).getMethodExpression().getReferenceName();
                    if ("expect".equals(methodName)
                            || "andExpect".equals(methodName)
                            || methodName != null && methodName.startsWith("verify")
                            || methodName != null && methodName.startsWith("assert")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Contains native assert or custom assertions boolean.
     *
     * @param body the body
     * @return the boolean
     */
    private static boolean containsNativeAssertOrCustomAssertionsV2(PsiCodeBlock body) {
        // Same top-level scan as the version above, but calls are judged by isAssertionMethodCall,
        // which also follows chains.
        for (PsiStatement statement : ReadAction.compute(body::getStatements)) {
            // 检查原生断言（assert语句）
            if (statement instanceof PsiAssertStatement) {
                return true;
            }

            // 检查自定义断言或框架断言
            if (statement instanceof PsiExpressionStatement) {
                PsiExpression expression = ((PsiExpressionStatement) statement).getExpression();
                if (expression instanceof PsiMethodCallExpression
                        && isAssertionMethodCall((PsiMethodCallExpression) expression)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Is assertion method call boolean.
     *
     * @param methodCall the method call
     * @return the boolean
     */
    private static boolean isAssertionMethodCall(PsiMethodCallExpression methodCall) {
        // Null names fail the checks below and fall through to the qualifier check.
        String methodName = methodCall.getMethodExpression().getReferenceName();

        // 检查常见的断言模式
        if ("expect".equals(methodName) || "andExpect".equals(methodName)) {
            return true;
        }

        // Prefix match, so assertEquals and verifyNoMoreInteractions count, as does any helper
        // whose name starts with assert or verify.
        if (methodName != null && (methodName.startsWith("verify") || methodName.startsWith("assert"))) {
            return true;
        }

        // 递归检查链式调用
        PsiExpression qualifier = methodCall.getMethodExpression().getQualifierExpression();
        // For assertThat(x).isEqualTo(y) the name isEqualTo fails, but its qualifier assertThat(x)
        // matches; the recursion goes as deep as the chain is long.
        if (qualifier instanceof PsiMethodCallExpression) {
            return isAssertionMethodCall((PsiMethodCallExpression) qualifier);
        }

        return false;
    }

    /**
     * 判断方法中的断言是否为边界检查或非关键验证，这类断言在逻辑上属于无效断言的范畴
     *
     * @param method 目标方法
     * @return 如果方法中的断言全部为无效断言返回true，否则返回false
     */
    public static boolean isFalseAssertion(PsiMethod method) {
        // A null method or one with no body is not reported as having false assertions.
        if (method == null) {
            return false;
        }

        LogUtil.info("Start checking for false assertions in {}", method.getName());
        PsiCodeBlock body = method.getBody();
        if (body == null) {
            return false;
        }

        PsiStatement[] statements = ReadAction.compute(body::getStatements);
        // An empty body has no assertions, so it is not reported as all-false.
        if (statements.length == 0) {
            return false;
        }

        // Only assertTrue, assertFalse, assertEquals and assertNotNull are counted; other
        // assertion styles leave both counters unchanged.
        int totalAssertions = 0;
        int falseAssertions = 0;
        boolean hasValidBooleanAssertion = false;

        // 首先扫描一遍，检查是否存在有效的布尔断言
        for (PsiStatement statement : statements) {
            // Only top-level expression statements that are method calls are examined.
            PsiMethodCallExpression call = extractMethodCallExpression(statement);
            if (call == null) {
                continue;
            }

            String methodName = call.getMethodExpression().getReferenceName();
            if (methodName == null) {
                continue;
            }

            // 检查assertTrue和assertFalse的情况
            if (methodName.equals("assertTrue") || methodName.equals("assertFalse")) {
                totalAssertions++;
                PsiExpression[] args = ReadAction.compute(
                        () -> call.getArgumentList().getExpressions());
                // 如果有断言函数存在非true/false的情况，那么认为存在可选的有效检查
                if (args.length > 0 && checkBooleanLiteral(args[0], methodName.equals("assertTrue"))) {
                    falseAssertions++;
                } else {
                    hasValidBooleanAssertion = true;
                }
            }
            // 检查断言函数，如果有断言函数存在，那么认为存在可选的有效检查，计数加一
            else if (methodName.equals("assertEquals")) {
                totalAssertions++;
                hasValidBooleanAssertion = true;
            }
        }

        // 第二次扫描，处理assertNotNull断言
        // 只有在不存在有效布尔断言的情况下，这些断言才被视为无效
        for (PsiStatement statement : statements) {
            PsiMethodCallExpression call = extractMethodCallExpression(statement);
            if (call == null) {
                continue;
            }
            String methodName = call.getMethodExpression().getReferenceName();
            if (methodName != null && methodName.equals("assertNotNull")) {
                totalAssertions++;
                // assertNotNull is false only when no valid boolean assertion or assertEquals
                // exists anywhere in the body.
                if (!hasValidBooleanAssertion) {
                    falseAssertions++;
                }
            }
        }

        LogUtil.info("{} totalAssertions is {}", method.getName(), totalAssertions);
        LogUtil.info("{} falseAssertions is {}", method.getName(), falseAssertions);
        LogUtil.info("falseAssertions_totalAssertions: {}, {}, {}", method.getName(), falseAssertions, totalAssertions);
        // True only when every counted assertion is false; e.g. assertTrue(true) plus
        // assertNotNull(x) gives total 2 and false 2, while adding assertEquals gives total 3 and
        // false 1, and a body with only assertThat gives total 0 and false.
        return totalAssertions > 0 && totalAssertions == falseAssertions;
    }

    /**
     * 从语句中提取方法调用表达式
     *
     * @param statement 要处理的语句
     * @return 如果语句是方法调用，返回对应的PsiMethodCallExpression，否则返回null
     */
    private static PsiMethodCallExpression extractMethodCallExpression(PsiStatement statement) {
        // Declarations such as int x = foo(); are not expression statements, so they yield null.
        if (!(statement instanceof PsiExpressionStatement)) {
            return null;
        }

        PsiExpression expression = ((PsiExpressionStatement) statement).getExpression();
        if (!(expression instanceof PsiMethodCallExpression)) {
            return null;
        }

        return (PsiMethodCallExpression) expression;
    }

    /**
     * 检查表达式是否为指定布尔值的直接字面量
     *
     * @param expression    要检查的表达式
     * @param expectedValue 期望的布尔值
     * @return 如果表达式是期望的布尔字面量返回true，否则返回false
     */
    private static boolean checkBooleanLiteral(PsiExpression expression, boolean expectedValue) {
        // Only literal expressions qualify; getValue of the literal true is Boolean.TRUE, which
        // equals Boolean.valueOf(true).
        if (expression instanceof PsiLiteralExpression) {
            Object value = ((PsiLiteralExpression) expression).getValue();
            return Boolean.valueOf(expectedValue).equals(value);
        }
        return false;
    }

    /**
     * 判断方法是否存在中途退出的情况
     *
     * @param method 目标方法
     * @return 如果方法的if分支中包含return语句返回true，否则返回false
     */
    public static boolean isExit(PsiMethod method) {
        // A null method or one with no body has no early exit.
        if (method == null) {
            return false;
        }
        LogUtil.info("Start checking whether there is a mid-process exit in {}", method.getName());
        PsiCodeBlock body = method.getBody();
        if (body == null) {
            return false;
        }
        // Only top-level statements are scanned, so an if inside a loop or try block is not
        // examined.
        PsiStatement[] statements = ReadAction.compute(body::getStatements);

        // 遍历方法中的所有语句
        for (PsiStatement statement : statements) {
            // 检查if语句
            if (statement instanceof PsiIfStatement) {
                // Both branches are checked; a return in either counts as an early exit.
                PsiIfStatement ifStatement = (PsiIfStatement) statement;
                // 检查if块中的return语句
                if (containsReturn(ifStatement.getThenBranch())) {
                    return true;
                }
                // 检查else块中的return语句
                PsiStatement elseBranch = ifStatement.getElseBranch();
                if (containsReturn(elseBranch)) {
                    return true;
                }
            }
        }
        // Reached only when no top-level if contains a return.
        LogUtil.info("There is no midway exit in {}", method.getName());
        return false;
    }

    /**
     * 检查语句是否包含return语句。
     * 递归检查语句块中的所有嵌套语句。
     *
     * @param statement 要检查的语句
     * @return 如果语句中包含return语句，则返回true；否则返回false
     */
    private static boolean containsReturn(PsiStatement statement) {
        // A missing branch, such as an absent else, contains no return.
        if (statement == null) {
            return false;
        }
        // 如果语句是return语句，直接返回
        if (statement instanceof PsiReturnStatement) {
            return true;
        }
        // 如果语句是一个代码块，检查代码块中的语句
        if (statement instanceof PsiBlockStatement) {
            PsiCodeBlock block = ((PsiBlockStatement) statement).getCodeBlock();
            return checkBlockForReturn(block);
        }
        if (statement instanceof PsiCodeBlock) {
            return checkBlockForReturn((PsiCodeBlock) statement);
        }
        // 如果语句是if语句，检查其分支
        if (statement instanceof PsiIfStatement) {
            PsiIfStatement ifStatement = (PsiIfStatement) statement;
            // 直接递归检查then和else分支
            if (containsReturn(ifStatement.getThenBranch())) {
                return true;
            }
            return containsReturn(ifStatement.getElseBranch());
        }
        // Loops, switch, try and other statement kinds are not descended, so if (x) { for (...) {
        // return; } } gives false.
        return false;
    }

    private static boolean checkBlockForReturn(PsiCodeBlock block) {
        // 遍历代码块中的每个语句，递归调用containsReturn方法
        PsiStatement[] statements = ReadAction.compute(block::getStatements);
        // The first inner statement that contains a return stops the scan.
        for (PsiStatement innerStatement : statements) {
            if (containsReturn(innerStatement)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 计算方法中断言的有效性并转换为分数
     *
     * @param method 目标方法
     * @return 断言有效性分数，0或10
     */
    public static int calculateAssertionValidity(PsiMethod method) {
        if (method == null) {
            return 0;
        }
        // Scores 10 only when an assertion exists, not all assertions are false and there is no
        // early return in a top-level if; the checks short-circuit, e.g. a body with only
        // assertTrue(true) fails isFalseAssertion and scores 0.
        if (containsAssertion(method) && !isFalseAssertion(method) && !isExit(method)) {
            return 10;
        }
        return 0;
    }
}
