/*
 * Turns IntelliJ PSI types and elements into Java source snippets and sample values for generated
 * unit tests, and assembles the GenerateTestsModel, TestFile and TestClass that feed code
 * generation. defaultValue and classValue produce literal text and recurse into each other for
 * generic arguments. defaultObjectValue builds runtime values, such as pre-filled collections or
 * enum constant text. defaultStringValue combines both. For models, getModelFor* delegates to
 * getModel, which fills methods, framework, target directory, write mode and mocks;
 * generateTestFile then calls generateTestClass to gather mock and reflect fields. Every member is
 * static and no state is shared between calls.
 */
package com.huawei.utcore.java.utils;

import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.common.bean.WriteMode;
import com.huawei.utcore.common.utils.FileUtils;
import com.huawei.utcore.java.codegen.GenerateTestsModel;
import com.huawei.utcore.java.codegen.template.bean.TestClass;
import com.huawei.utcore.java.codegen.template.bean.TestFile;
import com.huawei.utcore.java.codegen.template.bean.ValueCombination;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiAnonymousClass;
import com.intellij.psi.PsiArrayType;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiEllipsisType;
import com.intellij.psi.PsiEnumConstant;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiIfStatement;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiJvmMember;
import com.intellij.psi.PsiLambdaExpression;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.PsiPrimitiveType;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.PsiReturnStatement;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiTypeParameter;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.classMembers.MemberInfoBase;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.jetbrains.annotations.NotNull;

/**
 * @Description convert utils
 */
public class ConvertUtil {

    /**
     * 获取值
     *
     * @param obj 参数
     * @return Object
     */
    public static Object value(Object obj) {
        // Only Strings are converted, and any other input, null included, yields "unclassified".
        // An all-digit string becomes an Integer ("42" -> 42), "true" or "false" become a Boolean,
        // and anything else loses its first and last character ("'x'" -> x). A string shorter than
        // two characters makes substring throw, and digits beyond int range make parseInt throw.
        if (obj instanceof String) {
            String result = (String) obj;
            // The pattern allows only unsigned digits, so a leading sign or a decimal point sends
            // the value to the substring branch.
            if (result.matches("[0-9]+")) {
                return Integer.parseInt(result);
            }
            if (result.equals("true") || result.equals("false")) {
                return Boolean.parseBoolean(result);
            }
            return result.substring(1, result.length() - 1);
        }
        return "unclassified";
    }

    /**
     * 获取简写类型
     *
     * @param itemType 类型
     * @return String
     */
    public static String getShortClass(PsiType itemType) {
        PsiType psiType = itemType;
        // For a varargs parameter the element type is used, so String... is named String.
        if (psiType instanceof PsiEllipsisType) {
            psiType = ((PsiEllipsisType) psiType).getDeepComponentType();
        }
        PsiClass psiClass = PsiTypeUtil.getPsiClass(psiType);
        String name = "";
        if (psiClass == null) {
            return name;
        }
        // A type parameter is named after the class of its first super type, e.g. T extends Number
        // gives "Number".
        if (psiClass instanceof PsiTypeParameter) {
            PsiType superType = psiType.getSuperTypes()[0];
            return PsiTypeUtil.getPsiClass(superType).getName();
        }
        name = psiClass.getName();
        if (!PsiClassUtil.isInnerClass(psiClass)) {
            return name;
        }
        // For nested classes each enclosing class is prefixed in turn, so C inside B inside A
        // yields "A.B.C", matching how the type is written outside its outer classes.
        PsiClass containingClass = psiClass.getContainingClass();
        name = containingClass.getName() + "." + name;
        while (containingClass.getContainingClass() != null) {
            containingClass = containingClass.getContainingClass();
            name = containingClass.getName() + "." + name;
        }
        return name;
    }

    /**
     * 获取全类型
     *
     * @param itemType 类型
     * @return string
     */
    public static String getLongClass(PsiType itemType) {
        // Arrays of any depth are reduced to their innermost element type, e.g. String[][] gives
        // java.lang.String.
        if (itemType instanceof PsiArrayType) {
            itemType = ((PsiArrayType) itemType).getDeepComponentType();
        }
        PsiType psiType = itemType;
        PsiClass parameterClass = PsiTypeUtil.getPsiClass(psiType);
        // An empty string, not null, signals that no class could be resolved for the type.
        if (parameterClass == null) {
            return "";
        }
        return parameterClass.getQualifiedName();
    }

