/*
 * Reads Java PSI expressions to support test generation. It walks method-call chains from the
 * outer call down to their root reference and resolves each link. From that it finds the class
 * behind a static call, matches calls to a target element, cuts chains at a chosen method, and
 * sorts arguments into constants or comparable elements. Stubbing and verification calls are
 * recognised by name and argument count. The only shared state is the constant list of return
 * types that stop truncation. The other helpers (PsiMethodUtil, PsiClassUtil, PsiTypeUtil,
 * PsiUtil) supply the method, class and type tests. Most methods call resolve(), which the
 * platform allows only under read access.
 */
package com.huawei.utcore.java.utils;

import com.huawei.utcore.common.utils.LogUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.psi.JavaTokenType;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiEnumConstant;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiLocalVariable;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiPrefixExpression;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.PsiThisExpression;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiTypeCastExpression;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 表达式解析的工具类
 */
public class PsiExpressionUtil {
    /**
     * Canonical names of the eight boxed primitive wrappers plus Object and String. The
     * no-argument truncatedExpression stops a chain at the first method returning one of these
     * exact texts.
     */
    private static final List<String> UNMOCKABLE_CLASSES = Arrays.asList("java.lang.Integer",
            "java.lang.Long",
            "java.lang.Short",
            "java.lang.Byte",
            "java.lang.Double",
            "java.lang.Character",
            "java.lang.Boolean",
            "java.lang.Float",
            "java.lang.Object",
            "java.lang.String");

    /**
     * 提取method call的签名和常量，用于产生PsiExpression的唯一签名，
     * 以提取结果的两个expression调用同一个方法，都调用length()，只是方法所调用的对象不同，
     * 但是两者返回结果的统计并不需要区分调用的对象，因此可以当做一个exression
     *
     * @param psiExpression PsiExpression
     * @return 子元素的唯一标识列表，并不是一个顺序的expression列表
     */
    public static List<Object> extractElements(final PsiExpression psiExpression) {
        // Collects, in walk order from the outermost call inward, each resolved method, at most
        // one constant argument text per call, and resolved non-method references.
        final List<Object> elements = new ArrayList<>();

        // The walk follows getFirstChild. For a.b(0).c(1) it visits call c(1), reference a.b(0).c,
        // call a.b(0), reference a.b, reference a, then the identifier, where the loop ends. The
        // result is [c, "1", b, "0", a].
        PsiElement element = psiExpression;
        while (element instanceof PsiMethodCallExpression || element instanceof PsiReferenceExpression) {
            if (element instanceof PsiMethodCallExpression) {
                final PsiMethodCallExpression callExpression = (PsiMethodCallExpression) element;
                elements.add(callExpression.resolveMethod());

                final PsiExpression[] psiExpressions = callExpression.getArgumentList().getExpressions();
                // The fresh LinkedHashSet only absorbs the imports isConstant would record; they
                // are discarded here. findAny stops after one match, so only one constant argument
                // per call is kept.
                Stream.of(psiExpressions)
                        .filter(expression -> isConstant(expression, new LinkedHashSet<>()))
                        .findAny()
                        .ifPresent(expression -> elements.add(expression.getText()));
            } else if (!(element.getParent() instanceof PsiMethodCallExpression)) {
                elements.add(((PsiReferenceExpression) element).resolve());
            }

            element = element.getFirstChild();
        }

        // Unresolved methods and references come back null and are dropped. Two chains that differ
        // only in unresolved links can therefore give equal lists.
        elements.removeIf(Objects::isNull);
        return elements;
    }

