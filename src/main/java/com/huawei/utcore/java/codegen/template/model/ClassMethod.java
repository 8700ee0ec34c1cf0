/*
 * Analyzes one method under test through the IntelliJ PSI and records what a test generator needs
 * about it: calls to mock, static calls, calls inside try blocks, getters and setters it touches,
 * casts, local assignments, null-checked types and constants from branch conditions. A ClassMethod
 * is created with the method and the class used to resolve generic types, and the constructor also
 * picks a test method name from the naming-style setting. construct must then be called once to
 * fill the maps. It registers the instance in a shared visited map and runs the extraction steps
 * in a fixed order inside one read action, because later steps read what earlier ones produced.
 * Calls to other methods declared in the same class are analyzed as ClassMethods of their own
 * through the same visited map, and their results are merged in. The getters hand out the live
 * collections rather than copies.
 */
package com.huawei.utcore.java.codegen.template.model;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.ui.setting.UTBotSettingsState;
import com.huawei.utcore.common.utils.CommonContentUtil;
import com.huawei.utcore.common.utils.CommonUtil;
import com.huawei.utcore.java.utils.PsiClassUtil;
import com.huawei.utcore.java.utils.PsiExpressionUtil;
import com.huawei.utcore.java.utils.PsiMethodUtil;
import com.huawei.utcore.java.utils.PsiTypeUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.psi.JavaTokenType;
import com.intellij.psi.PsiAssignmentExpression;
import com.intellij.psi.PsiBinaryExpression;
import com.intellij.psi.PsiCatchSection;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiDeclarationStatement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiEnumConstant;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiIfStatement;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiLocalVariable;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiPrefixExpression;
import com.intellij.psi.PsiRecursiveElementVisitor;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.PsiReturnStatement;
import com.intellij.psi.PsiSwitchLabelStatement;
import com.intellij.psi.PsiTryStatement;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiTypeCastExpression;
import com.intellij.psi.PsiTypeElement;
import com.intellij.psi.PsiVariable;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

/**
 * Class method
 */
public class ClassMethod {
    private final PsiMethod psiMethod;
    private final PsiClass psiClass;
    /**
     * Class used as context when generic type variables are resolved to concrete types, both for
     * this method and for every callee built in mergeCalleeClassMethods; psiClass is instead the
     * class that declares psiMethod.
     */
    private final PsiClass selectedClass;
    private final String name;
    /**
     * Set in the constructor from the naming style and replaceable later through
     * setTestMethodName.
     */
    private String testMethodName;
    /**
     * Declared return type of the method; IntelliJ gives null here for a constructor.
     */
    private final PsiType psiType;
    /**
     * Fixed-size view over the parameter array; the type cast, setter parameter and catch section
     * steps read it.
     */
    private final List<PsiParameter> psiParameters;

    // Is the current method overloaded
    private boolean isOverloaded = false;

    // Method extract the set of all expressions from the method body
    private Set<PsiMethodCallExpression> methodCallExpressions = new LinkedHashSet<>();

    // Static method's expressions
    private final Map<PsiClass, Set<PsiExpression>> staticMethodCallMap = new LinkedHashMap<>();

    // Mockable method call expressions by type
    private final Map<PsiClass, Set<PsiMethodCallExpression>> typeCallMap = new HashMap<>();

    // Type map
    private final Map<PsiType, PsiType> typeCastMap = new HashMap<>();

    // Type cast which appears in original code and parameter
    // Key may be a variable, parameter, getter, type element or call expression
    private final Map<PsiElement, PsiType> typeCasts = new HashMap<>();

    // Map the assignment relationship of local variable
    private final Map<PsiElement, PsiElement> assignments = new HashMap<>();

    // Exceptions that may be thrown
    private final Map<PsiCatchSection, Set<PsiMethodCallExpression>> catchSectionMap = new LinkedHashMap<>();

    // Setter parameter map
    private final Map<PsiClass, Set<PsiParameter>> needSetParamsMap = new LinkedHashMap<>();

    // Getter map
    private final Map<PsiClass, Set<PsiMethod>> getterMap = new LinkedHashMap<>();

    // setter map
    private final Map<PsiClass, Set<PsiMethod>> setterMap = new LinkedHashMap<>();

    /**
     * Getters of the declaring class that match fields the method assigns or setters it calls;
     * filled by extractGetters and extended with those of merged callees.
     */
    private final Set<PsiMethod> getters = new LinkedHashSet<>();

    /**
     * Getters paired with setters called on a local variable that the method returns, kept only
     * when the returned class declares no equals method of its own.
     */
    private final Set<PsiMethod> returnGetters = new LinkedHashSet<>();

    /**
     * Setters called on a returned local variable whose class declares its own equals method; the
     * opposite case goes to returnGetters instead.
     */
    private final Set<PsiMethod> returnSetters = new LinkedHashSet<>();

    /**
     * Types of expressions compared with null through == or != in the method or its merged
     * callees.
     */
    private final Set<PsiType> nullCheckTypes = new HashSet<>();

    // Constants by kind: String, Integer and enum classes
    private final Map<Object, Set<Object>> constantMap = new HashMap<>();

    // Record the number of occurrences of the same name to generate the suffix of the same name
    private final Map<String, AtomicInteger> nameIndex = new ConcurrentHashMap<>();

    /**
     * Mock fields called in this method
     */
    private final List<PsiField> mockFields = new ArrayList<>();

    /**
     * Captures the method's identity eagerly but analyzes no body; construct must be called
     * afterwards to fill the maps. The naming call comes last because it reads name.
     */
    public ClassMethod(PsiMethod psiMethod, PsiClass selectedClass) {
        this.psiMethod = psiMethod;
        this.selectedClass = selectedClass;
        this.psiClass = psiMethod.getContainingClass();
        this.name = psiMethod.getName();
        this.psiType = psiMethod.getReturnType();
        this.psiParameters = Arrays.asList(this.psiMethod.getParameterList().getParameters());

        // Initialize to test method name without inferred type
        setTestMethodNameWithNamingStyle();
    }