    /**
     * 获取全类型
     *
     * @param element executable element
     * @return String
     */
    public static String getLongClass(PsiElement element) {
        PsiType psiType = PsiTypeUtil.getPsiType(element);
        return getLongClass(psiType);
    }

    /**
     * 根据参数类型获取对应的默认字符串值
     *
     * @param psiType 参数类型
     * @return 默认字符串值
     */
    public static String defaultValue(PsiType psiType) {
        // The type is first passed through PsiTypeUtil.getRawType and then dispatched by kind;
        // arrays and every other kind fall back to the text "null".
        psiType = PsiTypeUtil.getRawType(psiType);
        if (psiType instanceof PsiPrimitiveType) {
            return primitiveValue((PsiPrimitiveType) psiType);
        } else if (psiType instanceof PsiClassType) {
            return classValue((PsiClassType) psiType);
        } else if (psiType instanceof PsiArrayType) {
            return "null";
        } else {
            return "null";
        }
    }

    private static String classValue(PsiClassType psiType) {
        // Canonical text of the raw type, without generic arguments, so Optional<String> is
        // compared as "java.util.Optional".
        String classType = psiType.rawType().getCanonicalText();
        PsiType psiClassTypeType = psiType.rawType();

        // Boxed types get the same literal text as their primitives in primitiveValue, so Integer
        // and int both give "0".
        if (PsiTypeUtil.isString(psiClassTypeType)) {
            return "\"not_empty\"";
        }
        if (PsiTypeUtil.isInteger(psiClassTypeType)) {
            return "0";
        }
        if (PsiTypeUtil.isLong(psiClassTypeType)) {
            return "0L";
        }
        if (PsiTypeUtil.isShort(psiClassTypeType)) {
            return "(short) 0";
        }
        if (PsiTypeUtil.isByte(psiClassTypeType)) {
            return "(byte) 0";
        }
        if (PsiTypeUtil.isDouble(psiClassTypeType)) {
            return "0.0d";
        }
        if (PsiTypeUtil.isFloat(psiClassTypeType)) {
            return "0.0f";
        }
        if (PsiTypeUtil.isCharacter(psiClassTypeType)) {
            return "'c'";
        }
        if (PsiTypeUtil.isBoolean(psiClassTypeType)) {
            return "true";
        }
        if (classType.equals("java.util.Optional")) {
            return "Optional.empty()";
        }
        // Not basic type
        if (PsiTypeUtil.isListOrSet(psiType)) {
            // For a list or set the result is the default text of the element type, not a
            // collection expression: List<Integer> gives "0", and an element type without a
            // default gives "null".
            PsiType[] parameters = psiType.getParameters();
            if (parameters.length > 0) {
                PsiType makeType = parameters[0];
                String value = defaultValue(makeType);
                return value.equals("null") ? "null" : defaultValue(makeType);
            }
        } else if (PsiTypeUtil.isMap(psiType)) {
            PsiType[] parameters = psiType.getParameters();
            if (parameters.length > 0) {
                PsiType keyType = parameters[0];
                // Reads the second type argument whenever at least one is present, so the type is
                // expected to carry both key and value arguments.
                PsiType valueType = parameters[1];
                String ktype = defaultValue(keyType);
                String vtype = defaultValue(valueType);
                // Key and value defaults are joined by a colon, e.g. Map<String, Integer> gives
                // "\"not_empty\":0"; if either side has no default the whole result is "null".
                return ktype.equals("null") || vtype.equals("null") ? "null" : defaultValue(keyType) + ":"
                        + defaultValue(valueType);
            }
        } else if (PsiTypeUtil.isEnum(psiType) && defaultObjectValue(psiClassTypeType).isPresent()) {
            // Enums take their text from enumObject via defaultObjectValue, e.g. "Color.RED".
            return defaultObjectValue(psiClassTypeType).get().toString();
        }
        return "null";
    }