    /**
     * 提取与待测方法关联的调用链, exp2将被排除
     * <pre>
     *     exp1: a.b(0).c(1);
     *     exp2: d.e(0).f(0);
     * </pre>
     *
     * @param expressions 一组表达式，有一些和待测方法相关，有一些毫无关系
     * @param element 待测方法或字段
     * @return 从一组表达式中提取所有与待测方法相关的表达式
     */
    public static List<PsiExpression> extractInvocations(final Collection<PsiMethodCallExpression> expressions,
                                                         final PsiElement element) {
        // Result in encounter order. Duplicates are detected by source text, so two textually
        // identical calls at different places are kept once.
        final List<PsiExpression> psiExpressions = new ArrayList<>();

        expressions.forEach(expression -> {
            // The first expression with a given text wins; later ones with the same text are
            // skipped without walking them.
            if (psiExpressions.stream().anyMatch(exp -> exp.getText().equals(expression.getText()))) {
                return;
            }

            // Walks down the chain through first children until a matching root is found or a leaf
            // is passed.
            PsiElement child = expression.getFirstChild();
            while (true) {
                if (child instanceof PsiReferenceExpression) {
                    final PsiReferenceExpression referenceExpression = (PsiReferenceExpression) child;
                    final PsiElement resolve = referenceExpression.resolve();
                    final List<PsiElement> elements = new ArrayList<>();
                    // A class or static-method reference puts the target itself into the list, so
                    // such links are always examined below. Any other reference matches only when
                    // it resolves to exactly the target element.
                    if (resolve instanceof PsiClass || PsiMethodUtil.isStaticMethod(resolve)) {
                        elements.add(element);
                    } else {
                        elements.add(resolve);
                    }

                    if (elements.contains(element)) {
                        // For Cls.m() the reference Cls sits under the reference Cls.m, whose
                        // parent is the call. addExpr then accepts it only if m's containing class
                        // equals the target. On a mismatch the walk continues downward.
                        if (resolve instanceof PsiClass) {
                            final PsiElement parent = child.getParent().getParent();
                            if (addExpr(element, expression, parent, psiExpressions)) {
                                return;
                            }
                        } else if (PsiMethodUtil.isStaticMethod(resolve)) {
                            // For an unqualified static call such as m(), the reference m is a
                            // direct child of the call.
                            final PsiElement parent = child.getParent();
                            if (addExpr(element, expression, parent, psiExpressions)) {
                                return;
                            }
                        } else {
                            // An instance chain rooted at the target, for example a field or local
                            // variable equal to element, is taken whole.
                            psiExpressions.add(expression);
                            return;
                        }
                    }
                }

                // After the deepest leaf, getFirstChild yields null and the expression is left
                // out.
                if (child == null) {
                    return;
                }
                child = child.getFirstChild();
            }
        });

        return psiExpressions;
    }

    private static boolean addExpr(final PsiElement element, final PsiMethodCallExpression expression,
                                   PsiElement parent, final List<PsiExpression> psiExpressions) {
        // Returns true and appends the expression only when parent is a call resolving to a method
        // whose containing class equals element. That can hold only when element is that class.
        if (parent instanceof PsiMethodCallExpression) {
            final PsiMethodCallExpression methodCallExpression = (PsiMethodCallExpression) parent;
            final PsiMethod psiMethod = methodCallExpression.resolveMethod();
            if (psiMethod != null && (element.equals(psiMethod.getContainingClass()))) {
                psiExpressions.add(expression);
                return true;
            }
        }
        return false;
    }

    /**
     * 类名和方法名，并不一定是相邻的，存在中间添加了getBuilder();
     * <pre>
     *     // invokedExpression=SimpleDateFormat.getDateInstance(0).getBuilder().create()
     * </pre>
     *
     * @param psiMethodCallExpression 调用表达式
     * @return 静态类和方法
     */
    public static Optional<Pair<PsiClass, PsiMethod>> getStaticClass(final PsiMethodCallExpression psiMethodCallExpression) {
        // The deepest visible first leaf is the start of the chain, for example the identifier in
        // Cls.m(); when the chain does not start with a class name the call may be an unqualified
        // static call such as m().
        PsiElement visibleFirst = PsiTreeUtil.getDeepestVisibleFirst(psiMethodCallExpression);
        // An empty result means the chain does not begin with a class-name reference followed by a
        // call. In that case a direct static resolution of the whole call is tried first.
        if (getStaticMethodCallExpression(psiMethodCallExpression).isEmpty()) {
            Optional<Pair<PsiClass, PsiMethod>> methodWithoutClz = getStaticMethodWithoutClz(psiMethodCallExpression);
            if (methodWithoutClz.isPresent()) {
                return methodWithoutClz;
            }
        }
        while (visibleFirst != null) {
            if (visibleFirst instanceof PsiReferenceExpression) {
                final PsiReferenceExpression referenceExpression = (PsiReferenceExpression) visibleFirst;
                final PsiElement resolved = referenceExpression.resolve();
                if (resolved instanceof PsiClass) {
                    // AtomicBoolean lets the lambda below record the result, since a lambda cannot
                    // assign a local variable.
                    AtomicBoolean isBuilder = new AtomicBoolean(false);
                    getStaticMethodCallExpression(psiMethodCallExpression)
                            .ifPresent(methodCallExpression -> isBuilder.set(PsiMethodUtil.isBuilder(methodCallExpression.resolveMethod())));
                    // When the first call on the class is judged a builder by
                    // PsiMethodUtil.isBuilder, the whole chain is reported as not static.
                    if (isBuilder.get()) {
                        return Optional.empty();
                    }
                    // The grandparent of a class reference is the first call on that class. For
                    // Cls.m().n() the pair is (containing class of m, m), never n.
                    final PsiElement element = visibleFirst.getParent().getParent();
                    if (element instanceof PsiMethodCallExpression) {
                        final PsiMethodCallExpression callExpression = (PsiMethodCallExpression) element;
                        PsiMethod resolveMethod = callExpression.resolveMethod();
                        if (resolveMethod == null) {
                            return Optional.empty();
                        }
                        return Optional.of(Pair.of(resolveMethod.getContainingClass(), resolveMethod));
                    }
                }
            }
            // Climbs parent by parent until null. A class reference whose grandparent is not a
            // call, as in Cls.FIELD.m(), is passed over and the climb goes on.
            visibleFirst = visibleFirst.getParent();

        }
        return Optional.empty();
    }