    /**
     * Construct ClassMethod information
     *
     * @param visitedMethod visited
     * @param autowiredFields autowired fields
     * @param mockFramework mock framework
     */
    public void construct(Map<PsiMethod, ClassMethod> visitedMethod, Set<PsiField> autowiredFields,
        MockFrameworkEnum mockFramework) {
        // Registered before any analysis so that a recursive or mutually recursive call reached
        // from mergeCalleeClassMethods finds this instance instead of building a new one and
        // looping forever. Such a caller then sees this object's maps only as far as they are
        // filled at that moment.
        visitedMethod.put(this.psiMethod, this);
        // Every step touches PSI, so all of them run in one read action. The order matters:
        // extractCatchSectionMap reads typeCallMap from extractMethodCallExpressions,
        // extractTypeCasts follows the local chains built by extractAssignments, and
        // extractUsedSetterParamMap reads both typeCasts and methodCallExpressions.
        ReadAction.run(
            () -> {
                extractReturn();
                extractGetters();
                extractMethodCallExpressions(mockFramework);
                extractCatchSectionMap(autowiredFields);
                extractNullCheckTypes();
                extractAssignments();
                extractTypeCasts();
                extractUsedSetterParamMap();
                extractGetterMap();
                mergeCalleeClassMethods(visitedMethod, autowiredFields);
                extractConstantMap();
            });
    }

    /**
     * Records in typeCasts the concrete type each element should be treated as. It draws on four
     * sources: explicit casts, generic parameters, generic getter return types and generic type
     * elements in the body. A later put for the same key replaces the earlier one.
     */
    private void extractTypeCasts() {
        // Type cast in method
        PsiTreeUtil.findChildrenOfType(this.psiMethod, PsiTypeCastExpression.class)
            .forEach(this::analyzeTypeCast);

        // Parameters are generic types
        this.psiParameters.forEach(psiParameter -> {
            PsiType parameterType = psiParameter.getType();
            // Only generic parameters get an entry; a non-generic parameter keeps its declared
            // type and needs none.
            if (PsiTypeUtil.isGenericsType(parameterType)) {
                PsiType actualType = PsiTypeUtil.getGenericRealType(parameterType, this.selectedClass);
                this.typeCasts.put(psiParameter, actualType);
            }
        });

        // Getter return type cast
        this.getterMap.forEach((psiClass, getters) -> getters.forEach(getter -> {
            PsiType returnType = getter.getReturnType();
            if (PsiTypeUtil.isGenericsType(returnType)) {
                PsiType actualType = PsiTypeUtil.getGenericRealType(returnType, psiClass);
                this.typeCasts.put(getter, actualType);
            }
        }));

        // Local variable or call method return generics
        PsiTreeUtil.findChildrenOfType(this.psiMethod, PsiTypeElement.class)
            .forEach(psiTypeElement -> {
                PsiType type = psiTypeElement.getType();
                // When getTypes yields several generic parts of one type element, each resolved
                // part is put under the same type element key, so only the last one processed
                // remains.
                PsiTypeUtil.getTypes(type).stream()
                    .filter(PsiTypeUtil::isGenericsType)
                    .forEach(genericType -> {
                        PsiType actualType = PsiTypeUtil.getGenericRealType(genericType, this.selectedClass);
                        this.typeCasts.put(psiTypeElement, actualType);
                    });
            });
    }

    /**
     * Decides where a cast's target type is recorded: on the element the value ultimately comes
     * from, on the call expression itself, or on the first parameter of the setter paired with a
     * getter. For example, Object o = req.getData(); String s = (String) o; follows o to the
     * getData() call and, if a setter for that getter is found, maps its parameter to String.
     */
    private void analyzeTypeCast(PsiTypeCastExpression typeCastExpression) {
        PsiExpression operand = typeCastExpression.getOperand();
        PsiTypeElement typeElement = typeCastExpression.getCastType();
        // A cast with no type element, as in incomplete code, is ignored.
        if (Objects.isNull(typeElement)) {
            return;
        }
        PsiType castType = typeElement.getType();
        if (operand instanceof PsiReferenceExpression) {
            PsiReferenceExpression referenceExpression = (PsiReferenceExpression) operand;
            PsiElement resolved = referenceExpression.resolve();
            // References to methods, classes or unresolved names are ignored; only variables are
            // followed back to their source.
            if (!(resolved instanceof PsiVariable)) {
                return;
            }
            PsiVariable variable = (PsiVariable) resolved;

            // Get the actual assigned variable
            PsiElement element = extractRealElement(variable);
            // A non-getter call at the end of the chain records nothing. Any other end point, such
            // as a parameter, a field or a variable with no recorded source, receives the cast
            // type directly.
            if (element instanceof PsiMethodCallExpression) {
                PsiMethodCallExpression methodCallExpression = (PsiMethodCallExpression) element;
                PsiMethod resolveMethod = methodCallExpression.resolveMethod();
                if (!PsiMethodUtil.isGetter(resolveMethod)) {
                    return;
                }
                PsiMethodUtil.findSetterByGetter(resolveMethod)
                    .ifPresent(setter -> this.typeCasts.put(setter.getParameterList().getParameters()[0], castType));
            } else {
                this.typeCasts.put(element, castType);
            }
        } else if (operand instanceof PsiMethodCallExpression) {
            PsiMethodCallExpression methodCallExpression = (PsiMethodCallExpression) operand;
            PsiMethod resolveMethod = methodCallExpression.resolveMethod();

            // If the return value is the basic type parameter of getter, transform it into the parameter of Setter
            if (!PsiMethodUtil.isGetter(resolveMethod)
                || PsiTypeUtil.isPrimitiveType(resolveMethod.getReturnType()) || PsiTypeUtil.isBoxedType(resolveMethod.getReturnType())) {
                // Non-getter calls, and getters returning a primitive or boxed type, keep the cast
                // on the call expression itself. Only getters returning an object move it to the
                // setter parameter, and nothing is recorded when no setter matches.
                this.typeCasts.put(methodCallExpression, castType);
                return;
            }
            PsiMethodUtil.findSetterByGetter(resolveMethod)
                .ifPresent(setter -> this.typeCasts.put(setter.getParameterList().getParameters()[0], castType));
        }
    }

    /**
     * Find the true assigned value
     *
     * @param element element
     * @return true assigned value
     */
    private PsiElement extractRealElement(PsiElement element) {
        PsiElement realElement = element;
        // Follows the chain of local assignments to its end, e.g. a = b; b = getX() resolves a to
        // the getX() call. A cycle such as a = b; b = a stops at the first element seen twice.
        Set<PsiElement> visited = new HashSet<>();
        while (this.assignments.containsKey(realElement) && visited.add(realElement)) {
            realElement = this.assignments.get(realElement);
        }
        return realElement;
    }

