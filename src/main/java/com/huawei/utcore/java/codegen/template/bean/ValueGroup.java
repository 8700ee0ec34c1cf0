/*
 * Builds pools of literal test values for one method and turns them into a list of
 * ValueCombination rows for generated tests. The constructor fills the pools at once through
 * generateValueGroup: null flags, one default literal per primitive kind, optional constants and
 * enum constants, exception types paired with calls from try blocks, and declared throws types
 * when the setting allows it. generateValueCombinations then appends rows in a fixed order: branch
 * and constant rows (only when enhancement is on), then basic rows, then extra exception rows.
 * getElement clamps every index to the last entry, so shorter pools repeat their last value.
 */
package com.huawei.utcore.java.codegen.template.bean;

import com.huawei.utcore.common.ui.setting.UTBotSettingsState;
import com.huawei.utcore.java.codegen.template.bean.branch.BranchCalculator;
import com.huawei.utcore.java.codegen.template.model.ClassMethod;
import com.huawei.utcore.java.utils.PsiExpressionUtil;
import com.huawei.utcore.java.utils.PsiMethodUtil;
import com.huawei.utcore.java.utils.PsiTypeUtil;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDisjunctionType;
import com.intellij.psi.PsiEnumConstant;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Value group for method
 *
 */
public class ValueGroup {
    private final ClassMethod classMethod;
    private final boolean isEnhancesData;

    /**
     * Holds false first and then, only when nullable inputs are found, true; each entry drives one
     * pass of basicCombination and constantCombination.
     */
    private final List<Boolean> isNulls = new ArrayList<>();
    /**
     * The value pools hold Java source text rather than runtime values, and index 0 of each is
     * always the default literal added in generateValueGroup, so none of them is ever empty.
     */
    private final List<String> strings = new ArrayList<>();
    private final List<String> integers = new ArrayList<>();
    private final List<String> longs = new ArrayList<>();
    private final List<String> doubles = new ArrayList<>();
    private final List<String> floats = new ArrayList<>();
    private final List<String> shorts = new ArrayList<>();
    private final List<String> bytes = new ArrayList<>();
    private final List<String> booleans = new ArrayList<>();
    /**
     * Each pair joins the first call found in a try block with the type its catch section
     * declares; unlike the value pools, entries here are not deduplicated.
     */
    private final List<Pair<PsiExpression, PsiType>> throwTypes = new ArrayList<>();
    /**
     * The LinkedHashMap keeps enum classes in insertion order, and each LinkedHashSet keeps
     * constant names in first-seen order, so index i picks a stable constant per enum.
     */
    private final Map<PsiClass, Set<String>> enumConstants = new LinkedHashMap<>();
    private final List<PsiType> assertThrowTypes = new ArrayList<>();

    /**
     * Constructor of ValueGroup
     *
     * @param classMethod the class method info
     * @param isEnhancesData the parameter to decide whether enhance test data
     */
    public ValueGroup(ClassMethod classMethod, boolean isEnhancesData) {
        this.classMethod = classMethod;
        this.isEnhancesData = isEnhancesData;
        // Runs last because generateValueGroup reads classMethod and isEnhancesData, which must
        // already be assigned.
        generateValueGroup();
    }

    private void addIsNull(Boolean isNull) {
        this.isNulls.add(isNull);
    }

    /**
     * List.contains keeps each literal once while preserving insertion order, so the default added
     * first stays at index 0; the other add methods follow the same rule.
     */
    private void addString(String string) {
        if (strings.contains(string)) {
            return;
        }
        strings.add(string);
    }

    private void addInteger(String integer) {
        if (integers.contains(integer)) {
            return;
        }
        integers.add(integer);
    }

    private void addLong(String aLong) {
        if (longs.contains(aLong)) {
            return;
        }
        longs.add(aLong);
    }

    private void addDouble(String aDouble) {
        if (doubles.contains(aDouble)) {
            return;
        }
        doubles.add(aDouble);
    }

    private void addFloat(String aFloat) {
        if (floats.contains(aFloat)) {
            return;
        }
        floats.add(aFloat);
    }

    private void addShort(String aShort) {
        if (shorts.contains(aShort)) {
            return;
        }
        shorts.add(aShort);
    }

    private void addByte(String aByte) {
        if (bytes.contains(aByte)) {
            return;
        }
        bytes.add(aByte);
    }

    private void addBoolean(String aBoolean) {
        if (booleans.contains(aBoolean)) {
            return;
        }
        booleans.add(aBoolean);
    }

    private void addThrowType(Pair<PsiExpression, PsiType> throwType) {
        throwTypes.add(throwType);
    }