    private static Optional<Pair<PsiClass, PsiMethod>> getStaticMethodWithoutClz(final PsiMethodCallExpression callExpr) {
        // Resolves the called method itself, so any call whose resolved target
        // PsiMethodUtil.isStaticMethod accepts yields a pair, qualified or not. A static method
        // with no containing class yields empty.
        PsiElement resolveCallExpr = callExpr.getMethodExpression().resolve();
        if (!PsiMethodUtil.isStaticMethod(resolveCallExpr)) {
            return Optional.empty();
        }
        final PsiMethod psiMethod = (PsiMethod) resolveCallExpr;
        final PsiClass containingClass = psiMethod.getContainingClass();
        if (containingClass == null) {
            return Optional.empty();
        }
        return Optional.of(Pair.of(containingClass, psiMethod));
    }

    /**
     * 静态方法包含构造方法
     *
     * @param psiExpression 方法调用表达式
     * @return 是否是静态调用
     */
    public static boolean isStaticMethodCall(PsiExpression psiExpression) {
        // A call counts as static exactly when getStaticClass finds a class for it.
        if (psiExpression instanceof PsiMethodCallExpression) {
            return getStaticClass((PsiMethodCallExpression) psiExpression).isPresent();
        }
        // Casts are unwrapped recursively, so (Foo) Cls.m() and ((Foo) (Bar) Cls.m()) are judged
        // by the inner call.
        if (psiExpression instanceof PsiTypeCastExpression) {
            final PsiTypeCastExpression typeCastExpression = (PsiTypeCastExpression) psiExpression;
            final PsiExpression expression = typeCastExpression.getOperand();
            return isStaticMethodCall(expression);
        }
        return false;
    }

    /**
     * 获取静态方法调用的类
     *
     * @param psiExpressions 表达式
     * @return 类
     */
    public static Set<PsiClass> getMockStaticClasses(List<PsiExpression> psiExpressions) {
        // The HashSet keeps each class once even when several expressions call into it.
        // Expressions that are not calls are ignored.
        Set<PsiClass> staticClasses = new HashSet<>();
        psiExpressions.forEach(expression -> {
            if (expression instanceof PsiMethodCallExpression) {
                final Optional<Pair<PsiClass, PsiMethod>> staticClass = getStaticClass((PsiMethodCallExpression) expression);
                if (staticClass.isPresent()) {
                    Pair<PsiClass, PsiMethod> psiClassPsiMethodPair = staticClass.get();
                    staticClasses.add(psiClassPsiMethodPair.getLeft());
                }
            }
        });
        return staticClasses;
    }

    /**
     * 判断两个调用是否是一个方法，常用在多个判断条件的集合中判断是否是重复
     * 判断condition是否是重复的条件
     *
     * @param psiExpression1 PsiExpression
     * @param psiExpression2 PsiExpression
     * @return 是否相同
     */
    public static boolean isSameMethodCall(PsiExpression psiExpression1, PsiExpression psiExpression2) {
        // A null on either side counts as different, even when both are null.
        if (psiExpression1 == null || psiExpression2 == null) {
            return false;
        }
        if (psiExpression1.equals(psiExpression2)) {
            return true;
        }
        // isEqualCollection compares the extracted lists with their counts, ignoring order. For
        // example, a.b(0) written at two different places gives [b, "0", a] twice and is treated
        // as the same call.
        if (CollectionUtils.isEqualCollection(extractElements(psiExpression1), extractElements(psiExpression2))) {
            return true;
        }
        return false;
    }