    /**
     * char maps to 'c' and boolean to true; any other primitive, for example void, yields the text
     * "null".
     */
    private static String primitiveValue(PsiPrimitiveType primitiveType) {
        if (PsiTypeUtil.isInteger(primitiveType)) {
            return "0";
        } else if (PsiTypeUtil.isLong(primitiveType)) {
            return "0L";
        } else if (PsiTypeUtil.isShort(primitiveType)) {
            return "(short) 0";
        } else if (PsiTypeUtil.isByte(primitiveType)) {
            return "(byte) 0";
        } else if (PsiTypeUtil.isDouble(primitiveType)) {
            return "0.0d";
        } else if (PsiTypeUtil.isFloat(primitiveType)) {
            return "0.0f";
        } else if (PsiTypeUtil.isCharacter(primitiveType)) {
            return "'c'";
        } else if (PsiTypeUtil.isBoolean(primitiveType)) {
            return "true";
        } else {
            return "null";
        }
    }

    /**
     * 参数类型构件对应的默认值
     *
     * @param psiType 参数类型
     * @return 默认值
     */
    public static Optional<Object> defaultObjectValue(PsiType psiType) {
        // The enum check runs before classObject because an enum would otherwise fall through to
        // Optional.empty(). Unsupported kinds also yield empty rather than null.
        psiType = PsiTypeUtil.getRawType(psiType);
        if (psiType instanceof PsiPrimitiveType) {
            return primitiveObject((PsiPrimitiveType) psiType);
        } else if (psiType instanceof PsiClassType) {
            PsiClassType classType = (PsiClassType) psiType;
            PsiClass psiClass = classType.resolve();
            if (psiClass != null && psiClass.isEnum()) {
                return enumObject(classType, psiClass);
            }
            return classObject(classType);
        } else if (psiType instanceof PsiArrayType) {
            return arrayObject((PsiArrayType) psiType);
        } else {
            return Optional.empty();
        }
    }

    private static Optional<Object> arrayObject(PsiArrayType arrayType) {
        // Builds source text rather than an array object, one "[0]" per dimension, e.g. int[][]
        // gives "new int[0][0]".
        StringBuilder rest = new StringBuilder();
        rest.append("new ");
        rest.append(arrayType.getDeepComponentType().getPresentableText());
        int dimensions = arrayType.getArrayDimensions();
        for (int i = 0; i < dimensions; i++) {
            rest.append("[0]");
        }
        return Optional.of(rest.toString());
    }

    private static Optional<Object> classObject(PsiClassType classType) {
        String qualifiedName = classType.getCanonicalText();
        if (PsiTypeUtil.isString(classType)) {
            return Optional.of("not_empty");
        }
        if (PsiTypeUtil.isCharacter(classType)) {
            return Optional.of('c');
        }
        // Short and Byte share an Integer 0, so callers get a value of a wider type than declared.
        if (PsiTypeUtil.isInteger(classType) || PsiTypeUtil.isShort(classType) || PsiTypeUtil.isByte(classType)) {
            return Optional.of(0);
        }
        if (PsiTypeUtil.isLong(classType)) {
            return Optional.of(0L);
        }
        if (PsiTypeUtil.isDouble(classType)) {
            return Optional.of(0D);
        }
        if (PsiTypeUtil.isFloat(classType)) {
            return Optional.of(0F);
        }
        if (PsiTypeUtil.isBoolean(classType)) {
            return Optional.of(true);
        }
        // A known collection is created empty, then given one default element when a type argument
        // exists. For example, List<String> yields an ArrayList holding "not_empty", and a raw
        // List stays empty.
        if (isCollection(qualifiedName)) {
            Optional<Collection<Object>> objects = defaultCollection(qualifiedName);
            // get generic type
            if (objects.isPresent() && classType.getParameterCount() > 0) {
                PsiType parameter = classType.getParameters()[0];
                defaultObjectValue(parameter).ifPresent(objects.get()::add);
            }
            // Because isCollection and defaultCollection accept the same names, the collection is
            // present at this point and this returns it unchanged.
            return Optional.ofNullable(objects.orElse(null));
        }

        if (isMap(qualifiedName)) {
            Optional<Map<Object, Object>> objects = defaultMap(qualifiedName);
            // get generic type
            if (objects.isPresent() && classType.getParameterCount() > 0) {
                // Both arguments are read whenever one exists; an entry is added only if key and
                // value both have defaults, so Map<String, Integer> yields {"not_empty"=0}.
                PsiType keyParameter = classType.getParameters()[0];
                PsiType valParameter = classType.getParameters()[1];
                Optional<Object> keyClass = defaultObjectValue(keyParameter);
                Optional<Object> valClass = defaultObjectValue(valParameter);
                if (keyClass.isPresent() && valClass.isPresent()) {
                    objects.get().put(keyClass.get(), valClass.get());
                }
            }
            return Optional.ofNullable(objects.orElse(null));
        }
        return Optional.empty();
    }

