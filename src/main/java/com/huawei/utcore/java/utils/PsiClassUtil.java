package com.huawei.utcore.java.utils;

import com.huawei.utcore.common.utils.CommonContentUtil;
import com.huawei.utcore.common.utils.Constant;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.bean.AvailabilityEnum;
import com.huawei.utcore.java.codegen.template.model.ClassMethod;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.JavaTokenType;
import com.intellij.psi.PsiAssignmentExpression;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiForStatement;
import com.intellij.psi.PsiForeachStatement;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMember;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.PsiNewExpression;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.PsiReferenceList;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiTypeElement;
import com.intellij.psi.impl.light.LightFieldBuilder;
import com.intellij.psi.impl.light.LightParameter;
import com.intellij.psi.impl.source.PsiClassReferenceType;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.ClassUtil;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiTypesUtil;
import com.intellij.refactoring.psi.SearchUtils;
import com.intellij.util.ThrowableRunnable;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;

/**
 * psi class utility class
 *
 */
public class PsiClassUtil {
    /**
     * Retrieves a list of all constructors (public or non-public) declared in the specified class.
     *
     * @param psiClass the psi class containing the constructors.
     * @return a list of {@code PsiMethod} objects representing the constructors of the class.
     *         If the input class is {@code null}, returns an empty list.
     */
    public static List<PsiMethod> getConstructors(PsiClass psiClass) {
        if (psiClass != null) {
            return Arrays.asList(psiClass.getConstructors());
        }
        return Collections.emptyList();
    }