    /**
     * Builds the local-variable-to-source map that extractRealElement follows: declarations with
     * an initializer first, then plain = assignments to locals. Because the second pass runs
     * later, a variable that is both initialized and reassigned ends up mapped to the right side
     * of the last assignment processed. Compound operators such as +=, and assignments to fields
     * or array elements, add nothing.
     */
    private void extractAssignments() {
        PsiTreeUtil.findChildrenOfType(this.psiMethod, PsiDeclarationStatement.class)
            .forEach(declarationStatement -> Stream.of(declarationStatement.getDeclaredElements())
                .forEach(element -> {
                    if (!(element instanceof PsiLocalVariable)) {
                        return;
                    }
                    PsiLocalVariable localVariable = (PsiLocalVariable) element;
                    PsiExpression initializer = localVariable.getInitializer();
                    extractRightExpression(initializer).ifPresent(rExp -> this.assignments.put(localVariable, rExp));
                }));
        PsiTreeUtil.findChildrenOfType(this.psiMethod, PsiAssignmentExpression.class)
            .forEach(psiAssignmentExpression -> {
                PsiExpression lExpression = psiAssignmentExpression.getLExpression();
                IElementType tokenType = psiAssignmentExpression.getOperationTokenType();
                if (tokenType != JavaTokenType.EQ) {
                    return;
                }
                // a = this.client;
                if (!(lExpression instanceof PsiReferenceExpression)) {
                    return;
                }
                PsiReferenceExpression referenceExpression = (PsiReferenceExpression) lExpression;
                PsiElement resolved = referenceExpression.resolve();
                if (!(resolved instanceof PsiLocalVariable)) {
                    return;
                }
                PsiLocalVariable localVariable = (PsiLocalVariable) resolved;
                PsiExpression rExpression = psiAssignmentExpression.getRExpression();
                extractRightExpression(rExpression).ifPresent(rExp -> this.assignments.put(localVariable, rExp));
            });
    }

    /**
     * Reduces a right-hand side to what the chain should point at. A cast yields its operand
     * expression unresolved. A name yields the declaration it resolves to, so chains can continue
     * through other locals. A call is kept as is. Anything else, including null, a literal or a
     * new expression, yields empty and creates no entry.
     */
    private Optional<PsiElement> extractRightExpression(PsiExpression psiExpression) {
        if (psiExpression instanceof PsiTypeCastExpression) {
            PsiTypeCastExpression typeCastExpression = (PsiTypeCastExpression) psiExpression;
            return Optional.ofNullable(typeCastExpression.getOperand());
        } else if (psiExpression instanceof PsiReferenceExpression) {
            PsiReferenceExpression referenceExpression = (PsiReferenceExpression) psiExpression;
            return Optional.ofNullable(referenceExpression.resolve());
        } else if (psiExpression instanceof PsiMethodCallExpression) {
            return Optional.of(psiExpression);
        } else {
            return Optional.empty();
        }
    }

    /**
     * For each return of a plain variable, scans every setter call in the method whose receiver is
     * that same local and whose class is the method's return class. If the class declares its own
     * equals, the setter is kept; otherwise its paired getter is kept. For example, User u = new
     * User(); u.setName(n); return u; with no equals in User puts getName into returnGetters, if
     * that getter is found.
     */
    private void extractReturn() {
        PsiTreeUtil.findChildrenOfType(this.psiMethod, PsiReturnStatement.class).
            forEach(psiReturnStatement -> {
                PsiExpression returnExp = psiReturnStatement.getReturnValue();
                if (!(returnExp instanceof PsiReferenceExpression)) {
                    return;
                }

                // return isFileProxy;
                PsiReferenceExpression referenceExpression = (PsiReferenceExpression) returnExp;
                PsiElement resolve = referenceExpression.resolve();
                // A returned name that does not resolve contributes nothing.
                if (resolve == null) {
                    return;
                }
                PsiTreeUtil.findChildrenOfType(this.psiMethod, PsiMethodCallExpression.class)
                    .forEach(psiMethodCallExpression -> {
                        PsiMethod resolvedMethod = psiMethodCallExpression.resolveMethod();
                        if (!PsiMethodUtil.isSetter(resolvedMethod)) {
                            return;
                        }

                        // Setter called on a local variable
                        PsiExpressionUtil.getCaller(psiMethodCallExpression, PsiLocalVariable.class)
                            .ifPresent(psiLocalVariable -> {
                                if (!resolve.equals(psiLocalVariable)) {
                                    return;
                                }

                                // Type type = FileUtil.getType(new File(requestFile));
                                PsiClass varClass = PsiTypeUtil.getPsiClass(psiLocalVariable.getType());
                                if (varClass == null) {
                                    return;
                                }

                                // The variable's class must be exactly the class of the declared
                                // return type; neither a subclass nor a supertype matches.
                                if (!varClass.equals(PsiTypeUtil.getPsiClass(psiMethod.getReturnType()))) {
                                    return;
                                }

                                // getMethods lists only methods declared in the class itself, so
                                // an equals inherited from a superclass does not count here.
                                boolean isOverrideEquals = Stream.of(varClass.getMethods())
                                    .anyMatch(PsiMethodUtil::isEquals);
                                if (isOverrideEquals) {
                                    this.returnSetters.add(resolvedMethod);
                                } else {
                                    PsiMethodUtil.findGetterBySetter(resolvedMethod).ifPresent(this.returnGetters::add);
                                }
                            });
                    });
            });
    }