    private void addEnumConstant(PsiEnumConstant psiEnumConstant) {
        // putIfAbsent creates the set only for the first constant of an enum class; later
        // constants of that class go into the same set, and a repeated name is dropped.
        PsiClass psiClass = psiEnumConstant.getContainingClass();
        enumConstants.putIfAbsent(psiClass, new LinkedHashSet<>());
        enumConstants.get(psiClass).add(psiEnumConstant.getName());
    }

    private void addAssertThrowType(PsiType psiType) {
        assertThrowTypes.add(psiType);
    }


    private void generateValueGroup() {
        // False is always added first, so every method gets at least one non-null pass; true is
        // added only when isNull finds a nullable input.
        addIsNull(false);
        if (this.isNull()) {
            this.addIsNull(true);
        }

        // Literals are written as they should appear in test code, so the string carries its own
        // quotes and short and byte values carry casts.
        String string = "\"not_empty\"";
        String integer = "0";
        String aLong = "0L";
        String aDouble = "0.0d";
        String aFloat = "0.0f";
        String aShort = "(short) 0";
        String aByte = "(byte) 0";
        String aBoolean = "true";
        addString(string);
        addInteger(integer);
        addLong(aLong);
        addDouble(aDouble);
        addFloat(aFloat);
        addShort(aShort);
        addByte(aByte);
        addBoolean(aBoolean);

        if (isEnhancesData) {
            // Constant map keys are compared to the exact type names "String" and "Integer"; any
            // other key is scanned only for enum constants, and values of an unexpected class are
            // skipped.
            classMethod.getConstantMap().forEach((type, values) -> {
                if (type.equals("String")) {
                    values.forEach(value -> {
                        if (value instanceof String) {
                            addString((String) value);
                        }
                    });
                } else if (type.equals("Integer")) {
                    values.forEach(value -> {
                        if (value instanceof String) {
                            addInteger((String) value);
                        }
                    });
                } else {
                    values.forEach(value -> {
                        if (value instanceof PsiEnumConstant) {
                            addEnumConstant((PsiEnumConstant) value);
                        }
                    });
                }
            });
        }

        classMethod.getCatchSectionMap().forEach((psiCatchSection, psiExpressions) -> {
            // A catch section yields a throw type only when at least one call is extracted from
            // its try block, and only the first of those calls is used.
            List<PsiMethodCallExpression> psiExpressionsInTryBlock = PsiExpressionUtil.extractExpressionsInTryBlock(psiExpressions);
            if (!psiExpressionsInTryBlock.isEmpty()) {
                PsiType catchType = psiCatchSection.getCatchType();
                if (catchType instanceof PsiDisjunctionType) {
                    // For a multi-catch such as catch (IOException | RuntimeException e) only the
                    // first alternative, IOException, is kept.
                    catchType = ((PsiDisjunctionType) catchType).getDisjunctions().get(0);
                }

                addThrowType(Pair.of(psiExpressionsInTryBlock.get(0), catchType));
            }
        });

        // add throws type to assertThrow
        boolean isNeedAssertThrow = UTBotSettingsState.getInstance().getEnAssertThrow().equals("enabled");
        // Each type in the method's throws clause is added in declaration order, with no
        // deduplication.
        if (isNeedAssertThrow) {
            Stream.of(classMethod.getPsiMethod().getThrowsList().getReferencedTypes()).forEach(this::addAssertThrowType);
        }
    }

    private boolean isNull() {
        // nullable params, nullable results of mock field calls or of static method calls make isNull true,
        // unless the method is annotated with @NotNull or is a setter
        boolean isNull = Stream.of(classMethod.getPsiMethod().getParameterList().getParameters())
                .anyMatch(param -> PsiTypeUtil.isNullable(param.getType()));
        // The same set of call expressions is searched both for mock fields and for static
        // classes.
        Set<PsiMethodCallExpression> psiExpressions = classMethod.getMethodCallExpressions();

        // The short-circuit || skips the mock-field and static-call searches once a nullable
        // parameter has already made the flag true.
        isNull = isNull || classMethod.getMockFields().stream()
                .anyMatch(psiField -> PsiExpressionUtil.getExpressions(psiExpressions, psiField).stream()
                        .anyMatch(expression -> PsiTypeUtil.isNullable(expression.getType())));
        isNull = isNull || classMethod.getStaticMethodCallMap().keySet().stream()
                .anyMatch(staticClass -> PsiExpressionUtil.getExpressions(psiExpressions, staticClass).stream()
                        .anyMatch(expression -> PsiTypeUtil.isNullable(expression.getType())));
        // Annotations without a qualified name are ignored, and any annotation whose name ends in
        // ".NotNull" counts, whatever its package.
        isNull = isNull && Stream.of(classMethod.getPsiMethod().getAnnotations())
                .filter(annotation -> annotation.getQualifiedName() != null)
                .noneMatch(annotation -> annotation.getQualifiedName().endsWith(".NotNull"));
        isNull = isNull && !PsiMethodUtil.isSetter(classMethod.getPsiMethod());
        return isNull;
    }