    private static Optional<Object> enumObject(PsiClassType classType, PsiClass psiClass) {
        // The first field in declaration order is used; in an enum that has constants this is the
        // first constant, because Java requires constants before other members.
        PsiField[] fields = psiClass.getFields();
        if (ArrayUtils.isNotEmpty(fields)) {
            List<String> parentsName = new ArrayList<>();
            PsiElement parent = psiClass.getParent();
            // The parent of a nested class is its enclosing class, so the loop collects enclosing
            // names from innermost outward and stops at the file.
            while (parent instanceof PsiClass) {
                PsiClass parentClass = (PsiClass) parent;
                parentsName.add(parentClass.getName());
                parent = parent.getParent();
            }
            StringBuilder sb = new StringBuilder();
            // Names are appended in reverse to put the outermost class first, e.g. Color nested in
            // Outer gives "Outer.Color.RED".
            for (int i = parentsName.size() - 1; i >= 0; i--) {
                sb.append(parentsName.get(i)).append(".");
            }
            String name = classType.getName();
            String fieldName = fields[0].getName();
            return Optional.of(sb + name + "." + fieldName);
        } else {
            return Optional.empty();
        }
    }

    private static Optional<Object> primitiveObject(PsiPrimitiveType primitiveType) {
        // Mirrors classObject for primitives: short and byte also map to an Integer 0, and any
        // other primitive yields empty.
        if (PsiTypeUtil.isInteger(primitiveType) || PsiTypeUtil.isShort(primitiveType) || PsiTypeUtil.isByte(primitiveType)) {
            return Optional.of(0);
        } else if (PsiTypeUtil.isLong(primitiveType)) {
            return Optional.of(0L);
        } else if (PsiTypeUtil.isDouble(primitiveType)) {
            return Optional.of(0D);
        } else if (PsiTypeUtil.isFloat(primitiveType)) {
            return Optional.of(0F);
        } else if (PsiTypeUtil.isCharacter(primitiveType)) {
            return Optional.of('c');
        } else if (PsiTypeUtil.isBoolean(primitiveType)) {
            return Optional.of(true);
        } else {
            return Optional.empty();
        }
    }

    private static Optional<Collection<Object>> defaultCollection(String qualifiedName) {
        // The accepted names must stay in step with isCollection, or classObject would see a known
        // collection with no instance to fill.
        if (qualifiedName.equals("java.util.List") || qualifiedName.equals("java.util.ArrayList")) {
            return Optional.of(new ArrayList<>());
        } else if (qualifiedName.equals("java.util.LinkedList")) {
            return Optional.of(new LinkedList<>());
        } else if (qualifiedName.equals("java.util.Set") || qualifiedName.equals("java.util.HashSet")) {
            return Optional.of(new HashSet<>());
        } else if (qualifiedName.equals("java.util.TreeSet")) {
            return Optional.of(new TreeSet<>());
        } else {
            return Optional.empty();
        }
    }

    private static Optional<Map<Object, Object>> defaultMap(String qualifiedName) {
        // Interfaces map to their common implementations: Map to HashMap, keeping insertion order
        // only for LinkedHashMap. The names must stay in step with isMap.
        if (qualifiedName.equals("java.util.Map") || qualifiedName.equals("java.util.HashMap")) {
            return Optional.of(new HashMap<>());
        } else if (qualifiedName.equals("java.util.LinkedHashMap")) {
            return Optional.of(new LinkedHashMap<>());
        } else if (qualifiedName.equals("java.util.TreeMap")) {
            return Optional.of(new TreeMap<>());
        } else {
            return Optional.empty();
        }
    }