    /**
     * 若表达式以类名开头，返回该类上的方法调用
     *
     * @param psiExpression 表达式
     * @return 以类名开头的方法调用
     */
    public static Optional<PsiMethodCallExpression> getStaticMethodCallExpression(final PsiExpression psiExpression) {
        // The deepest visible first leaf is the chain's first token, and its parent is the first
        // reference. For Cls.m(x): identifier Cls, then reference Cls (a class), then reference
        // Cls.m, then call Cls.m(x), which is returned. Only this first reference is checked.
        PsiElement visibleFirst = PsiTreeUtil.getDeepestVisibleFirst(psiExpression);
        final PsiElement firstChild = visibleFirst.getParent();
        if (firstChild instanceof PsiReferenceExpression) {
            final PsiReferenceExpression referenceExpression = (PsiReferenceExpression) firstChild;
            final PsiElement resolved = referenceExpression.resolve();
            if (resolved instanceof PsiClass) {
                final PsiElement lastChild = firstChild.getParent().getParent();
                if (lastChild instanceof PsiMethodCallExpression) {
                    return Optional.of((PsiMethodCallExpression) lastChild);
                }
            }
        }
        return Optional.empty();
    }

    /**
     * 获取方法调用的对象，对象须为指定类型，支持this.xxx的形式
     *
     * @param psiExpression 方法调用
     * @param clazz 调用对象的类型
     * @return 方法调用的对象
     */
    public static <T> Optional<T> getCaller(final PsiMethodCallExpression psiExpression, final Class<T> clazz) {
        // A null call gives an empty result instead of failing in the tree walk.
        if (psiExpression == null) {
            return Optional.empty();
        }
        PsiElement visibleFirst = PsiTreeUtil.getDeepestVisibleFirst(psiExpression);
        final PsiElement firstChild = visibleFirst.getParent();
        if (firstChild instanceof PsiReferenceExpression) {
            // ReadAction.compute runs this resolve under platform read access.
            final PsiElement resolved = ReadAction.compute(((PsiReferenceExpression) firstChild)::resolve);
            if (clazz.isInstance(resolved)) {
                // For field.m() the grandparent of reference field is the call. For field.a().b()
                // it is field.a(), also a call, so the root object is returned either way.
                final PsiElement lastChild = firstChild.getParent().getParent();
                if (lastChild instanceof PsiMethodCallExpression) {
                    // The unchecked cast holds because isInstance has just accepted resolved.
                    return Optional.of((T) resolved);
                }
            }
        } else if (firstChild instanceof PsiThisExpression) {
            // For this.field.m() the leaf is the this keyword. Its PsiThisExpression parent sits
            // under reference this.field, then reference this.field.m, then the call. That is why
            // three getParent steps are needed below.
            final PsiElement parent = firstChild.getParent();
            if (parent instanceof PsiReferenceExpression) {
                final PsiElement resolved = ((PsiReferenceExpression) parent).resolve();
                if (clazz.isInstance(resolved)) {
                    final PsiElement lastChild = firstChild.getParent().getParent().getParent();
                    if (lastChild instanceof PsiMethodCallExpression) {
                        return Optional.of((T) resolved);
                    }
                }
            }
        }
        return Optional.empty();

    }

    /**
     * 获取方法调用的对象
     *
     * @param psiExpression 方法调用
     * @return 方法调用的对象
     */
    public static Optional<PsiElement> getCaller(final PsiExpression psiExpression) {
        // Returns the element the chain's first reference resolves to. Examples: list.size()
        // yields list, Cls.m() yields the class, and unqualified m() yields empty because its
        // first reference is the method itself. An unresolved reference also gives empty.
        PsiElement visibleFirst = PsiTreeUtil.getDeepestVisibleFirst(psiExpression);
        final PsiElement firstChild = visibleFirst.getParent();
        if (firstChild instanceof PsiReferenceExpression) {
            final PsiReferenceExpression referenceExpression = (PsiReferenceExpression) firstChild;
            final PsiElement resolved = referenceExpression.resolve();
            if (resolved instanceof PsiMethod) {
                return Optional.empty();
            }
            return Optional.ofNullable(resolved);
        }
        return Optional.empty();
    }