    /**
     * Collects getters of the declaring class for two kinds of writes in the body. Assignments to
     * a field of that class are matched to getters by name. Calls to setters declared or inherited
     * there are matched through PsiMethodUtil.findGetterBySetter.
     */
    private void extractGetters() {
        PsiTreeUtil.findChildrenOfAnyType(this.psiMethod, PsiAssignmentExpression.class, PsiMethodCallExpression.class)
            .forEach(psiExpression -> {
                if (psiExpression instanceof PsiAssignmentExpression) {
                    // UserRequest user = new UserRequest();
                    // user.setUser("");
                    PsiAssignmentExpression assignmentExpression = (PsiAssignmentExpression) psiExpression;
                    PsiExpression leftExp = assignmentExpression.getLExpression();
                    if (!(leftExp instanceof PsiReferenceExpression)) {
                        return;
                    }

                    // Is it UserRequest user
                    Stream.of(this.psiClass.getAllFields())
                        .filter(psiField -> psiField.equals(((PsiReferenceExpression) leftExp).resolve()))
                        .forEach(psiField -> Stream.of(this.psiClass.getAllMethods())
                            .filter(PsiMethodUtil::isGetter)
                            .forEach(method -> {
                                // Names are compared ignoring case. For a field isActive, the
                                // first name, getisActive, matches a method getIsActive, and the
                                // second, getActive, matches getActive.
                                String getterName = "get" + psiField.getName();
                                if (method.getName().equalsIgnoreCase(getterName)) {
                                    this.getters.add(method);
                                    return;
                                }

                                // Remove Boolean prefix is
                                getterName = "get" + psiField.getName().replaceFirst("is", "");
                                if (method.getName().equalsIgnoreCase(getterName)) {
                                    this.getters.add(method);
                                }
                            }));
                } else {
                    PsiMethodCallExpression methodCallExpression = (PsiMethodCallExpression) psiExpression;
                    PsiMethod resolve = methodCallExpression.resolveMethod();
                    if (!PsiMethodUtil.isSetter(resolve)) {
                        return;
                    }

                    // Only setters that are members of the declaring class, including inherited
                    // ones, count; setters called on other classes are collected by
                    // extractGetterMap instead.
                    Stream.of(this.psiClass.getAllMethods()).filter(method -> method.equals(resolve))
                        .forEach(setter -> PsiMethodUtil.findGetterBySetter(resolve).ifPresent(this.getters::add));
                }
            });
    }

    /**
     * Both fixed keys are created before scanning because addConstant and its helpers call get on
     * them without a null check. String values are stored as source text with their quotes and
     * Integer values as decimal text, while each enum class maps to its constants.
     */
    private void extractConstantMap() {
        // if or switch list, get constant and judging condition
        this.constantMap.putIfAbsent("String", new LinkedHashSet<>());
        this.constantMap.putIfAbsent("Integer", new LinkedHashSet<>());
        // Inputs are the condition of each if and the case label elements of each switch label;
        // loop conditions and ternaries are not scanned.
        PsiTreeUtil.findChildrenOfAnyType(this.psiMethod, PsiIfStatement.class, PsiSwitchLabelStatement.class)
            .stream()
            .map(psiStatement -> {
                if (psiStatement instanceof PsiIfStatement) {
                    // The if expression includes the judgment condition
                    return ((PsiIfStatement) psiStatement).getCondition();
                } else {
                    return ((PsiSwitchLabelStatement) psiStatement).getCaseLabelElementList();
                }
            }).forEach(this::addConstant);
    }

    /**
     * findChildrenOfType searches only below the element, so a literal or call that is itself the
     * whole condition is not reached by these descendant scans; the call case is handled
     * separately below.
     */
    private void addConstant(PsiElement psiElement) {
        PsiTreeUtil.findChildrenOfType(psiElement, PsiLiteralExpression.class)
            .stream()
            .filter(psiLiteralExpression -> psiLiteralExpression.getType() != null)
            .forEach(psiLiteralExpression -> {
                if (PsiTypeUtil.isString(psiLiteralExpression.getType())) {
                    // string
                    this.constantMap.get("String").add(psiLiteralExpression.getText());
                } else if (PsiTypeUtil.isInteger(psiLiteralExpression.getType())) {
                    addIntegerValue(psiLiteralExpression);
                }
            });
        // Covers a condition that is itself a call, as in if (StringUtils.isEmpty(s)), which the
        // descendant search on the next statement would miss.
        if (psiElement instanceof PsiMethodCallExpression) {
            addEmptyStringValue((PsiMethodCallExpression) psiElement);
        }
        PsiTreeUtil.findChildrenOfType(psiElement, PsiMethodCallExpression.class)
            .forEach(this::addEmptyStringValue);
        // Enum constants are collected from references anywhere in the method body, not only from
        // this condition, so each call repeats the same scan. The per-class sets keep each
        // constant once, in first-seen order.
        PsiTreeUtil.findChildrenOfType(this.psiMethod, PsiReferenceExpression.class)
            .stream()
            .filter(referenceExpression -> referenceExpression.resolve() instanceof PsiEnumConstant)
            .forEach(referenceExpression -> {
                PsiEnumConstant psiEnumConstant = (PsiEnumConstant) referenceExpression.resolve();
                if (psiEnumConstant == null) {
                    return;
                }
                PsiClass psiEnum = psiEnumConstant.getContainingClass();
                this.constantMap.putIfAbsent(psiEnum, new LinkedHashSet<>());
                this.constantMap.get(psiEnum).add(psiEnumConstant);
            });
    }

    /**
     * Parse StringUtils.isEmpty() and StringUtils.isBlank() to "" parameter
     *
     * @param psiMethodCallExpression psi method call expression
     */
    private void addEmptyStringValue(PsiMethodCallExpression psiMethodCallExpression) {
        // Adds the empty string literal text, two quote characters, when the call is a static
        // isEmpty or isBlank on a class whose simple name is StringUtils. This puts it in the
        // String set in the same quoted form as other literals. Any class with that simple name
        // qualifies whatever its package, and calls on instances are skipped because the caller
        // must resolve to a class.
        PsiExpressionUtil.getCaller(psiMethodCallExpression).ifPresent(caller -> {

            if (!(caller instanceof PsiClass)) {
                return;
            }

            PsiElement resolve = psiMethodCallExpression.getMethodExpression().resolve();
            if (!(resolve instanceof PsiMethod)) {
                return;
            }

            String methodName = ((PsiMethod) resolve).getName();
            if (!methodName.equals("isEmpty") && !methodName.equals("isBlank")) {
                return;
            }

            PsiClass callerClass = (PsiClass) caller;
            if (Objects.isNull(callerClass.getName())) {
                return;
            }

            if (callerClass.getName().equals("StringUtils")) {
                this.constantMap.get("String").add("\"\"");
            }
        });
    }