    /**
     * 判断是否为Collection
     *
     * @param qualifiedName 全类名
     * @return boolean
     */
    public static boolean isCollection(String qualifiedName) {
        // Exact string comparison, so only these six names match and any other text, such as
        // java.util.Collection, does not.
        return Arrays.asList("java.util.List", "java.util.ArrayList", "java.util.LinkedList", "java.util.Set",
                "java.util.HashSet", "java.util.TreeSet").contains(qualifiedName);
    }

    /**
     * 判断是否为Map
     *
     * @param qualifiedName 全类名
     * @return boolean
     */
    public static boolean isMap(String qualifiedName) {
        return Arrays.asList("java.util.Map", "java.util.HashMap", "java.util.LinkedHashMap", "java.util.TreeMap")
                .contains(qualifiedName);
    }

    /**
     * 默认的CSV值
     *
     * @param psiType 参数类型
     * @return default csv value
     */
    public static String defaultCsvValue(PsiType psiType) {
        // Rewrites defaultValue text for CSV use: "0" stays "0", 'c' becomes "(char) 'c'", and
        // anything unmatched such as "0L" or "\"not_empty\"" passes through unchanged.
        String result = ConvertUtil.defaultValue(psiType);
        if (result.equals("0") || result.equals("0.0")) {
            return "0";
        } else if (result.equals("true")) {
            return "true";
        } else if (result.equals("'c'")) {
            return "(char) 'c'";
        } else if (result.equals("\"string\"")) {
            return "string";
        } else {
            return result;
        }
    }

    public static String defaultStringValue(PsiType itemType) {
        // Numeric, big-number, date-time and enum types are checked first so they get
        // constructor-style or constant text instead of the bare defaults below.
        if (PsiTypeUtil.isInteger(itemType)) {
            return "0";
        }
        if (PsiTypeUtil.isLong(itemType)) {
            return "0L";
        }
        if (PsiTypeUtil.isDouble(itemType)) {
            return "0.0d";
        }
        if (PsiTypeUtil.isFloat(itemType)) {
            return "0.0f";
        }
        if (PsiTypeUtil.isShort(itemType)) {
            return "(short) 0";
        }
        if (PsiTypeUtil.isByte(itemType)) {
            return "(byte) 0";
        }
        if (PsiTypeUtil.isBigNum(itemType)) {
            // The type's short name gets a factory call, e.g. a big-number type shown as
            // BigDecimal yields "BigDecimal.valueOf(0)".
            return itemType.getPresentableText() + ".valueOf(0)";
        }
        if (PsiTypeUtil.isLocalDateTime(itemType)) {
            return itemType.getPresentableText() + ".now()";
        }
        if (PsiTypeUtil.isEnum(itemType)) {
            PsiClass psiClass = PsiTypeUtil.getPsiClass(itemType);
            if (psiClass != null) {
                // Only enum constants are considered, and the first one found names the result,
                // e.g. "Color.RED"; an enum without constants gives "null".
                return Stream.of(psiClass.getAllFields())
                        .filter(it -> it instanceof PsiEnumConstant)
                        .map(it -> psiClass.getName() + "." + it.getName())
                        .findFirst()
                        .orElse("null");
            }
        }
        // Collections and maps are turned into an empty constructor of the runtime class chosen in
        // defaultCollection or defaultMap, e.g. List gives "new ArrayList<>()". This must run
        // before defaultValue, which would return the element's default instead.
        Optional<Object> objectValue = defaultObjectValue(itemType);
        if (objectValue.isPresent()) {
            if (objectValue.get() instanceof Map) {
                return "new " + objectValue.get().getClass().getSimpleName() + "<>()";
            }
            if (objectValue.get() instanceof List) {
                return "new " + objectValue.get().getClass().getSimpleName() + "<>()";
            }
            if (objectValue.get() instanceof Set) {
                return "new " + objectValue.get().getClass().getSimpleName() + "<>()";
            }
        }
        return defaultValue(itemType);
    }

    public static TestFile generateTestFile(GenerateTestsModel model) {
        PsiFile psiFile = model.getPsiFile();
        TestFile testFile = new TestFile(psiFile);
        // Only Java files get a package and test class; any other file yields a TestFile with just
        // its source file set.
        if (psiFile instanceof PsiJavaFile) {
            PsiJavaFile javaFile = (PsiJavaFile) psiFile;
            testFile.setPkg(model.getTestPackageName());
            testFile.setTestClass(generateTestClass(javaFile, model));
        }
        return testFile;
    }