    /**
     * Keeps calls whose first reference is unresolved, a field, a parameter or a class, and calls
     * whose chain does not start with a reference at all, such as this-rooted or new-rooted
     * chains.
     */
    public static List<PsiMethodCallExpression> extractExpressionsInTryBlock(final Collection<PsiMethodCallExpression> expressions) {
        return expressions.stream()
                .filter(expression -> {
                    PsiElement visibleFirst = PsiTreeUtil.getDeepestVisibleFirst(expression);
                    final PsiElement firstChild = visibleFirst.getParent();
                    if (firstChild instanceof PsiReferenceExpression) {
                        final PsiElement resolved = ((PsiReferenceExpression) firstChild).resolve();
                        if (resolved == null || resolved instanceof PsiField || resolved instanceof PsiParameter || resolved instanceof PsiClass) {
                            return true;
                        }
                        // For any other root declaration, such as a local variable, it looks at
                        // the sibling just before the declaration's last child. The call is kept
                        // only if that sibling is a call or cast that isStaticMethodCall does not
                        // count as static; any other shape drops the call.
                        final PsiElement psiElement = resolved.getLastChild();
                        final PsiElement prevSibling = psiElement.getPrevSibling();
                        if (prevSibling instanceof PsiMethodCallExpression || prevSibling instanceof PsiTypeCastExpression) {
                            return !isStaticMethodCall((PsiExpression) prevSibling);
                        }
                        return false;
                    }
                    return true;
                })
                .collect(Collectors.toList());
    }

    /**
     * 获取随机值表达式，由于方法调用链存在负面，因此必须从所有的表达式中获取随机值，再和待测方法关联起来
     *
     * @param expressions   随机值表达式
     * @param targetFMethod 待测方法或字段
     * @return 与待测方法关联的随机表达式
     */
    public static List<PsiExpression> getExpressions(final Collection<PsiMethodCallExpression> expressions,
                                                     final PsiElement targetFMethod) {
        // Starts from the invocations extractInvocations links to the target, then drops some of
        // them and any element already present.
        final List<PsiExpression> psiExpressions = new ArrayList<>();
        extractInvocations(expressions, targetFMethod).forEach(psiExpression -> {
            // When the target is a local variable, an invocation whose class (per
            // PsiClassUtil.getPsiClass) equals the variable's class is dropped.
            if (targetFMethod instanceof PsiLocalVariable) {
                final Optional<PsiClass> expressionClass = PsiClassUtil.getPsiClass(psiExpression);
                final Optional<PsiClass> elementClass = PsiClassUtil.getPsiClass(targetFMethod);
                if (expressionClass.isPresent() && elementClass.isPresent()) {
                    if (expressionClass.get().equals(elementClass.get())) {
                        return;
                    }
                }
            }
            if (targetFMethod instanceof PsiClass) {
                // When the target is a class, calls that PsiClassUtil.isCommonsUtilMethod flags
                // for that class are dropped.
                boolean isIgnore = PsiClassUtil.isCommonsUtilMethod((PsiClass) targetFMethod, psiExpression);
                if (isIgnore) {
                    return;
                }
            }

            // extractInvocations already removes text duplicates; this contains check uses element
            // equality.
            if (!psiExpressions.contains(psiExpression)) {
                psiExpressions.add(psiExpression);
            }
        });
        return psiExpressions;
    }

    /**
     * Walks through qualifier expressions from the outermost call inward. For a.b().c() the result
     * is [c, b], and the walk stops at a because it is not a call. Unresolved calls are added as
     * null entries.
     */
    public static List<PsiMethod> extractMethods(final PsiExpression psiExpression) {
        final List<PsiMethod> methods = new ArrayList<>();
        PsiElement element = psiExpression;
        while (element instanceof PsiMethodCallExpression) {
            final PsiMethodCallExpression callExpression = (PsiMethodCallExpression) element;
            final PsiMethod psiMethod = callExpression.resolveMethod();

            methods.add(psiMethod);
            element = callExpression.getMethodExpression().getQualifierExpression();
        }
        return methods;
    }