    /**
     * Records the literal's value and, when it is compared, one neighbor across the boundary. With
     * >, <= or == the value plus one is added, and with < or >= the value minus one. For example,
     * if (n >= 10) yields 10 and 9, and if (n > -3) yields -3 and -2. The side of the comparison
     * is not considered, so 5 < n also yields 4, and other operators such as != add nothing.
     */
    private void addIntegerValue(PsiLiteralExpression psiLiteralExpression) {
        PsiElement parent = psiLiteralExpression.getParent();
        // When the literal sits under a prefix operator, the whole prefix expression stands for
        // the value: its sign is applied and its parent is checked for the comparison.
        PsiElement element = (parent instanceof PsiPrefixExpression) ? parent : psiLiteralExpression;
        // The literal's int value is taken from the PSI, so hex, octal and binary forms are
        // handled, and 0xFFFFFFFF becomes -1; a unary minus or complement is then applied.
        // Literals whose value is not an int are skipped.
        Object value = psiLiteralExpression.getValue();
        if (!(value instanceof Integer)) {
            return;
        }
        int num = (Integer) value;
        if (element instanceof PsiPrefixExpression) {
            IElementType sign = ((PsiPrefixExpression) element).getOperationTokenType();
            if (sign == JavaTokenType.MINUS) {
                num = -num;
            } else if (sign == JavaTokenType.TILDE) {
                num = ~num;
            }
        }
        String text = String.valueOf(num);
        this.constantMap.get("Integer").add(text);
        parent = element.getParent();
        if (parent instanceof PsiBinaryExpression) {
            PsiBinaryExpression binaryExpression = (PsiBinaryExpression) parent;
            IElementType tokenType = binaryExpression.getOperationSign().getTokenType();
            if (tokenType == JavaTokenType.GT  || tokenType == JavaTokenType.LE  || tokenType == JavaTokenType.EQ) {
                // The arithmetic is int, so a boundary of Integer.MAX_VALUE plus one wraps to
                // Integer.MIN_VALUE, and Integer.MIN_VALUE minus one wraps to Integer.MAX_VALUE.
                String newText = String.valueOf(Integer.parseInt(text) + 1);
                this.constantMap.get("Integer").add(newText);
            } else if (tokenType == JavaTokenType.LT || tokenType == JavaTokenType.GE) {
                String newText = String.valueOf(Integer.parseInt(text) - 1);
                this.constantMap.get("Integer").add(newText);
            }
        }
    }

    public void setTestMethodName(String testMethodName) {
        this.testMethodName = testMethodName;
    }

    /**
     * The getters return the live collections, not copies; mergeCalleeClassMethods reads a
     * callee's results through them.
     */
    public Map<PsiClass, Set<PsiMethod>> getGetterMap() {
        return getterMap;
    }

    public Map<PsiClass, Set<PsiMethod>> getSetterMap() {
        return this.setterMap;
    }

    public Set<PsiMethod> getGetters() {
        return this.getters;
    }

    public Set<PsiMethod> getReturnGetters() {
        return this.returnGetters;
    }

    public Set<PsiMethod> getReturnSetters() {
        return this.returnSetters;
    }

    public PsiMethod getPsiMethod() {
        return psiMethod;
    }

    public PsiClass getPsiClass() {
        return psiClass;
    }

    public String getName() {
        return name;
    }

    public String getTestMethodName() {
        return testMethodName;
    }

    public PsiType getPsiType() {
        return psiType;
    }

    public Map<PsiCatchSection, Set<PsiMethodCallExpression>> getCatchSectionMap() {
        return catchSectionMap;
    }

    public Map<PsiClass, Set<PsiParameter>> getNeedSetParamsMap() {
        return this.needSetParamsMap;
    }

    public Map<PsiClass, Set<PsiMethodCallExpression>> getTypeCallMap() {
        return typeCallMap;
    }

    public Set<PsiMethodCallExpression> getMethodCallExpressions() {
        return methodCallExpressions;
    }

    /**
     * Get mock fields in modify method
     *
     * @return mock field in method
     */
    public List<PsiField> getMockFields() {
        // Computed on first use from methodCallExpressions, so it is only meaningful after
        // construct. A field qualifies when it is the receiver of a kept call and is among the
        // mock fields PsiClassUtil finds for the declaring class. The cache test is only an
        // emptiness check, so when no field qualifies the scan runs again on every call.
        if (!this.mockFields.isEmpty()) {
            return this.mockFields;
        }
        // methodCallExpressions includes calls merged from callees in the same class, so fields
        // used only by those callees are included too. The order follows iteration of that set,
        // which after extraction comes from Collectors.toSet and has no defined order.
        this.methodCallExpressions.forEach(psiExpression -> {
            PsiExpressionUtil.getCaller(psiExpression, PsiField.class)
                .filter(psiField -> PsiClassUtil.findMockFields(this.psiClass).contains(psiField))
                .filter(psiField -> !this.mockFields.contains(psiField))
                .ifPresent(this.mockFields::add);
        });
        return this.mockFields;
    }

    public Set<PsiType> getNullCheckTypes() {
        return nullCheckTypes;
    }

    public Map<PsiClass, Set<PsiExpression>> getStaticMethodCallMap() {
        return staticMethodCallMap;
    }

    public Map<PsiType, PsiType> getTypeCastMap() {
        return typeCastMap;
    }

    public Map<PsiElement, PsiType> getTypeCasts() {
        return typeCasts;
    }

    public Map<PsiElement, PsiElement> getAssignments() {
        return assignments;
    }

    public Map<Object, Set<Object>> getConstantMap() {
        return constantMap;
    }

    public Map<String, AtomicInteger> getNameIndex() {
        return nameIndex;
    }

    /**
     * Extract the setter parameter list actually used in the current method
     */
    private void extractUsedSetterParamMap() {
        // First groups getter calls by the class of their receiver, after resolving the receiver
        // type's generics against selectedClass; getters called without an explicit receiver are
        // skipped. It then seeds needSetParamsMap from every parameter and every kept call, so it
        // must run after extractTypeCasts and extractMethodCallExpressions, whose results the
        // recursion reads.
        PsiTreeUtil.findChildrenOfType(this.psiMethod, PsiMethodCallExpression.class)
            .forEach(methodCallExpression -> {
                PsiMethod resolved = methodCallExpression.resolveMethod();
                if (!PsiMethodUtil.isGetter(resolved)) {
                    return;
                }
                PsiExpression qualifierExp = methodCallExpression.getMethodExpression().getQualifierExpression();
                if (Objects.isNull(qualifierExp)) {
                    return;
                }
                PsiType callerType = qualifierExp.getType();
                callerType = PsiTypeUtil.getGenericRealType(callerType, this.selectedClass);
                PsiTypeUtil.getOptionalPsiClass(callerType)
                    .ifPresent(callerClass -> {
                        this.getterMap.putIfAbsent(callerClass, new LinkedHashSet<>());
                        this.getterMap.get(callerClass).add(resolved);
                    });
            });

        // Add all parameters to map
        this.psiParameters.forEach(psiParameter -> needSetParamsMap(psiParameter, psiParameter.getType()));
        // Calls are seeded with their own return type, so an object returned by a collected call
        // also gets its used setter parameters.
        this.methodCallExpressions
            .forEach(psiExpression -> needSetParamsMap(psiExpression, psiExpression.getType()));
    }