    /**
     * Find the max public constructor of the psiClass
     *
     * @param psiClass psiClass
     * @return Max public constructor
     */
    public static Optional<PsiMethod> getMaxConstructor(PsiClass psiClass) {
        // Sorts public constructors by parameter count, largest first, so the first element is the
        // one with the most parameters; ties keep the order returned by getConstructors. Private,
        // protected and package-private constructors are never considered here.
        List<PsiMethod> sortedPublicConstructors = getConstructors(psiClass).stream().filter(c -> c.hasModifierProperty(
                PsiModifier.PUBLIC)).sorted((o1, o2) -> PsiMethodUtil.getParameters(o2).size() - PsiMethodUtil.getParameters(
                o1).size()).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(sortedPublicConstructors)) {
            return Optional.of(sortedPublicConstructors.get(0));
        }
        return Optional.empty();
    }

    /**
     * Find the minimum non-private constructor of the psiClass
     *
     * @param psiClass psiClass
     * @return Minimum non-private constructor
     */
    public static Optional<PsiMethod> getMinConstructor(PsiClass psiClass) {
        // Starts from the sorted list, so the relative order by parameter count is kept after
        // private constructors are removed.
        List<PsiMethod> sortedPublicConstructors = getSortedConstructors(psiClass).stream()
                .filter(constructor -> !constructor.hasModifierProperty(PsiModifier.PRIVATE))
                .collect(Collectors.toList());
        return getMinConstructor(psiClass, sortedPublicConstructors);
    }

    /**
     * Find the minimum constructor of the psiClass, private ones included
     *
     * @param psiClass psiClass
     * @return Minimum constructor
     */
    public static Optional<PsiMethod> getMinConstructorWithPrivate(PsiClass psiClass) {
        List<PsiMethod> sortedConstructors = getSortedConstructors(psiClass);
        return getMinConstructor(psiClass, sortedConstructors);
    }

    /**
     * getSortedConstructor
     *
     * @param psiClass psiClass
     * @return List<PsiMethod> sorted constructor
     */
    public static List<PsiMethod> getSortedConstructors(PsiClass psiClass) {
        // Drops any constructor whose parameter types mention the class itself, such as a copy
        // constructor, since building an argument of the same class would need an instance first.
        // Types nested inside a parameter, like a generic argument, are also checked because every
        // type element under the parameter is inspected. The rest is sorted by ascending parameter
        // count, so a no-argument constructor comes first when present.
        return getConstructors(psiClass).stream()
                .filter(c -> Stream.of(c.getParameterList().getParameters()).noneMatch(
                        parameter -> PsiTreeUtil.findChildrenOfType(parameter, PsiTypeElement.class)
                                .stream()
                                .map(element -> PsiTypeUtil.getPsiClass(element.getType()))
                                .anyMatch(psiClass::equals)))
                .sorted(Comparator.comparingInt(method -> PsiMethodUtil.getParameters(method).size()))
                .collect(Collectors.toList());
    }

    /**
     * getMinConstructor
     *
     * @param psiClass psiClass
     * @param sortedConstructors List<PsiMethod> from sorted constructor
     * @return Optional<PsiMethod> Constructor
     */
    private static Optional<PsiMethod> getMinConstructor(PsiClass psiClass, List<PsiMethod> sortedConstructors) {
        // An empty list gives an empty result, which also covers a null class through
        // getConstructors.
        if (CollectionUtils.isEmpty(sortedConstructors)) {
            return Optional.empty();
        }
        // BigDecimal constructor needs special treatment
        if (Objects.equals(psiClass.getQualifiedName(), "java.math.BigDecimal")) {
            // For BigDecimal only a constructor with exactly one parameter of type int is
            // accepted, and the result may be empty even when other constructors exist. The list
            // is sorted by parameter count, so the first match is returned.
            return sortedConstructors.stream()
                    .filter(miniCon -> {
                        PsiParameter[] psiParameters = miniCon.getParameterList().getParameters();
                        // A constructor with no parameters would reach the index below and fail,
                        // so this guard relies on BigDecimal declaring no such constructor.
                        if (psiParameters.length > 1) {
                            return false;
                        }
                        return psiParameters[0].getType().getPresentableText().equals("int");
                    })
                    .findFirst();
        }
        // Otherwise the constructor with the fewest parameters is returned.
        return Optional.of(sortedConstructors.get(0));
    }

    /**
     * Retrieves a constant instance field from the specified class.
     * This method searches for a public static final field that holds an instance of the class,
     * typically corresponding to the Singleton pattern.
     *
     * @param psiClass the psi class to search for the constant instance field.
     * @return an {@code Optional} containing the {@code PsiField} representing the constant instance,
     *         or an empty {@code Optional} if no such field is found.
     */
    public static Optional<PsiField> getConstantInstance(PsiClass psiClass) {
        // A field qualifies only if its type resolves to this same class and it is public, static
        // and final.
        return Stream.of(psiClass.getFields())
                .filter(field -> psiClass.equals(PsiTypeUtil.getPsiClass(field.getType())))
                .filter(field -> PsiUtil.isPublicStatic(field) && field.hasModifierProperty(PsiModifier.FINAL))
                .filter(psiField -> {
                    // When the initializer is a new expression, its resolved constructor must
                    // belong to this class by simple name; an unresolved constructor rejects the
                    // field. Any other initializer, including none or a factory call, is accepted.
                    // The first field in declaration order wins.
                    PsiExpression expression = psiField.getInitializer();
                    if (expression instanceof PsiNewExpression) {
                        PsiNewExpression newExpression = (PsiNewExpression) expression;
                        PsiMethod constructor = newExpression.resolveConstructor();
                        if (constructor == null) {
                            return false;
                        }
                        return constructor.getName().equals(psiClass.getName());
                    }
                    return true;
                })
                .findFirst();
    }

    /**
     * Retrieves all superclasses of the specified class.
     * This method traverses the class hierarchy and collects all superclasses until it reaches a top-level class.
     *
     * @param psiClass the psi class whose superclasses are to be retrieved.
     * @return a list of {@code PsiClass} objects representing the superclasses.
     *         The list will be empty if the specified class has no superclasses.
     */
    public static List<PsiClass> getSuperClasses(PsiClass psiClass) {
        List<PsiClass> superClasses = new ArrayList<>();
        // Walks superclasses nearest first; the list may include java.lang.Object when the PSI
        // resolves it.
        for (PsiClass superClass = psiClass.getSuperClass(); superClass != null;
             superClass = superClass.getSuperClass()) {
            superClasses.add(superClass);
        }
        return superClasses;
    }

    /**
     * Check whether the psiClass should be skipped
     *
     * @param psiClass psiClass
     * @return true if the class is not supported and should be skipped
     */
    public static boolean isSkipCheckedClass(PsiClass psiClass) {
        // Anything other than SUPPORTED counts as skipped, so any new AvailabilityEnum value is
        // skipped by default.
        return CheckUtil.checkPsiClass(psiClass) != AvailabilityEnum.SUPPORTED;
    }

    /**
     * Check if the PSI class file is located within the project and not part of an external library.
     *
     * @param psiClass the PSI class to check.
     * @return true if the class file is in the project and not from an external library, false otherwise.
     */
    public static boolean isProjectFileExcludeLib(PsiClass psiClass) {
        Project project = psiClass.getProject(); // Obtain the project of the class
        VirtualFile file = psiClass.getContainingFile().getVirtualFile(); // Get the virtual file of the class

        // Classes with no backing virtual file, such as in-memory or light classes, are treated as
        // not part of the project.
        if (file == null) {
            return false; // If the class has no virtual file, return false
        }

        // Check if the class file is within the project directory and not an external library
        return ModuleUtilCore.projectContainsFile(project, file, false);
    }

    /**
     * has test file
     *
     * @param aClass aClass
     * @return boolean
     */
    public static boolean hasTestFile(PsiClass aClass) {
        // True if any of the test source roots holds a matching test file.
        List<String> testSources = FileUtil.getTestSources(aClass);
        return testSources.stream()
                .anyMatch(sourcePath -> PsiClassUtil.hasTestFile(aClass, sourcePath));
    }

    /**
     * Same as the overload above, but takes test source roots already resolved by the caller so
     * they are not looked up again for every class.
     */
    public static boolean hasTestFile(PsiClass aClass, List<String> testSources) {
        return testSources.stream()
                .anyMatch(sourcePath -> PsiClassUtil.hasTestFile(aClass, sourcePath));
    }

    /**
     * has test file
     *
     * @param aClass  aClass
     * @param pkgPath pkgPath
     * @return boolean
     */
    private static boolean hasTestFile(PsiClass aClass, String pkgPath) {
        // The class name goes into the regular expression unescaped; Java identifiers can contain
        // '$', which would be read as a pattern anchor.
        String className = aClass.getName();
        File pkgDir = new File(pkgPath);
        // A missing source root simply means no test file.
        if (!pkgDir.exists()) {
            return false;
        }
        // Scans the whole tree recursively with no extension filter, so the cost grows with the
        // size of the test root.
        Iterator<File> iterator = FileUtils.iterateFiles(pkgDir, null, true);
        while (iterator.hasNext()) {
            File file = iterator.next();
            // Matches the name, then "Test", then optional digits, then ".java", in any
            // subdirectory. For example, for Foo it matches FooTest.java and FooTest2.java but not
            // FooTests.java or FooIT.java.
            if (file.getName().matches(className + "Test[0-9]*\\.(java)")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Determines if a given PSI class is annotated as a Spring-managed bean.
     * This method checks the class against a predefined list of stereotype and configuration annotations,
     * which are commonly used in Spring to define beans.
     *
     * @param aClass the PSI class to be examined.
     * @return {@code true} if the class is annotated with any Spring stereotype annotation, {@code false} otherwise.
     */
    public static boolean isSpringBean(PsiClass aClass) {
        // Matching uses fully qualified names; the MyBatis Mapper annotation is counted as a bean
        // here as well.
        List<String> beanAnnotations = Arrays.asList(
                // stereotype
                "org.springframework.web.bind.annotation.RestController",
                "org.springframework.stereotype.Controller",
                "org.springframework.stereotype.Service",
                "org.springframework.stereotype.Repository",
                "org.springframework.stereotype.Component",
                // configuration
                "org.springframework.context.annotation.Configuration",
                "org.springframework.web.bind.annotation.ControllerAdvice",
                "org.springframework.web.bind.annotation.RestControllerAdvice",
                "org.springframework.boot.autoconfigure.AutoConfiguration",
                "org.apache.ibatis.annotations.Mapper"
        );

        for (String beanAnnotation : beanAnnotations) {
            if (aClass.hasAnnotation(beanAnnotation)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if the given expression represents a call to an emptiness check method of a "*Utils" class,
     * such as isEmpty or isNotBlank.
     *
     * @param psiClass The class declaring the called method.
     * @param expression The expression to be checked.
     * @return true if the expression is such a utility method call, false otherwise.
     */
    public static boolean isCommonsUtilMethod(PsiClass psiClass, PsiExpression expression) {
        // checkMethodCall rules out a null class, an unnamed class, a non-call expression and an
        // unresolved method, which makes the cast and the getName calls below safe.
        if (!checkMethodCall(psiClass, expression)) {
            return false;
        }
        PsiMethodCallExpression callExpression = (PsiMethodCallExpression) expression;
        PsiMethod method = callExpression.resolveMethod();
        // Both patterns must match the whole name. For example, StringUtils.isNotBlank and
        // CollectionUtils.isEmpty match, while StringUtil.isEmpty or isEmptyOrNull do not.
        return psiClass.getName().matches(".*Utils") &&
                method.getName().matches("is.*(Empty|Blank)");
    }

    private static boolean checkMethodCall(PsiClass psiClass, PsiExpression expression) {
        if (psiClass == null || psiClass.getName() == null || psiClass.getQualifiedName() == null) {
            return false;
        }

        if (!(expression instanceof PsiMethodCallExpression)) {
            return false;
        }

        PsiMethodCallExpression callExpression = (PsiMethodCallExpression) expression;
        PsiMethod method = callExpression.resolveMethod();

        return method != null;
    }

    /**
     * Checks if the given class belongs to the Java Development Kit (JDK) by examining its package name.
     * This method considers any class within the "java." package as part of the JDK, excluding those in the "java.sql." package.
     *
     * @param originPsiClass The PSI class to be checked.
     * @return true if the class is part of the JDK, false otherwise.
     */
    public static boolean isJDKMethod(PsiClass originPsiClass) {
        if (originPsiClass == null) {
            return false;
        }
        String qualifiedName = originPsiClass.getQualifiedName();
        // The java.sql package is deliberately excluded from the JDK check, so its classes fall
        // outside this test even though they ship with the JDK.
        return qualifiedName != null && qualifiedName.startsWith("java.")
                && !qualifiedName.startsWith("java.sql.");
    }

    /**
     * Checks if the given class is a common utility class by its class name.
     * This method is useful for identifying utility classes that are frequently used in a project.
     *
     * @param originPsiClass The PSI class to be checked.
     * @return true if the class is a common utility class, false otherwise.
     */
    public static boolean isCommonsUtilClass(PsiClass originPsiClass) {
        if (originPsiClass == null) {
            return false;
        }
        String clzName = originPsiClass.getName();
        // The lookup uses the simple name, so any class that shares a name with an entry counts,
        // whatever its package.
        return clzName != null && Constant.UNMOCKABLE_UTIL_CLASSES.contains(clzName);
    }

    /**
     * Generates a variable name for a class instance
     *
     * @param psiClass the PSI class to generate the variable name for
     * @return the generated variable name
     */
    public static String getClassVarName(PsiClass psiClass) {
        return getClassVarName(psiClass.getName());
    }

    public static String getClassVarName(String name) {
        // If the name is a Java keyword after lowercasing, "Var" is appended to keep it a legal
        // identifier. For example, Class becomes class and then classVar.
        String var = CommonContentUtil.lowercaseFirstLetter(name);
        if (Constant.JAVA_KEY_WORDS.contains(var)) {
            var = var + "Var";
        }
        return var;
    }

    /**
     * Finds the outermost class containing the given inner class.
     * This method iteratively traverses nested classes until it reaches the topmost containing class.
     *
     * @param psiClass The PSI class to start the search.
     * @return The outermost PSI class that contains the given inner class.
     */
    public static @NotNull PsiClass getOuterClass(PsiClass psiClass) {
        // A top-level class is returned as it is.
        PsiClass containing = psiClass.getContainingClass();
        if (containing == null) {
            return psiClass;
        }
        // Climbs until the enclosing class has no container, so for A.B.C it returns A. The null
        // check only matters if the loop would reach past the top.
        while (containing != null && isInnerClass(containing)) {
            containing = containing.getContainingClass();
        }
        return containing;
    }

    /**
     * Retrieves the public static method used to obtain a singleton instance from the given class.
     *
     * @param classType The PSI class for which to find the singleton-like method.
     * @return An Optional containing the public static instance retrieval method if found, otherwise an empty Optional.
     */
    public static Optional<PsiMethod> getPublicInstanceMethod(PsiClass classType) {
        if (classType == null) {
            return Optional.empty();
        }
        // Interfaces, enums, abstract classes and simple types never report a getInstance method.
        if (ReadAction.compute(classType::isInterface)
                || ReadAction.compute(classType::isEnum)
                || ReadAction.compute(() -> classType.hasModifierProperty(PsiModifier.ABSTRACT))
                || PsiTypeUtil.isSimpleType(PsiTypesUtil.getClassType(classType))) {
            return Optional.empty();
        }
        // Each PSI access is wrapped in a read action so this can be called from threads that do
        // not hold the read lock.
        List<PsiMethod> methods = List.of(ReadAction.compute(classType::getMethods));
        for (PsiMethod method : methods) {
            // Only a public static getInstance method with no parameters counts.
            if (!PsiUtil.isPublicStatic(method) || ReadAction.compute(method::hasParameters)) {
                continue;
            }
            if (!ReadAction.compute(method::getName).equals("getInstance")) {
                continue;
            }
            PsiType returnType = ReadAction.compute(method::getReturnType);
            // The return type must resolve to this exact class; a raw supertype or an interface
            // return type is skipped.
            if (returnType instanceof PsiClassReferenceType) {
                PsiClassReferenceType psiClassReferenceType = (PsiClassReferenceType) returnType;
                PsiClass resolvedClass = ReadAction.compute(psiClassReferenceType::resolve);
                if (!classType.equals(resolvedClass)) {
                    continue;
                }
                return Optional.of(method);
            }
        }
        return Optional.empty();
    }

    /**
     * Determines which setter parameters are needed for a given class based on their usage in a method.
     * This method returns the set of parameters identified as necessary for invoking the specified method.
     *
     * @param psiClass       The PSI class from which setter parameters are considered.
     * @param classMethod The method used to identify the required parameters.
     * @return A list of {@code PsiParameter} objects representing the setter parameters that are needed.
     */
    public static List<PsiParameter> needSetParams(PsiClass psiClass, ClassMethod classMethod) {
        // Returns a new mutable list, not a shared empty one, so callers may add to it.
        if (psiClass == null) {
            return new ArrayList<>();
        }
        // Gets the setter parameters of the fields not covered by a constructor or builder
        List<PsiParameter> setterParameters = getUncoveredSetterParams(psiClass);

        // Gets the setter parameters recorded as needed for this class
        Map<PsiClass, Set<PsiParameter>> usedSetterParamMap = classMethod.getNeedSetParamsMap();
        Set<PsiParameter> usedParameters = usedSetterParamMap.get(psiClass);
        // Merges the recorded parameters into the uncovered setter parameters, then keeps only the
        // recorded ones. The result is the recorded set, ordered with existing uncovered entries
        // first. If nothing is recorded for the class the result is empty.
        if (CollectionUtils.isNotEmpty(usedParameters)) {
            usedParameters.stream()
                    .filter(usedParameter -> !setterParameters.contains(usedParameter))
                    .forEach(setterParameters::add);
            setterParameters.retainAll(usedParameters);
        } else {
            setterParameters.clear();
        }
        return setterParameters;
    }

    private static List<PsiParameter> getUncoveredSetterParams(PsiClass psiClass) {
        if (psiClass == null) {
            return Collections.emptyList();
        }
        // A setter here is a public instance method with one parameter, returning void or a type
        // whose presentable text equals the class's simple name, named "set" followed by an
        // uppercase letter. Inherited methods are included.
        List<PsiMethod> setters = Arrays.stream(psiClass.getAllMethods())
                .filter(m -> !m.hasModifierProperty(PsiModifier.STATIC))
                .filter(m -> m.hasModifierProperty(PsiModifier.PUBLIC))
                .filter(m -> m.hasParameters() && PsiMethodUtil.getParameters(m).size() == 1)
                .filter(m -> m.getReturnType() != null)
                .filter(m -> PsiTypeUtil.isVoid(m.getReturnType())
                        || m.getReturnType().getPresentableText().equals(psiClass.getName()))
                .filter(m -> m.getName().matches("set[A-Z]\\w*")).collect(Collectors.toList());
        // With no declared constructors, every setter parameter counts as uncovered.
        if (ArrayUtils.isEmpty(psiClass.getConstructors())) {
            return setters.stream()
                    .map(m -> PsiMethodUtil.getParameters(m).get(0))
                    .collect(Collectors.toList());
        }
        Optional<PsiClass> builderClass = getBuilderClass(psiClass);
        // When a builder is present, the builder's public one-argument methods that return the
        // builder and are named after a declared field of the outer class are used instead of
        // setters.
        if (builderClass.isPresent()) {
            PsiClass innerClz = builderClass.get();
            setters = Arrays.stream(innerClz.getAllMethods())
                    .filter(m -> m.hasModifierProperty(PsiModifier.PUBLIC))
                    .filter(m -> m.hasParameters() && PsiMethodUtil.getParameters(m).size() == 1)
                    .filter(m -> m.getReturnType() != null && innerClz.equals(
                            PsiTypesUtil.getPsiClass(m.getReturnType())))
                    .filter(m -> Arrays.stream(psiClass.getFields())
                            .anyMatch(field -> field.getName().equals(m.getName())))
                    .collect(Collectors.toList());
            return setters.stream()
                    .map(m -> PsiMethodUtil.getParameters(m).get(0))
                    .collect(Collectors.toList());
        }
        // Get the constructor args
        Optional<PsiMethod> constructor = getMinConstructor(psiClass);
        List<PsiParameter> constructorParams = new ArrayList<>();
        if (constructor.isPresent()) {
            constructorParams = PsiMethodUtil.getParameters(constructor.get());
        }
        // Filter the uncovered fields by constructor
        List<PsiParameter> finalConstructorParams = constructorParams;
        List<PsiField> uncoveredFields = Arrays.stream(psiClass.getAllFields())
                .filter(field -> finalConstructorParams.stream()
                        .noneMatch(parameter -> parameter.getName().equals(field.getName())))
                .collect(Collectors.toList());
        // Keeps setters named "set" plus a capitalized uncovered field name. For example, field
        // userId maps to setUserId.
        setters = setters.stream()
                .filter(m -> uncoveredFields.stream().anyMatch(field -> m.getName()
                        .equals("set" + CommonContentUtil.uppercaseFirstLetter(field.getName()))))
                .collect(Collectors.toList());
        return setters.stream().map(m -> PsiMethodUtil.getParameters(m).get(0))
                .collect(Collectors.toList());
    }

    /**
     * return psiClass is useConstructor
     *
     * @param classType   classType
     * @param sourceClass sourceClass
     * @return psiClass is useConstructor
     */
    public static boolean isUseConstructor(PsiClass classType, PsiClass sourceClass) {
        if (sourceClass == null) {
            return false;
        }
        // A null class, an interface, an enum, an abstract class or a simple type is never built
        // through a constructor.
        if (classType == null
                || ReadAction.compute(classType::isInterface)
                || ReadAction.compute(classType::isEnum)
                || ReadAction.compute(() -> classType.hasModifierProperty(PsiModifier.ABSTRACT))
                || PsiTypeUtil.isSimpleType(PsiTypesUtil.getClassType(classType))) {
            return false;
        }

        // Any @Autowired field, including inherited ones, means the instance is not built through
        // a constructor here.
        boolean hasAutowiredField = Stream.of(classType.getAllFields())
                .anyMatch(field -> field.hasAnnotation("org.springframework.beans.factory.annotation.Autowired"));
        if (hasAutowiredField) {
            return false;
        }

        // No declared constructor means the implicit default one is used.
        if (ArrayUtils.isEmpty(classType.getConstructors())) {
            return true;
        }

        // The smallest non-private constructor must have no generic parameter types and be
        // accessible from sourceClass; without such a constructor the result is false.
        Optional<PsiMethod> optional = getMinConstructor(classType);
        if (optional.isPresent()) {
            PsiMethod constructor = optional.get();
            return Stream.of(constructor.getParameterList().getParameters())
                    .noneMatch(v -> PsiTypeUtil.isGenericsType(v.getType()))
                    && PsiMethodUtil.isAccessible(constructor, sourceClass);
        }

        return false;
    }

    /**
     * isSingleton
     *
     * @param source source
     * @return is singleton
     */
    public static boolean isSingleton(PsiClass source) {
        return PsiClassUtil.getPublicInstanceMethod(source).isPresent();
    }

    /**
     * Finds all fields in a class that need to be mocked.
     * This method filters out fields that are not suitable for mocking, such as collections within for-loops.
     *
     * @param psiClass The PSI class to extract and check fields from.
     * @return A list of fields that require mocking.
     */
    public static List<PsiField> findMockFields(PsiClass psiClass) {
        List<PsiField> mockFields = new ArrayList<>();
        PsiField[] fields = psiClass.getAllFields();
        for (PsiField field : fields) {
            // Light fields are synthesized rather than written in source and are skipped.
            if (field instanceof LightFieldBuilder) {
                continue;
            }
            // Static final fields are constants and are never mocked.
            if (field.hasModifierProperty(PsiModifier.STATIC) && field.hasModifierProperty(PsiModifier.FINAL)) {
                continue;
            }
            // If the mock field is a collection, it is processed in a loop and the field value is not set
            PsiType type = field.getType();
            if (PsiTypeUtil.isListOrSet(type) && isInForLoop(field)) {
                continue;
            }
            if (!PsiTypeUtil.isMockable(type)) {
                continue;
            }
            mockFields.add(field);
        }
        return mockFields;
    }

    /**
     * is In For Loop
     *
     * @param field PsiField
     * @return boolean
     */
    public static boolean isInForLoop(PsiField field) {
        // An AtomicBoolean is used because the lambda cannot assign a local variable. Every
        // reference is still visited after a match is found.
        AtomicBoolean isInForLoop = new AtomicBoolean(false);
        // Counts only references whose direct parent is the for statement itself, such as the
        // iterated expression of a foreach. A reference used deeper inside the loop body does not
        // count.
        SearchUtils.findAllReferences(field).forEach(reference -> {
            if (!(reference instanceof PsiReferenceExpression)) {
                return;
            }
            PsiElement parent = ((PsiReferenceExpression) reference).getParent();
            if (parent instanceof PsiForStatement || parent instanceof PsiForeachStatement) {
                isInForLoop.set(true);
            }
        });
        return isInForLoop.get();
    }

    /**
     * Find the class properties used
     *
     * @param classType Class to be processed
     * @return List<PsiField>
     */
    public static List<PsiField> findReflectFields(PsiClass classType) {
        List<PsiField> reflectedFields = new ArrayList<>();
        // Abstract class return empty list
        if (classType.hasModifierProperty(PsiModifier.ABSTRACT)) {
            return reflectedFields;
        }
        // Only fields declared in this class are considered; inherited fields are not.
        PsiField[] fields = classType.getFields();
        for (PsiField field : fields) {
            // remove static final
            if (field.hasModifierProperty(PsiModifier.STATIC) && field.hasModifierProperty(PsiModifier.FINAL)) {
                continue;
            }
            // remove literal expression
            PsiExpression initializer = field.getInitializer();
            // Fields initialized with a literal or a negated value are treated as already fixed
            // and are not reflected.
            if (initializer instanceof PsiLiteralExpression || PsiExpressionUtil.isMinus(initializer)) {
                continue;
            }
            // remove mock
            List<PsiField> mockFields = findMockFields(classType);
            // Fields that are not mocked are always reflected.
            if (!mockFields.contains(field)) {
                reflectedFields.add(field);
                continue;
            }
            // mocked fields that are static or final are still set by reflection
            if (field.hasModifierProperty(PsiModifier.STATIC) || field.hasModifierProperty(PsiModifier.FINAL)) {
                reflectedFields.add(field);
            }
        }
        return reflectedFields;
    }

    /**
     * Determines if a given PSI class is annotated as a Spring-managed controller.
     * This method checks the class against the Spring controller stereotype annotations.
     *
     * @param aClass the PSI class to be examined.
     * @return {@code true} if the class is annotated with a Spring controller annotation, {@code false} otherwise.
     */
    public static boolean isController(PsiClass aClass) {
        String[] beanAnnotations = {
                // stereotype
                "org.springframework.web.bind.annotation.RestController",
                "org.springframework.stereotype.Controller"
        };

        for (String beanAnnotation : beanAnnotations) {
            if (aClass.hasAnnotation(beanAnnotation)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Retrieves the set of fields that are assigned within the minimum constructor of the given class.
     * This method identifies assignments within the constructor to class fields by parameters of the constructor.
     *
     * @param fieldClass The PSI class to inspect for constructor-based field assignments.
     * @return A set of PSI fields that are assigned in the constructor by matching parameters.
     */
    public static Set<PsiField> getConstructorFields(PsiClass fieldClass) {
        Set<PsiField> set = new LinkedHashSet<>();
        // Uses the smallest non-private constructor and collects fields assigned with a plain "="
        // whose right side is a reference to one of the constructor's parameters. Compound
        // assignments such as "+=" are ignored.
        PsiClassUtil.getMinConstructor(fieldClass).ifPresent(constructor -> PsiTreeUtil.findChildrenOfType(
                        constructor, PsiAssignmentExpression.class)
                .stream()
                .filter(expression -> {
                    IElementType tokenType = expression.getOperationSign().getTokenType();
                    return tokenType == JavaTokenType.EQ;
                })
                .filter(assignmentExpression -> {
                    PsiExpression rightExpression = assignmentExpression.getRExpression();
                    if (rightExpression instanceof PsiReferenceExpression) {
                        // Light parameters are matched by type instead of by reference
                        return Stream.of(constructor.getParameterList().getParameters())
                                .anyMatch(parameter -> {
                                    // Light parameters cannot be resolved from a reference, so
                                    // they are matched by type instead. This can match any
                                    // same-typed reference, not just the parameter itself.
                                    if (parameter instanceof LightParameter) {
                                        return PsiTypeUtil.isEqual(parameter.getType(), rightExpression.getType());
                                    } else {
                                        return parameter.equals(((PsiReferenceExpression) rightExpression).resolve());
                                    }
                                });
                    }
                    return false;
                })
                .map(PsiAssignmentExpression::getLExpression)
                .filter(leftExpression -> leftExpression instanceof PsiReferenceExpression)
                .map(leftExpression -> (PsiReferenceExpression) leftExpression)
                .forEach(expression -> Stream.of(fieldClass.getAllFields())
                        .filter(field -> field.equals(expression.resolve()))
                        .forEach(set::add)));
        return set;
    }

    /**
     * Retrieves all fields that are either annotated with injection annotations or used by an
     * {@code @Autowired} method of the given class. This method is useful for dependency injection frameworks
     * that need to process or validate the fields that are dependencies of a class.
     *
     * @param fieldClass The PSI class from which to retrieve injected fields.
     * @return A set of PSI fields that are annotated with injection annotations or used by an autowired method.
     */
    public static Set<PsiField> getInjectedFields(PsiClass fieldClass) {
        Set<PsiField> injectedFields = new LinkedHashSet<>();
        // getAllFields may be slow; the slow-operation guard allows it on threads where it would
        // otherwise be reported.
        List<PsiField> allFields = ReadAction.compute((ThrowableComputable<List<PsiField>, RuntimeException>) () ->
                new ArrayList<>(Arrays.asList(fieldClass.getAllFields())));

        // Method level injection
        for (PsiMethod method : fieldClass.getMethods()) {
            if (method.hasAnnotation("org.springframework.beans.factory.annotation.Autowired")) {
                injectedFields.addAll(PsiMethodUtil.usedFields(method, allFields));
            }
        }

        // Field level injection
        for (PsiField field : allFields) {
            if (field.hasAnnotation("org.springframework.beans.factory.annotation.Autowired")
                    || field.hasAnnotation("javax.annotation.Resource")
                    || field.hasAnnotation("javax.inject.Inject")) {
                injectedFields.add(field);
            }
        }

        return injectedFields;
    }

    /**
     * Get all the public static inner classes
     *
     * @param psiClass class to be processed
     * @return List<PsiClass> List of inner classes
     */
    public static List<PsiClass> getInnerClasses(PsiClass psiClass) {
        return Arrays.stream(psiClass.getInnerClasses()).filter(PsiUtil::isPublicStatic).collect(Collectors.toList());
    }

    /**
     * has the mapper file
     *
     * @param psiClass psiClass
     * @return has the mapper file
     */
    public static boolean hasMapper(PsiClass psiClass) {
        if (psiClass == null) {
            return false;
        }
        return psiClass.hasAnnotation("org.springframework.stereotype.Repository") || psiClass.hasAnnotation(
                "org.apache.ibatis.annotations.Mapper");
    }

    /**
     * is java.lang.Class
     *
     * @param psiClass psiClass
     * @return whether the class is java.lang.Class
     */
    public static boolean isClass(PsiClass psiClass) {
        if (psiClass == null) {
            return false;
        }
        return "java.lang.Class".equals(psiClass.getQualifiedName());
    }

    /**
     * getBuilderClass from po of dto
     *
     * @param psiClass psiClass
     * @return builder class
     */
    public static Optional<PsiClass> getBuilderClass(PsiClass psiClass) {
        // Picks the first inner class, inherited ones included, that is public static, has a
        // parameterless method returning the outer class, such as build, and at least one method
        // with parameters returning the inner class itself.
        for (PsiClass anInnerClass : psiClass.getAllInnerClasses()) {
            boolean isBuilderMethod = false;
            int builderMethods = 0;
            for (PsiMethod method : anInnerClass.getMethods()) {
                if (method.getReturnType() != null && PsiTypeUtil.getPsiClass(method.getReturnType()) != null) {
                    boolean hasParams = method.getParameterList().getParametersCount() > 0;
                    if (!hasParams && psiClass.equals(PsiTypeUtil.getPsiClass(method.getReturnType()))) {
                        isBuilderMethod = true;
                    } else {
                        if (hasParams && anInnerClass.equals(PsiTypeUtil.getPsiClass(method.getReturnType()))) {
                            builderMethods++;
                        }
                    }
                }
            }
            if (PsiUtil.isPublicStatic(anInnerClass)
                    && isBuilderMethod
                    && builderMethods > 0) {
                return Optional.of(anInnerClass);
            }
        }
        return Optional.empty();
    }

    /**
     * extractMyBatisPlusInfo
     *
     * @param psiClass Class to be processed
     * @return extractMyBatisPlusInfo
     */
    public static Optional<Pair<PsiClass, PsiClass>> extractMyBatisPlusInfo(PsiClass psiClass) {
        PsiReferenceList extendsList = psiClass.getExtendsList();
        if (extendsList == null) {
            return Optional.empty();
        }
        PsiClassType[] referencedTypes = extendsList.getReferencedTypes();
        // Only the first type in the extends list is inspected.
        if (referencedTypes.length <= 0) {
            return Optional.empty();
        }
        PsiClass resolve = referencedTypes[0].resolve();
        if (resolve != null
                && "com.baomidou.mybatisplus.extension.service.impl.ServiceImpl".equals(resolve.getQualifiedName())) {
            // The ServiceImpl type must have exactly two concrete class type arguments: first the
            // mapper, then the entity. A type variable, an unresolved argument or any other count
            // gives an empty result.
            PsiType[] parameters = referencedTypes[0].getParameters();
            if (parameters.length == 2
                    && parameters[0] instanceof PsiClassReferenceType
                    && parameters[1] instanceof PsiClassReferenceType) {
                if (PsiTypeUtil.isGenericsType(parameters[0]) || PsiTypeUtil.isGenericsType(parameters[1])) {
                    return Optional.empty();
                }
                PsiClass mapper = ((PsiClassReferenceType) parameters[0]).resolve();
                PsiClass entity = ((PsiClassReferenceType) parameters[1]).resolve();
                if (mapper == null || entity == null) {
                    return Optional.empty();
                }
                return Optional.of(Pair.of(mapper, entity));
            }
        } else if (resolve != null && !"java.lang.Object".equals(resolve.getQualifiedName())) {
            return extractMyBatisPlusInfo(resolve);
        }
        return Optional.empty();
    }

    /**
     * findPsiClass
     *
     * @param project project
     * @param name name
     * @return Class information from the build environment
     */
    public static Optional<PsiClass> findPsiClass(Project project, String name) {
        // findPsiClass can return null, hence ofNullable.
        return Optional.ofNullable(ReadAction.compute(
                () -> ClassUtil.findPsiClass(PsiManager.getInstance(project), name)));
    }

    /**
     * Retrieves the top-level class from the given PSI file.
     * This method attempts to find the first class that is a direct child of the PSI file, typically the main class
     * in a Java source file. It handles exceptions and logs any issues that occur during the operation.
     *
     * @param psiFile The PSI file to extract the main class from.
     * @return An Optional containing the main PSI class if found, or an empty Optional if not found or an exception occurs.
     */
    public static Optional<PsiClass> getMainClass(PsiFile psiFile) {
        try {
            // Only the first class that is a direct child of the file is returned; any exception
            // is logged and turned into an empty result.
            PsiClass childOfType = ReadAction.compute((ThrowableComputable<PsiClass, RuntimeException>) () ->
                    ReadAction.compute(() -> PsiTreeUtil.getChildOfType(psiFile, PsiClass.class)));
            return Optional.ofNullable(childOfType);
        } catch (Exception e) {
            LogUtil.info("getMainClass failed", psiFile.getName(), e);
            return Optional.empty();
        }
    }

    /**
     * Retrieves the main class from a given PSI file and verifies that it is valid and matches the file name.
     * This method checks if the PSI file is valid, then retrieves the main class and compares its name to the file name.
     *
     * @param psiFile The PSI file to process.
     * @return An Optional containing the main PSI class if it is valid and matches the file name, or an empty Optional otherwise.
     */
    public static Optional<PsiClass> getValidClass(PsiFile psiFile) {
        if (psiFile == null || !psiFile.isValid()) {
            return Optional.empty();
        }
        AtomicReference<String> fileName = new AtomicReference<>(psiFile.getName());
        // Strips everything from the first dot. For example, Foo.java becomes Foo, and
        // Foo.test.java also becomes Foo.
        if (fileName.get().contains(".")) {
            fileName.set(fileName.get().substring(0, fileName.get().indexOf(".")));
        }
        // The class's name must equal the file's base name exactly; an anonymous or unnamed class
        // is rejected.
        return getMainClass(psiFile).filter(v -> ReadAction.compute(v::getName) != null)
                .filter(v -> ReadAction.compute(v::getName).equals(fileName.get()));
    }

    /**
     * Retrieves a valid class from a virtual file within a project.
     * This method converts a virtual file to its corresponding PSI file and then verifies the main class.
     *
     * @param virtualFile The virtual file to process.
     * @param project The project containing the file.
     * @return An Optional containing the valid PSI class if found, or an empty Optional otherwise.
     */
    public static Optional<PsiClass> getValidClass(VirtualFile virtualFile, Project project) {
        PsiFile psiFile = com.huawei.utcore.common.utils.FileUtils.getPsiFile(virtualFile, project);
        return getValidClass(psiFile);
    }

    /**
     * Retrieves a valid class from a file by converting it to a virtual file and then to a PSI file.
     * This method is used to obtain the main class from a specified file within a project.
     *
     * @param file The file to be processed.
     * @param project The project containing the file.
     * @return An Optional containing the valid PSI class if found, or an empty Optional otherwise.
     */
    public static Optional<PsiClass> getValidClass(File file, Project project) {
        VirtualFile testVirtualFile = com.huawei.utcore.common.utils.FileUtils.getVirtualFile(file, false);
        return getValidClass(testVirtualFile, project);
    }

    /**
     * getPsiClass
     *
     * @param element element
     * @return Class information from psi file
     */
    public static Optional<PsiClass> getPsiClass(PsiElement element) {
        if (element instanceof PsiClass) {
            return Optional.of((PsiClass) element);
        }
        // Non-class elements are resolved through their type; an element with no resolvable class
        // gives an empty result.
        return Optional.ofNullable(PsiTypeUtil.getPsiClass(PsiTypeUtil.getPsiType(element)));
    }

    /**
     * Returns true if the given class can be new an instance. Not work for enum.
     *
     * @param classType class to be check
     * @return boolean
     */
    public static boolean isNewable(PsiClass classType) {
        // Enums count as not newable along with interfaces and abstract classes.
        return !ReadAction.compute(classType::isInterface)
                && !ReadAction.compute(classType::isEnum)
                && !ReadAction.compute(() -> classType.hasModifierProperty(PsiModifier.ABSTRACT));
    }

    /**
     * Parse all static method calls in the static fields and static initializers of psiClass, and add the
     * calleePsiClass to the mockedClass;
     *
     * @param psiClass    Class to be processed
     * @param mockedClass List of mocked callee classes
     */
    public static void parseMockClasses(PsiClass psiClass, Set<PsiClass> mockedClass) {
        Arrays.stream(psiClass.getAllFields())
                .forEach(psiField ->
                        ReadAction.run((ThrowableRunnable<RuntimeException>) () ->
                                PsiClassUtil.analyzeStaticMethodCall(psiField, mockedClass)));
        Arrays.stream(psiClass.getInitializers())
                .forEach(initializer ->
                        ReadAction.run((ThrowableRunnable<RuntimeException>) () ->
                                PsiClassUtil.analyzeStaticMethodCall(initializer, mockedClass)));
    }

    private static void analyzeStaticMethodCall(PsiMember psiMember, Set<PsiClass> mockedClass) {
        // Only static fields and static initializers are analyzed; instance members are ignored.
        if (!psiMember.hasModifierProperty(PsiModifier.STATIC)) {
            return;
        }
        // Each new callee class is added before recursing into its own static members, so the
        // contains check stops infinite recursion on cyclic calls.
        PsiTreeUtil.findChildrenOfType(psiMember, PsiMethodCallExpression.class).forEach(expression ->
                PsiExpressionUtil.getCaller(expression, PsiClass.class)
                        .filter(calleePsiClass -> !mockedClass.contains(calleePsiClass))
                        .ifPresent(calleePsiClass -> {
                            mockedClass.add(calleePsiClass);
                            PsiClassUtil.parseMockClasses(calleePsiClass, mockedClass);
                        }));
    }

    /**
     * Is the given class mockable: true if it is null, an interface, an enum, abstract or a simple type.
     *
     * @param classType Class to be mocked
     * @return Mockable
     */
    public static boolean isMockableClass(PsiClass classType) {
        // Any null class counts as mockable.
        return classType == null
                || ReadAction.compute(classType::isInterface)
                || ReadAction.compute(classType::isEnum)
                || ReadAction.compute(() -> classType.hasModifierProperty(PsiModifier.ABSTRACT))
                || PsiTypeUtil.isSimpleType(PsiTypesUtil.getClassType(classType));
    }

    /**
     * Under getContainingClass class
     *
     * @param psiClass class to be processed
     * @return Superior class
     */
    public static Optional<PsiClass> getContainingClass(PsiClass psiClass) {
        return Optional.ofNullable(psiClass.getContainingClass());
    }

    /**
     * Is it an inner class
     *
     * @param psiClass class to be processed
     * @return boolean inner class
     */
    public static boolean isInnerClass(PsiClass psiClass) {
        if (psiClass == null) {
            return false;
        }
        return psiClass.getContainingClass() != null;
    }

    /**
     * is outer class
     *
     * @param psiClass class to be processed
     * @return boolean outer class
     */
    public static boolean isOuterClass(PsiClass psiClass) {
        if (psiClass == null) {
            return false;
        }
        return psiClass.getContainingClass() == null;
    }

    /**
     * test methods
     *
     * @param testClass test class
     * @return test method list
     */
    @NotNull
    public static List<PsiMethod> getTestMethods(PsiClass testClass) {
        return Stream.of(ReadAction.compute(testClass::getMethods))
                .filter(PsiMethodUtil::isTest)
                .collect(Collectors.toList());
    }


    /**
     * Retrieves all methods in the given test class that are identified as tests,
     * either by {@code PsiMethodUtil.isTest} or by {@code PsiMethodUtil.isSimpleTestMethod}.
     *
     * @param testClass the test class from which to extract test methods
     * @return a list of test methods in the test class
     */
    public static List<PsiMethod> getTestMethodsByName(PsiClass testClass) {
        return Stream.of(ReadAction.compute(testClass::getMethods)).filter(
                        method -> PsiMethodUtil.isTest(method) || PsiMethodUtil.isSimpleTestMethod(method))
                .collect(Collectors.toList());
    }

    /**
     * getTestMethodsByNameV2
     *
     * @param testClass psiClass
     * @return List of test methods
     */
    public static List<PsiElement> getTestMethodsByNameV2(PsiClass testClass) {
        return Stream.of(ReadAction.compute(testClass::getMethods))
                .filter(method -> PsiMethodUtil.isTest(method) || PsiMethodUtil.isSimpleTestMethod(method))
                .collect(Collectors.toList());
    }

    /**
     * get all Classes recursively from InnerClass
     *
     * @param psiFile Class to be processed
     * @return All classes corresponding to psifile
     */
    public static List<PsiClass> getAllClassesRecursive(PsiFile psiFile) {
        List<PsiClass> classes = new ArrayList<>();
        if (psiFile instanceof PsiJavaFile) {
            PsiJavaFile javaFile = (PsiJavaFile) psiFile;
            PsiClass[] topLevelClasses = ReadAction.compute(javaFile::getClasses); // Get all top-level classes
            for (PsiClass topLevelClass : topLevelClasses) {
                collectAllClasses(topLevelClass, classes); // Recursively collect all classes
            }
        }
        return classes;
    }

    private static void collectAllClasses(PsiClass psiClass, List<PsiClass> classes) {
        // Adds the class before its inner classes, so the list is in depth-first order with each
        // outer class first.
        classes.add(psiClass); // Add the current class to the list

        // Recursively collect all inner classes
        PsiClass[] innerClasses = ReadAction.compute(psiClass::getInnerClasses);
        for (PsiClass innerClass : innerClasses) {
            collectAllClasses(innerClass, classes); // Recursively collect inner classes
        }
    }
}