    /**
     * 截断表达式,返回其中一个expression
     *
     * <pre>
     *     SparkSession sparkSession = SparkSession.builder() -> SparkSession.builder()
     * 	   LoggerFactory.getLogger(Object.class) -> LoggerFactory
     * </pre>
     *
     * @param psiExpression 方法调用表达式
     * @param function 判断是否在该方法处截断
     * @return 截断后的表达式，未截断时返回原表达式
     */
    public static PsiExpression truncatedExpression(final PsiMethodCallExpression psiExpression,
                                                    Function<PsiMethod, Boolean> function) {
        // Climbs from the chain's first leaf upward, so the link closest to the root that
        // satisfies the predicate wins. For A.x().y().z() with the predicate true only for y, it
        // returns A.x().y().
        PsiElement visibleFirst = PsiTreeUtil.getDeepestVisibleFirst(psiExpression);
        while (visibleFirst != null) {
            if (visibleFirst instanceof PsiReferenceExpression) {
                final PsiReferenceExpression referenceExpression = (PsiReferenceExpression) visibleFirst;
                final PsiElement resolved = referenceExpression.resolve();
                if (resolved instanceof PsiMethod) {
                    final PsiMethod psiMethod = (PsiMethod) resolved;
                    final boolean isTruncated = function.apply(psiMethod);
                    // A matching method reference must be the method name of a call; the enclosing
                    // call is returned, not the reference.
                    if (isTruncated && visibleFirst.getParent() instanceof PsiMethodCallExpression) {
                        return (PsiMethodCallExpression) visibleFirst.getParent();
                    }
                }
            }
            visibleFirst = visibleFirst.getParent();

        }
        // No link matched, so the chain is returned unchanged.
        return psiExpression;
    }

    public static PsiExpression truncatedExpression(final PsiMethodCallExpression psiExpression) {
        // Cuts at the first method whose return type PsiTypeUtil.isGenericsType accepts or whose
        // canonical text is in UNMOCKABLE_CLASSES. A null return type, as PSI gives for
        // constructors, never cuts.
        Function<PsiMethod, Boolean> function = (psiMethod) -> {
            final PsiType returnType = psiMethod.getReturnType();
            if (returnType == null) {
                return false;
            }
            return PsiTypeUtil.isGenericsType(returnType) || UNMOCKABLE_CLASSES.contains(returnType.getCanonicalText());
        };
        return truncatedExpression(psiExpression, function);
    }

    public static PsiExpression truncatedStaticExpression(final PsiMethodCallExpression psiExpression) {
        // Cuts at the first static method in the chain, so Cls.getInstance().run() becomes
        // Cls.getInstance().
        Function<PsiMethod, Boolean> function = (psiMethod) -> psiMethod.hasModifierProperty(PsiModifier.STATIC);
        return truncatedExpression(psiExpression, function);
    }

    /**
     * 判断表达式是否是常量，包含负数
     *
     * @param psiExpression 表达式
     * @param imports 常量所需的import，会被添加到该集合中
     * @return 是否是常量
     */
    public static boolean isConstant(PsiExpression psiExpression, final Set<String> imports) {
        // Any literal counts, including string, char, boolean and null literals.
        if (psiExpression instanceof PsiLiteralExpression) {
            return true;
        }
        if (isMinus(psiExpression)) {
            return true;
        }
        if (psiExpression instanceof PsiReferenceExpression) {
            PsiReferenceExpression referenceExpression = (PsiReferenceExpression) psiExpression;
            PsiElement resolve = referenceExpression.resolve();
            // Enum constants count as constants but add no imports.
            if (resolve instanceof PsiEnumConstant) {
                return true;
            }
            if (!(resolve instanceof PsiField)) {
                return false;
            }

            final PsiField psiField = (PsiField) resolve;
            // A public static field (as PsiUtil.isPublicStatic judges) counts even if not final.
            // For field MAX in class com.x.Limits both "com.x.Limits" and "static
            // com.x.Limits.MAX" are added. A field with no containing class still counts but adds
            // nothing.
            if (PsiUtil.isPublicStatic(psiField)) {
                final PsiClass psiClass = psiField.getContainingClass();
                if (psiClass != null) {
                    imports.add(psiClass.getQualifiedName());
                    imports.add("static " + psiClass.getQualifiedName() + "." + psiField.getName());
                }
                return true;
            }
        }
        return false;
    }

    public static boolean isMinus(final PsiExpression psiExpression) {
        // True only for a unary minus whose operand has an integer type per PsiTypeUtil.isInteger.
        // So -1 passes while -1.5 and +1 do not. Only the operand's type is checked, so -n with an
        // int variable n also passes.
        if (!(psiExpression instanceof PsiPrefixExpression)) {
            return false;
        }
        final PsiPrefixExpression prefixExpression = (PsiPrefixExpression) psiExpression;
        final IElementType tokenType = prefixExpression.getOperationSign().getTokenType();
        final PsiExpression operand = prefixExpression.getOperand();
        if (operand == null) {
            return false;
        }
        if (!PsiTypeUtil.isInteger(operand.getType())) {
            return false;
        }
        if (tokenType == JavaTokenType.MINUS) {
            return true;
        }
        return false;
    }