    /**
     * Fills setterMap, not getterMap, grouping setter calls by the class of their explicit
     * receiver. Unlike the getter pass, the receiver type is used as declared, without generic
     * resolution, and a receiver with no type is skipped.
     */
    private void extractGetterMap() {
        PsiTreeUtil.findChildrenOfType(this.psiMethod, PsiMethodCallExpression.class)
            .forEach(methodCallExpression -> {
                PsiMethod resolved = methodCallExpression.resolveMethod();
                if (!PsiMethodUtil.isSetter(resolved)) {
                    return;
                }
                PsiExpression qualifierExp = methodCallExpression.getMethodExpression().getQualifierExpression();
                if (Objects.isNull(qualifierExp)) {
                    return;
                }
                PsiType callerType = qualifierExp.getType();
                if (Objects.isNull(callerType)) {
                    return;
                }
                PsiTypeUtil.getOptionalPsiClass(callerType)
                    .ifPresent(callerClass -> {
                        this.setterMap.putIfAbsent(callerClass, new LinkedHashSet<>());
                        this.setterMap.get(callerClass).add(resolved);
                    });
            });
    }

    /**
     * Add a map of a class to all setter parameters to be used
     * The setter parameters of the sub-objects are also filled recursively
     *
     * @param psiElement      psi element
     * @param psiType         psi type
     */
    private void needSetParamsMap(PsiElement psiElement, PsiType psiType) {
        // Resolves the element's type, preferring a cast recorded in typeCasts. It then maps that
        // class to the setter parameters matching getters called on it and recurses into each
        // parameter's type. The class is put before recursing and classes already present are
        // skipped, so each class is expanded once and cyclic object graphs terminate. For example,
        // if order.getCustomer() and customer.getAddress() are called and matching setters exist,
        // Order maps to the setCustomer parameter, Customer to the setAddress parameter, and
        // Address to an empty set.
        PsiType actualType = psiType;
        if (this.typeCasts.containsKey(psiElement)) {
            actualType = this.typeCasts.get(psiElement);
        }
        actualType = PsiTypeUtil.getGenericRealType(actualType, this.selectedClass);
        PsiTypeUtil.getOptionalPsiClass(actualType)
            .filter(realClass -> !this.needSetParamsMap.containsKey(realClass))
            .ifPresent(realClass -> {
                // getters of realClass
                Set<PsiParameter> needSetParams = this.getUsedSetterParams(realClass);
                this.needSetParamsMap.put(realClass, needSetParams);
                needSetParams.forEach(psiParameter -> needSetParamsMap(psiParameter, psiParameter.getType()));
            });
    }

    /**
     * Returns an empty set for a class with no recorded getter calls. Getters are skipped when
     * their return type has no class according to PsiTypeUtil, when they return the class itself,
     * or when they have no paired setter. For each remaining getter, the setter's first parameter
     * is taken.
     */
    private Set<PsiParameter> getUsedSetterParams(PsiClass psiClass) {
        Set<PsiParameter> usedSetterParams = new LinkedHashSet<>();
        if (!this.getterMap.containsKey(psiClass)) {
            return usedSetterParams;
        }
        this.getterMap.get(psiClass).forEach(getter -> {
            PsiTypeUtil.getOptionalPsiClass(getter.getReturnType())
                .filter(returnClass -> !psiClass.equals(returnClass))
                .flatMap(returnClass -> PsiMethodUtil.findSetterByGetter(getter))
                .ifPresent(setter -> {
                    PsiParameter setterParam = PsiMethodUtil.getParameters(setter).get(0);
                    usedSetterParams.add(setterParam);
                });
        });
        return usedSetterParams;
    }

    /**
     * Initialize the UT method name to test + Method name related to naming preferences
     */
    private void setTestMethodNameWithNamingStyle() {
        // Any style other than lower camel case falls back to snake case built from the same
        // camel-case base.
        String nameStyle = UTBotSettingsState.getInstance().getNameStyle();
        if (nameStyle.equals("lower camel case")) {
            this.testMethodName = "test" + CommonContentUtil.uppercaseFirstLetter(this.name);
        } else {
            this.testMethodName = CommonContentUtil.camel2Snake("test"
                + CommonContentUtil.uppercaseFirstLetter(this.name));
        }
    }

    public boolean isOverloaded() {
        return isOverloaded;
    }

    public void setOverloaded(boolean isOverloaded) {
        this.isOverloaded = isOverloaded;
    }