    /**
     * Generate value combinations
     *
     * @return valueCombinations
     */
    public List<ValueCombination> generateValueCombinations() {
        // Rows are appended in a fixed order: branch, constant, basic, extra; the pools are only
        // read here, so repeated calls give equal lists.
        List<ValueCombination> valueCombinations = new ArrayList<>();

        if (isEnhancesData) {
            // generates variable combinations by branch coverage
            branchCombination(valueCombinations);

            // generates variable combinations by constant
            constantCombination(valueCombinations);
        }

        // generates basic variable combinations
        basicCombination(valueCombinations);

        // generates extra variable combinations if basic combination has throwType or assertThrowType
        extraCombination(valueCombinations);
        return valueCombinations;
    }

    private void basicCombination(List<ValueCombination> valueCombinations) {
        // A false flag yields one row with no expected exception; a true flag yields two rows with
        // the same index-0 values, one expecting NullPointerException and one expecting nothing.
        isNulls.forEach(isNull -> {
            String stringValue = getElement(strings, 0);
            String integerValue = getElement(integers, 0);
            String longValue = getElement(longs, 0);
            String doubleValue = getElement(doubles, 0);
            String floatValue = getElement(floats, 0);
            String shortValue = getElement(shorts, 0);
            String byteValue = getElement(bytes, 0);
            String booleanValue = getElement(booleans, 0);
            PsiType assertThrowType = null;

            if (isNull) {
                Project project = classMethod.getPsiMethod().getProject();
                // The exception type is resolved by its fully qualified name within the project of
                // the method under test.
                assertThrowType = PsiTypeUtil.getTypeByName("java.lang.NullPointerException", project);

                ValueCombination valueCombination = new ValueCombination()
                        .isNull(isNull)
                        .stringValue(stringValue)
                        .integerValue(integerValue)
                        .longValue(longValue)
                        .doubleValue(doubleValue)
                        .floatValue(floatValue)
                        .shortValue(shortValue)
                        .byteValue(byteValue)
                        .booleanValue(booleanValue)
                        .assertThrowType(assertThrowType);
                valueCombinations.add(valueCombination);

                valueCombination = new ValueCombination()
                        .isNull(isNull)
                        .stringValue(stringValue)
                        .integerValue(integerValue)
                        .longValue(longValue)
                        .doubleValue(doubleValue)
                        .floatValue(floatValue)
                        .shortValue(shortValue)
                        .byteValue(byteValue)
                        .booleanValue(booleanValue);
                valueCombinations.add(valueCombination);
            } else {
                ValueCombination valueCombination = new ValueCombination()
                        .isNull(isNull)
                        .stringValue(stringValue)
                        .integerValue(integerValue)
                        .longValue(longValue)
                        .doubleValue(doubleValue)
                        .floatValue(floatValue)
                        .shortValue(shortValue)
                        .byteValue(byteValue)
                        .booleanValue(booleanValue)
                        .assertThrowType(assertThrowType);
                valueCombinations.add(valueCombination);
            }
        });
    }

    private void constantCombination(List<ValueCombination> valueCombinations) {
        // Starts at index 1 because the index-0 values are already used by basicCombination, so
        // the same defaults are not emitted twice.
        isNulls.forEach(isNull -> {
            int max;
            if (isNull) {
                // With max set to 1 the loop below does not run, so the null pass adds no constant
                // rows.
                max = 1;
            } else {
                // Takes the largest enum constant set so enough rows are made to reach every
                // constant of the biggest enum.
                int enumSize = enumConstants.values().stream()
                        .map(Set::size)
                        .reduce(0, Integer::max);
                // Example: strings hold 3 entries, integers 1 and the largest enum 4 constants, so
                // max is 4 and rows i = 1..3 are made; integers stay "0" and strings at i = 3
                // clamp to index 2.
                max = Stream.of(strings.size(), integers.size(), longs.size(), doubles.size(),
                                floats.size(), shorts.size(), bytes.size(), booleans.size(), enumSize)
                        .reduce(0, Integer::max);
            }
            for (int i = 1; i < max; i++) {
                String stringValue = getElement(strings, i);
                String integerValue = getElement(integers, i);
                String longValue = getElement(longs, i);
                String doubleValue = getElement(doubles, i);
                String floatValue = getElement(floats, i);
                String shortValue = getElement(shorts, i);
                String byteValue = getElement(bytes, i);
                String booleanValue = getElement(booleans, i);

                ValueCombination valueCombination = new ValueCombination()
                        .isNull(isNull)
                        .stringValue(stringValue)
                        .integerValue(integerValue)
                        .longValue(longValue)
                        .doubleValue(doubleValue)
                        .floatValue(floatValue)
                        .shortValue(shortValue)
                        .byteValue(byteValue)
                        .booleanValue(booleanValue)
                        .enumConstantMap(getEnumConstantMap(i));
                valueCombinations.add(valueCombination);
            }
        });
    }