    /**
     * Returns the source text for literals, negated integers and enum constants. Unlike the
     * two-argument overload, public static fields give empty here.
     */
    public static Optional<String> isConstant(final PsiExpression psiExpression) {
        if (psiExpression instanceof PsiLiteralExpression) {
            return Optional.of(psiExpression.getText());
        }
        if (isMinus(psiExpression)) {
            return Optional.of(psiExpression.getText());
        }
        if (psiExpression instanceof PsiReferenceExpression) {
            final PsiElement psiElement = ((PsiReferenceExpression) psiExpression).resolve();
            if (psiElement instanceof PsiEnumConstant) {
                return Optional.of(psiExpression.getText());
            }
        }
        return Optional.empty();
    }

    public static Optional<PsiElement> getComparable(final PsiExpression psiExpression) {
        // 如果是变量，返回变量
        if (psiExpression instanceof PsiReferenceExpression) {
            // Enum constants are values rather than comparable variables, so they give empty. Any
            // other reference yields whatever it resolves to, which is empty when unresolved.
            final PsiElement psiElement = ((PsiReferenceExpression) psiExpression).resolve();
            if (psiElement instanceof PsiEnumConstant) {
                return Optional.empty();
            }
            return Optional.ofNullable(((PsiReferenceExpression) psiExpression).resolve());
        }
        if (psiExpression instanceof PsiMethodCallExpression) {
            // A call needs a non-method root element from getCaller; an unqualified call such as
            // m() stops here with empty.
            final Optional<PsiElement> optional = getCaller(psiExpression);
            if (optional.isEmpty()) {
                return Optional.empty();
            }
            final PsiElement caller = optional.get();
            final PsiMethod psiMethod = ((PsiMethodCallExpression) psiExpression).resolveMethod();
            // 如果是getter，返回对应setter的参数
            if (PsiMethodUtil.isGetter(psiMethod)) {
                // A getter maps to the first parameter of its setter, or empty if the setter has
                // none. A getter without a setter falls through to the final empty, skipping the
                // branches below.
                final Optional<PsiMethod> optionalPsiMethod = PsiMethodUtil.findSetterByGetter(psiMethod);
                if (optionalPsiMethod.isPresent()) {
                    final PsiMethod setter = optionalPsiMethod.get();
                    final PsiParameter psiParameter = setter.getParameterList().getParameter(0);
                    return Optional.ofNullable(psiParameter);
                }
            } else if (PsiMethodUtil.isMapGet(psiMethod)) {
                // A map get call is itself the comparable element.
                return Optional.of(psiExpression);
            } else if (caller instanceof PsiField || caller instanceof PsiClass) {
                // 如果调用方法的对象是field或者class，返回method
                return Optional.of(psiExpression);
            }
        }
        return Optional.empty();
    }