    /**
     * Traverse method call, including new expression
     * Discard the expression whose return type cannot be obtained
     * Truncate - Discard the first half of expression such as firstMethod().secondMethod() - >secondMethod
     *
     * @param mockFramework mock framework
     */
    private void extractMethodCallExpressions(MockFrameworkEnum mockFramework) {
        // Gathers calls, including those found through new expressions. It keeps only calls whose
        // type resolves and whose receiver, if it is a field, has a mockable type. Each survivor
        // is truncated to its last call and, under PowerMock, further to the static call.
        // Collecting into a set merges calls that truncate to the same expression, and it replaces
        // the initial LinkedHashSet, so insertion order is lost.
        List<PsiMethodCallExpression> newExpressionCallExp = PsiMethodUtil.visitNewExpression(this.psiMethod);
        List<PsiMethodCallExpression> psiMethodCallExpList = PsiMethodUtil.visitMethodCallExpression(this.psiMethod);
        psiMethodCallExpList.addAll(newExpressionCallExp);
        this.methodCallExpressions = psiMethodCallExpList.stream()
            .filter(expression -> ReadAction.compute(
                (ThrowableComputable<PsiType, RuntimeException>) expression::getType) != null)
            .filter(expression -> {
                Optional<PsiField> optional = PsiExpressionUtil.getCaller(expression, PsiField.class);
                // Calls not made through a field, such as on locals, parameters or classes, always
                // pass this filter.
                return optional.isEmpty() || PsiTypeUtil.isMockable(optional.get().getType());
            })
            .map(expression -> {
                PsiExpression psiExpression = PsiExpressionUtil.truncatedExpression(expression);
                if (psiExpression instanceof PsiMethodCallExpression) {
                    return (PsiMethodCallExpression) psiExpression;
                } else {
                    return expression;
                }
            })
            .map(expression -> {
                // In PowerMock mode, truncate to the static method call expression
                if (MockFrameworkEnum.POWERMOCK == mockFramework) {
                    PsiExpression psiExpression = PsiExpressionUtil.truncatedStaticExpression(expression);
                    if (psiExpression instanceof PsiMethodCallExpression) {
                        return (PsiMethodCallExpression) psiExpression;
                    }
                }
                return expression;
            })
            .collect(Collectors.toSet());

        // Indexes calls by the class of a simple-name receiver, as in client.send(). Calls on
        // another call's result, or without a receiver, are not indexed. extractCatchSectionMap
        // relies on this index for local variables.
        this.methodCallExpressions.forEach(methodCallExpression -> {
            PsiExpression psiExpression = methodCallExpression.getMethodExpression().getQualifierExpression();
            if (!(psiExpression instanceof PsiReferenceExpression)) {
                return;
            }
            PsiTypeUtil.getOptionalPsiClass(psiExpression.getType()).ifPresent(expressionClass -> {
                this.typeCallMap.putIfAbsent(expressionClass, new LinkedHashSet<>());
                this.typeCallMap.get(expressionClass).add(methodCallExpression);
            });
        });
        // Keeps one expression per distinct static method of each class, the first met in set
        // iteration. The local map tracks methods already seen, while staticMethodCallMap stores
        // the expressions.
        Map<PsiClass, Set<PsiMethod>> staticMethodMap = new HashMap<>();
        this.methodCallExpressions.forEach(expression -> {
            PsiExpressionUtil.getStaticClass(expression).ifPresent(pair -> {
                PsiClass calleePsiClass = pair.getKey();
                PsiMethod calleePsiMethod = pair.getValue();

                // Determine whether the static class needs to be mocked
                if (isNotNeedMock(expression, calleePsiClass)) {
                    return;
                }
                staticMethodMap.putIfAbsent(calleePsiClass, new HashSet<>());
                if (staticMethodMap.get(calleePsiClass).contains(calleePsiMethod)) {
                    return;
                }
                staticMethodMap.get(calleePsiClass).add(calleePsiMethod);
                this.staticMethodCallMap.putIfAbsent(calleePsiClass, new LinkedHashSet<>());
                this.staticMethodCallMap.get(calleePsiClass).add(expression);
            });

        });
    }

    /**
     * True for calls into commons utility methods or classes, JDK classes and enums; such calls
     * are then excluded from staticMethodCallMap.
     */
    private static boolean isNotNeedMock(PsiMethodCallExpression expression,
        PsiClass calleePsiClass) {
        return PsiClassUtil.isCommonsUtilMethod(calleePsiClass, expression)
            || PsiClassUtil.isJDKMethod(calleePsiClass)
            || PsiClassUtil.isCommonsUtilClass(calleePsiClass)
            || calleePsiClass.isEnum();
    }

    /**
     * Add expressions that may throw exceptions in the method
     *
     * @param autowiredFields autowired fields
     */
    private void extractCatchSectionMap(Set<PsiField> autowiredFields) {
        // For each catch clause, looks at the calls inside its try block. It keeps those whose
        // chain starts at a method parameter or an autowired field, or at a local variable whose
        // call was indexed in typeCallMap, so it must run after extractMethodCallExpressions.
        Collection<PsiCatchSection> catchSections = PsiTreeUtil.findChildrenOfType(this.psiMethod, PsiCatchSection.class);
        catchSections.forEach(catchSection -> {
            PsiTryStatement tryStatement = catchSection.getTryStatement();
            PsiCodeBlock tryBlock = tryStatement.getTryBlock();
            Collection<PsiMethodCallExpression> callExpressions = PsiTreeUtil.findChildrenOfType(tryBlock, PsiMethodCallExpression.class);
            callExpressions.forEach(methodCallExpression -> {
                // The first visible leaf of a call starts its chain, and that leaf's parent is the
                // reference to check. In client.fetch().parse() the leaf is client, whose parent
                // reference resolves to the variable. In new X().run() the parent is a new
                // expression, so the call is not kept. requireNonNull throws if the call has no
                // visible leaf.
                PsiElement visibleFirst = Objects.requireNonNull(PsiTreeUtil.getDeepestVisibleFirst(methodCallExpression)).getParent();
                if (!(visibleFirst instanceof PsiReferenceExpression)) {
                    return;
                }
                PsiReferenceExpression referenceExpression = (PsiReferenceExpression) visibleFirst;
                PsiElement resolved = referenceExpression.resolve();
                boolean isNeedPut = false;
                if (this.psiParameters.contains(resolved)
                    || autowiredFields.contains(resolved)) {
                    isNeedPut = true;
                } else if (resolved instanceof PsiLocalVariable) {
                    PsiType resolvedType = ((PsiLocalVariable) resolved).getType();
                    isNeedPut = PsiTypeUtil.getOptionalPsiClass(resolvedType)
                        .filter(resolvedClass -> this.typeCallMap.containsKey(resolvedClass)
                            && this.typeCallMap.get(resolvedClass).contains(methodCallExpression))
                        .isPresent();
                }
                if (!isNeedPut) {
                    return;
                }
                this.catchSectionMap.putIfAbsent(catchSection, new LinkedHashSet<>());
                // A call nested inside one already recorded for this catch clause, such as a call
                // used as an argument, is not added separately.
                if (this.catchSectionMap.get(catchSection).stream()
                    .noneMatch(exp -> PsiTreeUtil.isAncestor(exp, methodCallExpression, true))) {
                    this.catchSectionMap.get(catchSection).add(methodCallExpression);
                }
            });
        });
    }