    public static TestClass generateTestClass(PsiJavaFile psiFile, GenerateTestsModel model) {
        TestClass testClass = new TestClass();
        // If the file has no main class, the returned TestClass stays unpopulated.
        PsiClassUtil.getMainClass(psiFile).ifPresent(clazz -> {
            testClass.setSourceClass(clazz);
            testClass.setName(model.getTestClassName());
            // Fields are collected from every class that declares one of the model's methods, plus
            // the main class; the Set keeps each class from being scanned twice.
            Set<PsiClass> classes = model.getAllMethods().stream().map(PsiJvmMember::getContainingClass).collect(Collectors.toSet());
            classes.add(clazz);
            classes.forEach(psiClass -> {
                PsiClassUtil.findMockFields(psiClass).forEach(testClass::addMockField);
                PsiClassUtil.findReflectFields(psiClass).forEach(testClass::addReflectField);
            });
        });
        return testClass;
    }

    public static String stringValue(PsiType itemType, ValueCombination valueCombination) {
        // Values come from the given ValueCombination per type, except char, which is always 'c'.
        // Unrecognized types yield the text "null".
        if (PsiTypeUtil.isString(itemType)) {
            return valueCombination.stringValue();
        }
        if (PsiTypeUtil.isInteger(itemType)) {
            return valueCombination.integerValue();
        }
        if (PsiTypeUtil.isLong(itemType)) {
            return valueCombination.longValue();
        }
        if (PsiTypeUtil.isDouble(itemType)) {
            return valueCombination.doubleValue();
        }
        if (PsiTypeUtil.isFloat(itemType)) {
            return valueCombination.floatValue();
        }
        if (PsiTypeUtil.isShort(itemType)) {
            return valueCombination.shortValue();
        }
        if (PsiTypeUtil.isByte(itemType)) {
            return valueCombination.byteValue();
        }
        if (PsiTypeUtil.isCharacter(itemType)) {
            return "'c'";
        }
        if (PsiTypeUtil.isBoolean(itemType)) {
            return valueCombination.booleanValue();
        }
        return "null";
    }

    public static String getClassName(PsiType returnType) {
        // A missing type gives an empty name rather than null.
        if (returnType == null) {
            return "";
        }
        return returnType.getPresentableText();
    }

    public static Optional<GenerateTestsModel> getModelForAllMethods(PsiClass psiClass) {
        // Takes every method PsiMethodUtil.getAllValidMethods reports and copies it into a mutable
        // list before building the model.
        List<PsiMethod> psiMethods = new ArrayList<>(PsiMethodUtil.getAllValidMethods(psiClass));
        return getModel(psiClass, psiMethods);
    }

    public static Optional<GenerateTestsModel> getModelForMethods(PsiClass psiClass) {
        // Same as getModelForAllMethods but limited to PsiMethodUtil.getValidMethods.
        List<PsiMethod> psiMethods = new ArrayList<>(PsiMethodUtil.getValidMethods(psiClass));
        return getModel(psiClass, psiMethods);
    }

    public static Optional<GenerateTestsModel> getModelForMethods(PsiClass psiClass, List<PsiMethod> psiMethods) {
        return getModel(psiClass, psiMethods);
    }