    public static boolean isMethodCall(final PsiExpression psiExpression,
                                       final Function<String, Boolean> nameFunction,
                                       final Function<Integer, Boolean> argFunction) {
        // Only calls can match. Resolution must yield a method, and any exception during
        // resolution counts as no match.
        if (!(psiExpression instanceof PsiMethodCallExpression)) {
            return false;
        }
        final PsiMethodCallExpression callExpression = (PsiMethodCallExpression) psiExpression;
        try {
            PsiMethod resolveMethod = callExpression.resolveMethod();
            if (resolveMethod == null) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        // The name is taken from the reference text, not the resolved method; argFunction receives
        // the number of argument expressions.
        final String referenceName = callExpression.getMethodExpression().getReferenceName();
        final int length = callExpression.getArgumentList().getExpressions().length;
        return nameFunction.apply(referenceName) && argFunction.apply(length);
    }

    public static boolean isMockStatic(final PsiMethodCallExpression callExpression) {
        // Matches mockStatic called with one or two arguments.
        return isMethodCall(callExpression, name -> name.equals("mockStatic"), (length) -> length >= 1 && length <= 2);
    }

    public static boolean isWhen(final PsiMethodCallExpression callExpression) {
        // Matches when with exactly one argument; isPowermockWhen below also accepts more.
        return isMethodCall(callExpression, name -> name.equals("when"), (length) -> length == 1);
    }

    public static boolean isPowermockWhen(final PsiMethodCallExpression callExpression) {
        return isMethodCall(callExpression, name -> name.equals("when"), (length) -> length >= 1);
    }

    public static boolean isVerify(final PsiMethodCallExpression callExpression) {
        // Matches verify with exactly one argument.
        return isMethodCall(callExpression, name -> name.equals("verify"), (length) -> length == 1);
    }

    public static boolean isThenReturn(final PsiMethodCallExpression callExpression) {
        // thenReturn and thenThrow each need at least one argument.
        return isMethodCall(callExpression, name -> name.equals("thenReturn"), (length) -> length >= 1);
    }

    public static boolean isThenThrow(final PsiMethodCallExpression callExpression) {
        return isMethodCall(callExpression, name -> name.equals("thenThrow"), (length) -> length >= 1);
    }

    public static boolean isAnyMethod(final PsiExpression psiExpression) {
        // Any name starting with any matches. The count check always passes, since an argument
        // count is never negative.
        return isMethodCall(psiExpression, name -> name.startsWith("any"), (length) -> length >= 0);
    }

    public static boolean isAssertMethod(final PsiExpression psiExpression) {
        // Matches names starting with assert that have at least one argument.
        return isMethodCall(psiExpression, name -> name.startsWith("assert"), (length) -> length >= 1);
    }

    public static boolean isEqMethod(final PsiExpression psiExpression) {
        // Matches eq with exactly one argument.
        return isMethodCall(psiExpression, name -> name.equals("eq"), (length) -> length == 1);
    }

    public static boolean isNext(final PsiExpression psiExpression) {
        if (!(psiExpression instanceof PsiMethodCallExpression)) {
            return false;
        }
        final PsiMethodCallExpression callExpression = (PsiMethodCallExpression) psiExpression;
        final PsiMethod psiMethod = callExpression.resolveMethod();
        if (psiMethod == null) {
            return false;
        }
        final String methodName = psiMethod.getName();
        // next or hasNext counts only when the resolved return type is boolean per
        // PsiTypeUtil.isBoolean, so a next() returning another type gives false.
        if (methodName.equals("next") || methodName.equals("hasNext")) {
            final PsiType returnType = psiMethod.getReturnType();
            return PsiTypeUtil.isBoolean(returnType);
        }
        return false;

    }

    /**
     * 判断是否是when(...).thenReturn(...)调用
     *
     * @param psiMethodCallExpression 方法调用
     * @return 是否是thenReturn调用
     */
    public static boolean isWhenThenReturn(final PsiMethodCallExpression psiMethodCallExpression) {
        final PsiExpression[] thenReturnArgs = psiMethodCallExpression.getArgumentList().getExpressions();
        // A thenReturn with no arguments is rejected before any resolution.
        if (thenReturnArgs.length < 1) {
            return false;
        }

        PsiMethod thenReturnMethod;
        try {
            // Resolution can throw; the failure is logged and treated as no match.
            thenReturnMethod = psiMethodCallExpression.resolveMethod();
        } catch (Exception e) {
            LogUtil.error("psiMethodCallExpression_resolveMethod_error", psiMethodCallExpression);
            return false;
        }

        if (thenReturnMethod != null) {

            if (!"thenReturn".equals(thenReturnMethod.getName())) {
                return false;
            }
        } else {
            // 方法解析为null，则根据含有").thenReturn(参数)"判断
            final PsiExpression thenReturnArg = thenReturnArgs[0];
            // Textual fallback. Spaces and newlines are stripped from the call text, which is then
            // searched for ").thenReturn(<first argument text>)". For example,
            // when(a.b()).thenReturn( 1 ) is stripped to when(a.b()).thenReturn(1), which contains
            // ").thenReturn(1)".
            String format = String.format(").thenReturn(%s)", thenReturnArg.getText());
            if (!psiMethodCallExpression.getText().trim().replace("\n", "").replace(" ", "").contains(format)) {
                return false;
            }
        }

        // findChildOfType excludes the call itself and searches in tree order. For
        // when(x.y()).thenReturn(v) the first nested call is the qualifier when(x.y()).
        final PsiMethodCallExpression when = PsiTreeUtil.findChildOfType(psiMethodCallExpression, PsiMethodCallExpression.class);
        if (when == null) {
            return false;
        }
        PsiMethod whenMethod;
        try {
            whenMethod = when.resolveMethod();
        } catch (Exception e) {
            LogUtil.error("psiMethodCallExpression_resolveMethod_error", when);
            return false;
        }
        if (whenMethod == null) {
            return false;
        }
        // Only a nested call that resolves to a method named when confirms the pattern.
        if ("when".equals(whenMethod.getName())) {
            return true;
        }
        return false;
    }
}