    /**
     * The call expression of the merger method of the current class
     *
     * @param visitedMethod   visited methods
     * @param autowiredFields autowired fields
     */
    private void mergeCalleeClassMethods(Map<PsiMethod, ClassMethod> visitedMethod,
        Set<PsiField> autowiredFields) {
        // Only calls resolving to methods declared directly in the same class are merged, since
        // getMethods excludes inherited ones. Each callee is built once through visitedMethod with
        // a null mock framework, so PowerMock truncation does not apply to its calls. Calls,
        // null-checked types, getters, catch sections, call indexes, casts, assignments, setter
        // parameters and setter maps are merged; return getters and setters, constants and mock
        // fields are not.
        Set<PsiMethod> psiMethods = new HashSet<>(Arrays.asList(this.psiClass.getMethods()));
        PsiTreeUtil.findChildrenOfType(this.psiMethod, PsiMethodCallExpression.class).forEach(callExpression -> {
            PsiMethod resolveMethod = callExpression.resolveMethod();
            if (Objects.isNull(resolveMethod)) {
                return;
            }
            if (!psiMethods.contains(resolveMethod)) {
                return;
            }
            ClassMethod classMethod;
            if (visitedMethod.containsKey(resolveMethod)) {
                classMethod = visitedMethod.get(resolveMethod);
            } else {
                classMethod = new ClassMethod(resolveMethod, this.selectedClass);
                classMethod.construct(visitedMethod, autowiredFields, null);
            }
            // Each callee merged its own callees during its construct, so calls reached through
            // several levels within the same class end up here as well.
            this.methodCallExpressions.addAll(classMethod.getMethodCallExpressions());
            this.nullCheckTypes.addAll(classMethod.getNullCheckTypes());
            this.getters.addAll(classMethod.getGetters());
            CommonUtil.mergeMapSet(classMethod.getCatchSectionMap(), this.catchSectionMap);
            CommonUtil.mergeMapSet(classMethod.getTypeCallMap(), this.typeCallMap);
            CommonUtil.mergeMapSet(classMethod.getStaticMethodCallMap(), this.staticMethodCallMap);
            CommonUtil.mergeMapSet(classMethod.getGetterMap(), this.getterMap);
            CommonUtil.mergeMap(classMethod.getTypeCastMap(), this.typeCastMap);
            CommonUtil.mergeMap(classMethod.getTypeCasts(), this.typeCasts);
            CommonUtil.mergeMap(classMethod.getAssignments(), this.assignments);
            CommonUtil.mergeMapSet(classMethod.getNeedSetParamsMap(), this.needSetParamsMap);
            CommonUtil.mergeMapSet(classMethod.getSetterMap(), this.setterMap);
        });
    }

    /**
     * Walks every element of the method. For each == or != comparison with a null operand, it
     * records the type of the other operand; for example, if (user == null) adds the type of user.
     */
    private void extractNullCheckTypes() {
        this.psiMethod.accept(new PsiRecursiveElementVisitor() {
            @Override
            public void visitElement(@NotNull PsiElement element) {
                if (element instanceof PsiBinaryExpression) {
                    PsiBinaryExpression binaryExpression = (PsiBinaryExpression) element;

                    IElementType tokenType = binaryExpression.getOperationSign().getTokenType();

                    // 如果运算符为 "==" 或 "!="，则检查等式的任一侧是否为 "null"
                    if (tokenType == JavaTokenType.EQEQ || tokenType == JavaTokenType.NE) {
                        PsiExpression lOperand = binaryExpression.getLOperand();
                        PsiExpression rOperand = binaryExpression.getROperand();

                        // Incomplete code can leave the right operand missing; such a comparison
                        // is skipped.
                        if (Objects.isNull(rOperand)) {
                            return;
                        }

                        // 如果左操作数为 "null"，则我们知道右操作数可能为 null
                        if (PsiTypeUtil.isNull(lOperand.getType())) {
                            nullCheckTypes.add(rOperand.getType());
                        }

                        // 如果右操作数为 "null"，则我们知道左操作数可能为 null
                        if (PsiTypeUtil.isNull(rOperand.getType())) {
                            nullCheckTypes.add(lOperand.getType());
                        }
                    }
                }

                // Descending into children is what reaches nested comparisons; without this call
                // only the method element itself would be visited.
                super.visitElement(element);
            }
        });
    }

    /**
     * Type-level counterpart of extractTypeCasts that fills typeCastMap keyed by type rather than
     * by element. The operand type of each cast over a call maps to the cast type, and generic
     * parameter, getter return and type element types map to their resolved types. Because keys
     * are types, two casts from the same operand type keep only the last one processed.
     */
    private void extractTypeCastMap() {
        Collection<PsiTypeCastExpression> castExpressions = PsiTreeUtil.findChildrenOfType(this.psiMethod, PsiTypeCastExpression.class);
        for (PsiTypeCastExpression castExpression : castExpressions) {
            PsiExpression operand = castExpression.getOperand();
            if (!(operand instanceof PsiMethodCallExpression)) {
                continue;
            }
            PsiType parentType = operand.getType();
            PsiType castType = castExpression.getCastType().getType();
            this.typeCastMap.put(parentType, castType);
        }

        // 参数为泛型
        this.psiParameters.forEach(psiParameter -> {
            PsiType parameterType = psiParameter.getType();
            if (PsiTypeUtil.isGenericsType(parameterType)) {
                PsiType actualType = PsiTypeUtil.getGenericRealType(parameterType, this.selectedClass);
                this.typeCastMap.put(parameterType, actualType);
            }
        });

        // Process getter return value generics
        this.getterMap.forEach((psiClass, getters) -> getters.forEach(getter -> {
            PsiType returnType = getter.getReturnType();
            if (PsiTypeUtil.isGenericsType(returnType)) {
                PsiType actualType = PsiTypeUtil.getGenericRealType(returnType, psiClass);
                this.typeCastMap.put(returnType, actualType);
            }
        }));

        // 处理局部变量或者是方法调用返回值泛型
        PsiTreeUtil.findChildrenOfType(this.psiMethod, PsiTypeElement.class)
            .forEach(psiTypeElement -> {
                PsiType type = psiTypeElement.getType();
                PsiTypeUtil.getTypes(type).stream().filter(PsiTypeUtil::isGenericsType)
                    .forEach(genericType -> {
                        PsiType actualType = PsiTypeUtil.getGenericRealType(genericType, this.selectedClass);
                        this.typeCastMap.put(genericType, actualType);
                    });
            });
    }
}