    @NotNull
    private static Optional<GenerateTestsModel> getModel(PsiClass psiClass, List<PsiMethod> psiMethods) {
        // The model receives two lists: addMethods gets only the public and protected methods,
        // while addAllMethods and mock detection get the full list passed in.
        GenerateTestsModel model = new GenerateTestsModel(psiClass);
        // select public/protected methods
        List<PsiMethod> validMethods = psiMethods.stream()
                .filter(it -> it.hasModifierProperty(PsiModifier.PUBLIC) || it.hasModifierProperty(PsiModifier.PROTECTED))
                .collect(Collectors.toList());
        model.addMethods(validMethods);
        model.addAllMethods(psiMethods);
        // set test framework
        TestFrameworkEnum testFrameworkEnum = PsiClassUtil.isController(psiClass)
                ? TestFrameworkEnum.BOOT_TEST : TestFrameworkEnum.JUNIT5;
        model.setTestFramework(testFrameworkEnum);
        // set test target path
        List<String> testSources = FileUtil.getTestSourcesOrDefault(psiClass);
        List<String> javaDirs = testSources.stream().filter(en -> en.endsWith("java")).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(javaDirs)) {
            model.setTestDirectory(javaDirs.get(0).replace("file://", ""));
        }
        // set write mode
        model.setWriteMode(WriteMode.CREATE);
        // Every model built here is marked for creation in batch, and the result is always
        // present.
        model.setBatch(true);
        // check mock
        PsiUtil.getMockMembers(model, psiMethods).stream()
                .map(MemberInfoBase::getMember).collect(Collectors.toList()).forEach(model::addMockMembers);
        return Optional.of(model);
    }

    public static Optional<PsiClass> extractTestClass(GenerateTestsModel model) {
        File originTestFile = FileUtil.getTestFile(model);
        // An empty result means either that the expected test file does not exist on disk or that
        // no virtual file is found for it.
        if (!originTestFile.exists()) {
            return Optional.empty();
        }
        VirtualFile testVf = FileUtils.getVirtualFile(originTestFile, true);
        if (testVf == null) {
            return Optional.empty();
        }
        // PSI may only be read under a read lock, so the lookup runs inside ReadAction.compute.
        PsiFile psiFile = ReadAction.compute(() -> FileUtils.getPsiFile(testVf, model.getProject()));
        return FileUtil.getOptionalJavaFile(psiFile).flatMap(PsiClassUtil::getMainClass);
    }

    /**
     * 根据给定的element，查询对应的return值
     *
     * @param element executable element
     * @return Return value
     */
    public static String extractReturnValue(PsiElement element) {
        String returnResult = "";
        // Only methods and if statements are examined; for an if statement only the then branch is
        // searched, so returns in the else branch are ignored.
        if (!(element instanceof PsiMethod) && !(element instanceof PsiIfStatement)) {
            return returnResult;
        }
        if (element instanceof PsiIfStatement) {
            element = ((PsiIfStatement) element).getThenBranch();
        }
        // Return statements nested in lambdas or anonymous classes return from those bodies, not
        // from the element, so they are excluded.
        List<PsiReturnStatement> childrenOfType = PsiTreeUtil.findChildrenOfType(element, PsiReturnStatement.class)
                .stream().filter(child ->
                        PsiTreeUtil.getParentOfType(child, PsiLambdaExpression.class, PsiAnonymousClass.class) == null)
                .collect(Collectors.toList());
        // A value is reported only when exactly one return remains and it returns a literal, a
        // negated expression or an enum constant. For example, `return -1;` gives "-1", while two
        // returns or `return x;` give "".
        if (childrenOfType.size() == 1) {
            PsiExpression returnValue = childrenOfType.get(0).getReturnValue();
            PsiExpression expression = returnValue;
            if (expression instanceof PsiLiteralExpression || PsiExpressionUtil.isMinus(expression)) {
                returnResult = returnValue.getText();
            } else if (expression instanceof PsiReferenceExpression) {
                PsiElement resolve = ((PsiReferenceExpression) expression).resolve();
                if (resolve instanceof PsiEnumConstant) {
                    returnResult = returnValue.getText();
                }
            }
        }
        return returnResult;
    }

    /**
     * 数字装拆箱
     *
     * @param returnType 返回值类型
     * @param result     结果
     * @return String
     */
    public static String boxReturn(PsiType returnType, String result) {
        // Appends the unboxing call for the boxed numeric or Character type, e.g. "res" with
        // java.lang.Long gives "res.longValue()". Boolean, primitives and all other types return
        // the text unchanged, and returnType must be non-null.
        switch (returnType.getCanonicalText()) {
            case "java.lang.Long":
                result += ".longValue()";
                break;
            case "java.lang.Byte":
                result += ".byteValue()";
                break;
            case "java.lang.Integer":
                result += ".intValue()";
                break;
            case "java.lang.Short":
                result += ".shortValue()";
                break;
            case "java.lang.Double":
                result += ".doubleValue()";
                break;
            case "java.lang.Float":
                result += ".floatValue()";
                break;
            case "java.lang.Character":
                result += ".charValue()";
                break;
            default:
                break;
        }
        return result;
    }
}