    private void branchCombination(List<ValueCombination> valueCombinations) {
        BranchCalculator branchCalculator = new BranchCalculator(classMethod);

        // Each branch from the calculator gets one non-null row with the index-0 defaults; the
        // branch object carries what distinguishes the rows.
        branchCalculator.extractBranches().forEach(branch -> {
            int index = 0;

            String stringValue = getElement(strings, index);
            String integerValue = getElement(integers, index);
            String longValue = getElement(longs, index);
            String doubleValue = getElement(doubles, index);
            String floatValue = getElement(floats, index);
            String shortValue = getElement(shorts, index);
            String byteValue = getElement(bytes, index);
            String booleanValue = getElement(booleans, index);

            ValueCombination valueCombination = new ValueCombination()
                    .isNull(false)
                    .stringValue(stringValue)
                    .integerValue(integerValue)
                    .longValue(longValue)
                    .doubleValue(doubleValue)
                    .floatValue(floatValue)
                    .shortValue(shortValue)
                    .byteValue(byteValue)
                    .booleanValue(booleanValue)
                    .branch(branch);
            valueCombinations.add(valueCombination);
        });
    }

    private void extraCombination(List<ValueCombination> valueCombinations) {
        // Each throw type adds a non-null row with index-0 defaults, so one test is made per catch
        // section that had a call in its try block.
        throwTypes.forEach(throwType -> {
            String string = getElement(strings, 0);
            String integer = getElement(integers, 0);
            String longValue = getElement(longs, 0);
            String aDouble = getElement(doubles, 0);
            String aFloat = getElement(floats, 0);
            String aShort = getElement(shorts, 0);
            String aByte = getElement(bytes, 0);
            String aBoolean = getElement(booleans, 0);

            ValueCombination valueCombination = new ValueCombination()
                    .isNull(false).stringValue(string)
                    .integerValue(integer)
                    .longValue(longValue)
                    .doubleValue(aDouble)
                    .floatValue(aFloat)
                    .shortValue(aShort)
                    .byteValue(aByte)
                    .booleanValue(aBoolean)
                    .throwType(throwType);
            valueCombinations.add(valueCombination);
        });

        // Each declared throws type adds a row with the null flag set to true and that type as the
        // expected exception.
        assertThrowTypes.forEach(assertThrowType -> {
            String string = getElement(strings, 0);
            String integer = getElement(integers, 0);
            String longValue = getElement(longs, 0);
            String aDouble = getElement(doubles, 0);
            String aFloat = getElement(floats, 0);
            String aShort = getElement(shorts, 0);
            String aByte = getElement(bytes, 0);
            String aBoolean = getElement(booleans, 0);

            ValueCombination valueCombination = new ValueCombination()
                    .isNull(true).stringValue(string)
                    .integerValue(integer)
                    .longValue(longValue)
                    .doubleValue(aDouble)
                    .floatValue(aFloat)
                    .shortValue(aShort)
                    .byteValue(aByte)
                    .booleanValue(aBoolean)
                    .assertThrowType(assertThrowType);
            valueCombinations.add(valueCombination);
        });
    }

    private Map<PsiClass, String> getEnumConstantMap(int index) {
        Map<PsiClass, String> enumConstantMap = new LinkedHashMap<>();
        enumConstants.forEach((psiClass, stringSet) -> {
            // The set is copied to a list on each call so it can be indexed; for an enum with 2
            // constants, index 3 clamps to the second constant.
            String enumConstant = getElement(new ArrayList<>(stringSet), index);
            enumConstantMap.put(psiClass, enumConstant);
        });
        return enumConstantMap;
    }

    /**
     * The list must be non-empty: when the index is past the end the last element is returned, so
     * for a list of size 2, index 5 returns the entry at index 1.
     */
    private <T> T getElement(List<T> list, int index) {
        if (list.size() >= index + 1) {
            return list.get(index);
        }
        return list.get(list.size() - 1);
    }
}
