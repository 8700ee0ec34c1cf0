/*
 * Holds a flat set of context values as a JSON-mapped bean, each field bound by Gson's
 * SerializedName to a fixed key, so the key string, not the Java field name, decides what is read
 * from and written to JSON. Values come in through the setters or through deserialization and go
 * out through the getters, which hand back the stored references themselves. Callers therefore
 * share the lists, maps and set with this object. equals, hashCode and toString each walk the same
 * fields, and the first two start from the BaseContextInfo state, so a new field has to be added
 * to all three as well as to the accessors.
 */
package com.huawei.utcore.arkts.bean;

import com.google.gson.annotations.SerializedName;
import com.huawei.utcore.common.bean.BaseContextInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Extends BaseContextInfo, so equality and hashing also depend on the inherited state through the
 * super calls below, while toString prints only the fields declared here. The class declares no
 * constructor, so only the implicit no-argument one exists, and the collection fields with
 * initializers are set up by it.
 */
public class ArkTsContextInfo extends BaseContextInfo {

    /**
     * The JSON key is given explicitly, so renaming this Java field leaves the serialized form
     * unchanged, and editing the key string changes which JSON property is read and written.
     */
    @SerializedName("cls")
    private String cls;

    @SerializedName("fields")
    private List<String> fields;

    @SerializedName("variable_fields")
    private String variableFields;

    @SerializedName("parameters_definitions")
    private List<String> parametersDefinitions;

    @SerializedName("source_method_signature")
    private String sourceMethodSignature;

    @SerializedName("source_class_constructor")
    private String sourceClassConstructor;

    @SerializedName("source_file_import_info")
    private String sourceFileImportInfo;

    @SerializedName("other_functions")
    private List<String> otherFunctions;

    @SerializedName("source_method_name")
    private String sourceMethodName;

    /**
     * Boxed Boolean, so this flag and the other Boolean fields have three states: true, false and
     * null when never set. equals and hashCode treat null as a separate value from false.
     */
    @SerializedName("is_static_method")
    private Boolean isStaticMethod;

    @SerializedName("is_singleton")
    private Boolean isSingleton;

    @SerializedName("is_class_method")
    private Boolean isClassMethod;

    @SerializedName("is_private_method")
    private Boolean isPrivateMethod;

    @SerializedName("test_class_context")
    private String testClassContext;

    /**
     * Element comparison in equals and hashCode relies on whatever equals and hashCode CalleeEntry
     * itself defines.
     */
    @SerializedName("callees")
    private List<CalleeEntry> callees;

    @SerializedName("namespace")
    private String namespace;

    /**
     * Unlike most keys here, this one is camelCase. The JSON producer must use exactly this
     * spelling, or the value stays unset after deserialization.
     */
    @SerializedName("isNamespace")
    private Boolean isNamespace;

    @SerializedName("source_method_code_format")
    private String sourceMethodCodeFormat;

    /**
     * Another camelCase key among mostly snake_case ones. It must match the incoming JSON exactly.
     */
    @SerializedName("returnTypeConstructor")
    private String returnTypeConstructor;

    @SerializedName("test_code")
    private String testCode;

    /**
     * Uses a Map, so equality ignores entry order and compares only key-value pairs.
     */
    @SerializedName("source_method_branch_instructs")
    private Map<String, String> sourceMethodBranchInstructs;

    @SerializedName("source_class_constructors")
    private List<String> sourceClassConstructors;

    /**
     * Held as a Set, so duplicate signatures collapse and equality ignores order, unlike the List
     * fields here.
     */
    @SerializedName("source_callee_signatures")
    private Set<String> sourceCalleeSignatures;

    @SerializedName("callee_list")
    private String calleeList;

    @SerializedName("source_method_parameter_constructors")
    private String sourceMethodParameterConstructors;

    /**
     * The key mixes an underscore with a capital letter, and a JSON property spelled any other way
     * does not map to this field.
     */
    @SerializedName("test_FilePath")
    private String testFilePath;

    /**
     * Starts as an empty HashMap rather than null. A new instance therefore reads as empty until a
     * setter replaces it, and the replacement may be null.
     */
    @SerializedName("source_class_constructor_map")
    private Map<String, String> sourceClassConstructorMap = new HashMap<>();

    /**
     * Starts as an empty list of maps, so code reading a new instance can iterate without a null
     * check, unless a setter has since stored null.
     */
    @SerializedName("param_type_and_definition")
    private List<Map<String, String>> paramTypeAndDefinition = new ArrayList<>();

    /**
     * Starts as an empty map, so it is never null on a new instance.
     */
    @SerializedName("return_type_and_definition")
    private Map<String, String> returnTypeAndDefinition = new HashMap<>();

    /**
     * Starts as an empty list, as with the other initialized collections.
     */
    @SerializedName("used_fields")
    private List<Map<String, String>> usedFields = new ArrayList<>();

    /**
     * Has no initializer, unlike the four collections above, so it stays null until set.
     */
    @SerializedName("enum_infos")
    private List<String> enumInfos;

    /**
     * 判断相等
     *
     * @param o other
     * @return 是否相等
     */
    public boolean equals(final Object o) {
        // Identity shortcut: returns before any field or super comparison when both references are
        // the same object.
        if (o == this) {
            return true;
        }
        // A null argument fails instanceof and returns false here. Instances of subclasses pass on
        // to the canEqual check.
        if (!(o instanceof ArkTsContextInfo)) {
            return false;
        }
        final ArkTsContextInfo other = (ArkTsContextInfo) o;
        // Asks the other object, not this one, whether it accepts this type. A subclass that
        // narrows canEqual then rejects a plain ArkTsContextInfo, so a.equals(b) and b.equals(a)
        // give the same answer.
        if (!other.canEqual((Object) this)) {
            return false;
        }
        // Compares the inherited state before any field declared here. A mismatch in
        // BaseContextInfo ends the check early.
        if (!super.equals(o)) {
            return false;
        }
        // Null-safe Boolean comparison: null matches only null, so an unset flag against
        // Boolean.FALSE is unequal, and TRUE against TRUE is equal through Boolean.equals.
        final Object this$isStaticMethodValue = this.getIsStaticMethod();
        final Object other$isStaticMethodValue = other.getIsStaticMethod();
        if (this$isStaticMethodValue == null ? other$isStaticMethodValue != null
            : !this$isStaticMethodValue.equals(other$isStaticMethodValue)) {
            return false;
        }
        final Object this$isSingletonValue = this.getIsSingleton();
        final Object other$isSingletonValue = other.getIsSingleton();
        if (this$isSingletonValue == null ? other$isSingletonValue != null
            : !this$isSingletonValue.equals(other$isSingletonValue)) {
            return false;
        }
        final Object this$isClassMethodValue = this.getIsClassMethod();
        final Object other$isClassMethodValue = other.getIsClassMethod();
        if (this$isClassMethodValue == null ? other$isClassMethodValue != null
            : !this$isClassMethodValue.equals(other$isClassMethodValue)) {
            return false;
        }
        final Object this$isPrivateMethodValue = this.getIsPrivateMethod();
        final Object other$isPrivateMethodValue = other.getIsPrivateMethod();
        if (this$isPrivateMethodValue == null ? other$isPrivateMethodValue != null
            : !this$isPrivateMethodValue.equals(other$isPrivateMethodValue)) {
            return false;
        }
        final Object this$isNamespaceValue = this.getIsNamespace();
        final Object other$isNamespaceValue = other.getIsNamespace();
        if (this$isNamespaceValue == null ? other$isNamespaceValue != null
            : !this$isNamespaceValue.equals(other$isNamespaceValue)) {
            return false;
        }
        // The remaining fields use the same null-safe pattern. Check order only decides which
        // mismatch returns first and never changes the final answer.
        final Object this$cls = this.getCls();
        final Object other$cls = other.getCls();
        if (this$cls == null ? other$cls != null : !this$cls.equals(other$cls)) {
            return false;
        }
        // List.equals is order-sensitive, so ["a", "b"] and ["b", "a"] make the two objects
        // unequal even though they hold the same strings.
        final Object this$fields = this.getFields();
        final Object other$fields = other.getFields();
        if (this$fields == null ? other$fields != null : !this$fields.equals(other$fields)) {
            return false;
        }
        final Object this$variableFields = this.getVariableFields();
        final Object other$variableFields = other.getVariableFields();
        if (this$variableFields == null ? other$variableFields != null
            : !this$variableFields.equals(other$variableFields)) {
            return false;
        }
        final Object this$parametersDefinitions = this.getParametersDefinitions();
        final Object other$parametersDefinitions = other.getParametersDefinitions();
        if (this$parametersDefinitions == null ? other$parametersDefinitions != null
            : !this$parametersDefinitions.equals(other$parametersDefinitions)) {
            return false;
        }
        final Object this$sourceMethodSignature = this.getSourceMethodSignature();
        final Object other$sourceMethodSignature = other.getSourceMethodSignature();
        if (this$sourceMethodSignature == null ? other$sourceMethodSignature != null
            : !this$sourceMethodSignature.equals(other$sourceMethodSignature)) {
            return false;
        }
        final Object this$sourceClassConstructor = this.getSourceClassConstructor();
        final Object other$sourceClassConstructor = other.getSourceClassConstructor();
        if (this$sourceClassConstructor == null ? other$sourceClassConstructor != null
            : !this$sourceClassConstructor.equals(other$sourceClassConstructor)) {
            return false;
        }
        final Object this$sourceFileImportInfo = this.getSourceFileImportInfo();
        final Object other$sourceFileImportInfo = other.getSourceFileImportInfo();
        if (this$sourceFileImportInfo == null ? other$sourceFileImportInfo != null
            : !this$sourceFileImportInfo.equals(other$sourceFileImportInfo)) {
            return false;
        }
        final Object this$otherFunctions = this.getOtherFunctions();
        final Object other$otherFunctions = other.getOtherFunctions();
        if (this$otherFunctions == null ? other$otherFunctions != null
            : !this$otherFunctions.equals(other$otherFunctions)) {
            return false;
        }
        final Object this$sourceMethodName = this.getSourceMethodName();
        final Object other$sourceMethodName = other.getSourceMethodName();
        if (this$sourceMethodName == null ? other$sourceMethodName != null
            : !this$sourceMethodName.equals(other$sourceMethodName)) {
            return false;
        }
        final Object this$testClassContext = this.getTestClassContext();
        final Object other$testClassContext = other.getTestClassContext();
        if (this$testClassContext == null ? other$testClassContext != null
            : !this$testClassContext.equals(other$testClassContext)) {
            return false;
        }
        // Equal lists need equal CalleeEntry elements at each index, which depends on
        // CalleeEntry's own equals.
        final Object this$callees = this.getCallees();
        final Object other$callees = other.getCallees();
        if (this$callees == null ? other$callees != null : !this$callees.equals(other$callees)) {
            return false;
        }
        final Object this$namespace = this.getNamespace();
        final Object other$namespace = other.getNamespace();
        if (this$namespace == null ? other$namespace != null : !this$namespace.equals(other$namespace)) {
            return false;
        }
        final Object this$sourceMethodCodeFormat = this.getSourceMethodCodeFormat();
        final Object other$sourceMethodCodeFormat = other.getSourceMethodCodeFormat();
        if (this$sourceMethodCodeFormat == null ? other$sourceMethodCodeFormat != null
            : !this$sourceMethodCodeFormat.equals(other$sourceMethodCodeFormat)) {
            return false;
        }
        final Object this$returnTypeConstructor = this.getReturnTypeConstructor();
        final Object other$returnTypeConstructor = other.getReturnTypeConstructor();
        if (this$returnTypeConstructor == null ? other$returnTypeConstructor != null
            : !this$returnTypeConstructor.equals(other$returnTypeConstructor)) {
            return false;
        }
        final Object this$testCode = this.getTestCode();
        final Object other$testCode = other.getTestCode();
        if (this$testCode == null ? other$testCode != null : !this$testCode.equals(other$testCode)) {
            return false;
        }
        // Map equality compares entry sets, so two maps with the same pairs inserted in different
        // orders compare equal.
        final Object this$sourceMethodBranchInstructs = this.getSourceMethodBranchInstructs();
        final Object other$sourceMethodBranchInstructs = other.getSourceMethodBranchInstructs();
        if (this$sourceMethodBranchInstructs == null ? other$sourceMethodBranchInstructs != null
            : !this$sourceMethodBranchInstructs.equals(other$sourceMethodBranchInstructs)) {
            return false;
        }
        final Object this$sourceClassConstructors = this.getSourceClassConstructors();
        final Object other$sourceClassConstructors = other.getSourceClassConstructors();
        if (this$sourceClassConstructors == null ? other$sourceClassConstructors != null
            : !this$sourceClassConstructors.equals(other$sourceClassConstructors)) {
            return false;
        }
        // Set equality ignores order, so two signature sets built in different orders but holding
        // the same strings compare equal.
        final Object this$sourceCalleeSignatures = this.getSourceCalleeSignatures();
        final Object other$sourceCalleeSignatures = other.getSourceCalleeSignatures();
        if (this$sourceCalleeSignatures == null ? other$sourceCalleeSignatures != null
            : !this$sourceCalleeSignatures.equals(other$sourceCalleeSignatures)) {
            return false;
        }
        final Object this$calleeList = this.getCalleeList();
        final Object other$calleeList = other.getCalleeList();
        if (this$calleeList == null ? other$calleeList != null : !this$calleeList.equals(other$calleeList)) {
            return false;
        }
        final Object this$sourceMethodParameterConstructors = this.getSourceMethodParameterConstructors();
        final Object other$sourceMethodParameterConstructors = other.getSourceMethodParameterConstructors();
        if (this$sourceMethodParameterConstructors == null ? other$sourceMethodParameterConstructors != null
            : !this$sourceMethodParameterConstructors.equals(other$sourceMethodParameterConstructors)) {
            return false;
        }
        final Object this$testFilePath = this.getTestFilePath();
        final Object other$testFilePath = other.getTestFilePath();
        if (this$testFilePath == null ? other$testFilePath != null : !this$testFilePath.equals(other$testFilePath)) {
            return false;
        }
        // An empty map and null are not equal here, so a new instance differs from one whose map
        // was set to null.
        final Object this$sourceClassConstructorMap = this.getSourceClassConstructorMap();
        final Object other$sourceClassConstructorMap = other.getSourceClassConstructorMap();
        if (this$sourceClassConstructorMap == null ? other$sourceClassConstructorMap != null
            : !this$sourceClassConstructorMap.equals(other$sourceClassConstructorMap)) {
            return false;
        }
        final Object this$paramTypeAndDefinition = this.getParamTypeAndDefinition();
        final Object other$paramTypeAndDefinition = other.getParamTypeAndDefinition();
        if (this$paramTypeAndDefinition == null ? other$paramTypeAndDefinition != null
            : !this$paramTypeAndDefinition.equals(other$paramTypeAndDefinition)) {
            return false;
        }
        final Object this$returnTypeAndDefinition = this.getReturnTypeAndDefinition();
        final Object other$returnTypeAndDefinition = other.getReturnTypeAndDefinition();
        if (this$returnTypeAndDefinition == null ? other$returnTypeAndDefinition != null
            : !this$returnTypeAndDefinition.equals(other$returnTypeAndDefinition)) {
            return false;
        }
        final Object this$usedFields = this.getUsedFields();
        final Object other$usedFields = other.getUsedFields();
        if (this$usedFields == null ? other$usedFields != null : !this$usedFields.equals(other$usedFields)) {
            return false;
        }
        final Object this$enumInfos = this.getEnumInfos();
        final Object other$enumInfos = other.getEnumInfos();
        if (this$enumInfos == null ? other$enumInfos != null : !this$enumInfos.equals(other$enumInfos)) {
            return false;
        }
        // Reached only when the super state and every field declared here matched.
        return true;
    }

    /**
     * 是否可比较
     *
     * @param other other
     * @return 是否为同类实例
     */
    protected boolean canEqual(final Object other) {
        // Kept protected so subclasses can override it and refuse equality with this base type,
        // which keeps equals symmetric.
        return other instanceof ArkTsContextInfo;
    }

    public int hashCode() {
        final int PRIME = 59;
        // Seeding with the inherited hash keeps hashCode consistent with equals, which also starts
        // from super.equals.
        int result = super.hashCode();
        final Object $isStaticMethodValue = this.getIsStaticMethod();
        // Each step multiplies the running value by 59 and adds the field hash, with 43 for null.
        // Example: a seed of 0 and a null flag give 0 * 59 + 43 = 43. If the next flag is
        // Boolean.TRUE (hash 1231), the value becomes 43 * 59 + 1231 = 3768.
        result = result * 59 + ($isStaticMethodValue == null ? 43 : $isStaticMethodValue.hashCode());
        final Object $isSingletonValue = this.getIsSingleton();
        result = result * 59 + ($isSingletonValue == null ? 43 : $isSingletonValue.hashCode());
        final Object $isClassMethodValue = this.getIsClassMethod();
        result = result * 59 + ($isClassMethodValue == null ? 43 : $isClassMethodValue.hashCode());
        final Object $isPrivateMethodValue = this.getIsPrivateMethod();
        result = result * 59 + ($isPrivateMethodValue == null ? 43 : $isPrivateMethodValue.hashCode());
        final Object $isNamespaceValue = this.getIsNamespace();
        result = result * 59 + ($isNamespaceValue == null ? 43 : $isNamespaceValue.hashCode());
        // Fields are mixed in the same order that equals compares them. Overflow past
        // Integer.MAX_VALUE wraps silently, and the result stays the same for the same field
        // values.
        final Object $cls = this.getCls();
        result = result * 59 + ($cls == null ? 43 : $cls.hashCode());
        final Object $fields = this.getFields();
        // A list hash depends on element order, matching List.equals, so reordering the same
        // strings usually changes this value.
        result = result * 59 + ($fields == null ? 43 : $fields.hashCode());
        final Object $variableFields = this.getVariableFields();
        result = result * 59 + ($variableFields == null ? 43 : $variableFields.hashCode());
        final Object $parametersDefinitions = this.getParametersDefinitions();
        result = result * 59 + ($parametersDefinitions == null ? 43 : $parametersDefinitions.hashCode());
        final Object $sourceMethodSignature = this.getSourceMethodSignature();
        result = result * 59 + ($sourceMethodSignature == null ? 43 : $sourceMethodSignature.hashCode());
        final Object $sourceClassConstructor = this.getSourceClassConstructor();
        result = result * 59 + ($sourceClassConstructor == null ? 43 : $sourceClassConstructor.hashCode());
        final Object $sourceFileImportInfo = this.getSourceFileImportInfo();
        result = result * 59 + ($sourceFileImportInfo == null ? 43 : $sourceFileImportInfo.hashCode());
        final Object $otherFunctions = this.getOtherFunctions();
        result = result * 59 + ($otherFunctions == null ? 43 : $otherFunctions.hashCode());
        final Object $sourceMethodName = this.getSourceMethodName();
        result = result * 59 + ($sourceMethodName == null ? 43 : $sourceMethodName.hashCode());
        final Object $testClassContext = this.getTestClassContext();
        result = result * 59 + ($testClassContext == null ? 43 : $testClassContext.hashCode());
        final Object $callees = this.getCallees();
        result = result * 59 + ($callees == null ? 43 : $callees.hashCode());
        final Object $namespace = this.getNamespace();
        result = result * 59 + ($namespace == null ? 43 : $namespace.hashCode());
        final Object $sourceMethodCodeFormat = this.getSourceMethodCodeFormat();
        result = result * 59 + ($sourceMethodCodeFormat == null ? 43 : $sourceMethodCodeFormat.hashCode());
        final Object $returnTypeConstructor = this.getReturnTypeConstructor();
        result = result * 59 + ($returnTypeConstructor == null ? 43 : $returnTypeConstructor.hashCode());
        final Object $testCode = this.getTestCode();
        result = result * 59 + ($testCode == null ? 43 : $testCode.hashCode());
        final Object $sourceMethodBranchInstructs = this.getSourceMethodBranchInstructs();
        // A map hash is the sum of its entry hashes, so it does not depend on insertion order,
        // matching Map.equals.
        result = result * 59 + ($sourceMethodBranchInstructs == null ? 43 : $sourceMethodBranchInstructs.hashCode());
        final Object $sourceClassConstructors = this.getSourceClassConstructors();
        result = result * 59 + ($sourceClassConstructors == null ? 43 : $sourceClassConstructors.hashCode());
        final Object $sourceCalleeSignatures = this.getSourceCalleeSignatures();
        // A set hash is the sum of its element hashes, so it is order-independent like Set.equals.
        result = result * 59 + ($sourceCalleeSignatures == null ? 43 : $sourceCalleeSignatures.hashCode());
        final Object $calleeList = this.getCalleeList();
        result = result * 59 + ($calleeList == null ? 43 : $calleeList.hashCode());
        final Object $sourceMethodParameterConstructors = this.getSourceMethodParameterConstructors();
        result = (result * 59) + ($sourceMethodParameterConstructors == null ? 43 : $sourceMethodParameterConstructors.hashCode());
        final Object $testFilePath = this.getTestFilePath();
        result = result * 59 + ($testFilePath == null ? 43 : $testFilePath.hashCode());
        final Object $sourceClassConstructorMap = this.getSourceClassConstructorMap();
        // An empty map hashes to 0 while null contributes 43, so the default empty value and null
        // give different hashes, in line with equals treating them as unequal.
        result = result * 59 + ($sourceClassConstructorMap == null ? 43 : $sourceClassConstructorMap.hashCode());
        final Object $paramTypeAndDefinition = this.getParamTypeAndDefinition();
        result = result * 59 + ($paramTypeAndDefinition == null ? 43 : $paramTypeAndDefinition.hashCode());
        final Object $returnTypeAndDefinition = this.getReturnTypeAndDefinition();
        result = result * 59 + ($returnTypeAndDefinition == null ? 43 : $returnTypeAndDefinition.hashCode());
        final Object $usedFields = this.getUsedFields();
        result = result * 59 + ($usedFields == null ? 43 : $usedFields.hashCode());
        final Object $enumInfos = this.getEnumInfos();
        result = result * 59 + ($enumInfos == null ? 43 : $enumInfos.hashCode());
        // The hash follows every mutable field and every collection's contents. Changing one after
        // the object is placed in a hash-based collection leaves it filed under the old hash,
        // where lookups can miss it.
        return result;
    }

    /**
     * Getters return the stored references without copying, so callers see later changes, and
     * changes callers make go into this object.
     */
    public String getCls() {
        return this.cls;
    }

    /**
     * Returns the stored list itself, or null if never set. Adding to it alters this object's
     * equality and hash.
     */
    public List<String> getFields() {
        return this.fields;
    }

    public String getVariableFields() {
        return this.variableFields;
    }

    public List<String> getParametersDefinitions() {
        return this.parametersDefinitions;
    }

    public String getSourceMethodSignature() {
        return this.sourceMethodSignature;
    }

    public String getSourceClassConstructor() {
        return this.sourceClassConstructor;
    }

    public String getSourceFileImportInfo() {
        return this.sourceFileImportInfo;
    }

    public List<String> getOtherFunctions() {
        return this.otherFunctions;
    }

    public String getSourceMethodName() {
        return this.sourceMethodName;
    }

    /**
     * May return null. Auto-unboxing this or the other Boolean getters to a primitive boolean
     * throws NullPointerException when the flag was never set.
     */
    public Boolean getIsStaticMethod() {
        return this.isStaticMethod;
    }

    public Boolean getIsSingleton() {
        return this.isSingleton;
    }

    public Boolean getIsClassMethod() {
        return this.isClassMethod;
    }

    public Boolean getIsPrivateMethod() {
        return this.isPrivateMethod;
    }

    public String getTestClassContext() {
        return this.testClassContext;
    }

    public List<CalleeEntry> getCallees() {
        return this.callees;
    }

    public String getNamespace() {
        return this.namespace;
    }

    public Boolean getIsNamespace() {
        return this.isNamespace;
    }

    public String getSourceMethodCodeFormat() {
        return this.sourceMethodCodeFormat;
    }

    public String getReturnTypeConstructor() {
        return this.returnTypeConstructor;
    }

    public String getTestCode() {
        return this.testCode;
    }

    public Map<String, String> getSourceMethodBranchInstructs() {
        return this.sourceMethodBranchInstructs;
    }

    public List<String> getSourceClassConstructors() {
        return this.sourceClassConstructors;
    }

    /**
     * Returns the live set. Insertions by the caller also change equals and hashCode results.
     */
    public Set<String> getSourceCalleeSignatures() {
        return this.sourceCalleeSignatures;
    }

    public String getCalleeList() {
        return this.calleeList;
    }

    public String getSourceMethodParameterConstructors() {
        return this.sourceMethodParameterConstructors;
    }

    public String getTestFilePath() {
        return this.testFilePath;
    }

    /**
     * Returns the empty map created at construction unless a setter has since replaced it,
     * possibly with null.
     */
    public Map<String, String> getSourceClassConstructorMap() {
        return this.sourceClassConstructorMap;
    }

    /**
     * On a new instance this is the initial empty list, so iteration needs no null check unless
     * null was set.
     */
    public List<Map<String, String>> getParamTypeAndDefinition() {
        return this.paramTypeAndDefinition;
    }

    public Map<String, String> getReturnTypeAndDefinition() {
        return this.returnTypeAndDefinition;
    }

    public List<Map<String, String>> getUsedFields() {
        return this.usedFields;
    }

    /**
     * Returns null until set, since this list has no initializer.
     */
    public List<String> getEnumInfos() {
        return this.enumInfos;
    }

    /**
     * Setters store the argument as given, with no validation, trimming or copying, and null is
     * accepted.
     */
    public void setCls(final String cls) {
        this.cls = cls;
    }

    /**
     * The caller's list is kept by reference, so later changes to it through the caller show up
     * here.
     */
    public void setFields(final List<String> fields) {
        this.fields = fields;
    }

    public void setVariableFields(final String variableFields) {
        this.variableFields = variableFields;
    }

    public void setParametersDefinitions(final List<String> parametersDefinitions) {
        this.parametersDefinitions = parametersDefinitions;
    }

    public void setSourceMethodSignature(final String sourceMethodSignature) {
        this.sourceMethodSignature = sourceMethodSignature;
    }

    public void setSourceClassConstructor(final String sourceClassConstructor) {
        this.sourceClassConstructor = sourceClassConstructor;
    }

    public void setSourceFileImportInfo(final String sourceFileImportInfo) {
        this.sourceFileImportInfo = sourceFileImportInfo;
    }

    public void setOtherFunctions(final List<String> otherFunctions) {
        this.otherFunctions = otherFunctions;
    }

    public void setSourceMethodName(final String sourceMethodName) {
        this.sourceMethodName = sourceMethodName;
    }

    /**
     * Passing null returns the flag to the unset state, which equals and hashCode treat as
     * distinct from false.
     */
    public void setIsStaticMethod(final Boolean isStaticMethod) {
        this.isStaticMethod = isStaticMethod;
    }

    public void setIsSingleton(final Boolean isSingleton) {
        this.isSingleton = isSingleton;
    }

    public void setIsClassMethod(final Boolean isClassMethod) {
        this.isClassMethod = isClassMethod;
    }

    public void setIsPrivateMethod(final Boolean isPrivateMethod) {
        this.isPrivateMethod = isPrivateMethod;
    }

    public void setTestClassContext(final String testClassContext) {
        this.testClassContext = testClassContext;
    }

    /**
     * Keeps the caller's CalleeEntry list itself, so later edits to it change this object's hash.
     */
    public void setCallees(final List<CalleeEntry> callees) {
        this.callees = callees;
    }

    public void setNamespace(final String namespace) {
        this.namespace = namespace;
    }

    public void setIsNamespace(final Boolean isNamespace) {
        this.isNamespace = isNamespace;
    }

    public void setSourceMethodCodeFormat(final String sourceMethodCodeFormat) {
        this.sourceMethodCodeFormat = sourceMethodCodeFormat;
    }

    public void setReturnTypeConstructor(final String returnTypeConstructor) {
        this.returnTypeConstructor = returnTypeConstructor;
    }

    public void setTestCode(final String testCode) {
        this.testCode = testCode;
    }

    public void setSourceMethodBranchInstructs(final Map<String, String> sourceMethodBranchInstructs) {
        this.sourceMethodBranchInstructs = sourceMethodBranchInstructs;
    }

    public void setSourceClassConstructors(final List<String> sourceClassConstructors) {
        this.sourceClassConstructors = sourceClassConstructors;
    }

    /**
     * The given set is kept as is, and its own equality rules are the ones equals uses.
     */
    public void setSourceCalleeSignatures(final Set<String> sourceCalleeSignatures) {
        this.sourceCalleeSignatures = sourceCalleeSignatures;
    }

    public void setCalleeList(final String calleeList) {
        this.calleeList = calleeList;
    }

    public void setSourceMethodParameterConstructors(final String sourceMethodParameterConstructors) {
        this.sourceMethodParameterConstructors = sourceMethodParameterConstructors;
    }

    public void setTestFilePath(final String testFilePath) {
        this.testFilePath = testFilePath;
    }

    /**
     * Passing null replaces the empty default map, and getSourceClassConstructorMap then returns
     * null.
     */
    public void setSourceClassConstructorMap(final Map<String, String> sourceClassConstructorMap) {
        this.sourceClassConstructorMap = sourceClassConstructorMap;
    }

    /**
     * Replaces the initial empty list. Passing null makes later readers of this field need a null
     * check.
     */
    public void setParamTypeAndDefinition(final List<Map<String, String>> paramTypeAndDefinition) {
        this.paramTypeAndDefinition = paramTypeAndDefinition;
    }

    public void setReturnTypeAndDefinition(final Map<String, String> returnTypeAndDefinition) {
        this.returnTypeAndDefinition = returnTypeAndDefinition;
    }

    /**
     * Passing null discards the default empty list.
     */
    public void setUsedFields(final List<Map<String, String>> usedFields) {
        this.usedFields = usedFields;
    }

    /**
     * Stores the list by reference. enumInfos has no default, so null here matches a new instance.
     */
    public void setEnumInfos(final List<String> enumInfos) {
        this.enumInfos = enumInfos;
    }

    /**
     * Prints every field declared here in declaration order but none of the inherited state.
     * String concatenation turns null values into "null", so the output never throws on unset
     * fields, and long string fields are printed in full.
     */
    public String toString() {
        return "ArkTsContextInfo(cls=" + this.getCls() + ", fields=" + this.getFields() + ", variableFields=" + this.getVariableFields() + ", parametersDefinitions=" + this.getParametersDefinitions() + ", sourceMethodSignature=" + this.getSourceMethodSignature() + ", sourceClassConstructor=" + this.getSourceClassConstructor() + ", sourceFileImportInfo=" + this.getSourceFileImportInfo() + ", otherFunctions=" + this.getOtherFunctions() + ", sourceMethodName=" + this.getSourceMethodName() + ", isStaticMethod=" + this.getIsStaticMethod() + ", isSingleton=" + this.getIsSingleton() + ", isClassMethod=" + this.getIsClassMethod() + ", isPrivateMethod=" + this.getIsPrivateMethod() + ", testClassContext=" + this.getTestClassContext() + ", callees=" + this.getCallees() + ", namespace=" + this.getNamespace() + ", isNamespace=" + this.getIsNamespace() + ", sourceMethodCodeFormat=" + this.getSourceMethodCodeFormat() + ", returnTypeConstructor=" + this.getReturnTypeConstructor() + ", testCode=" + this.getTestCode() + ", sourceMethodBranchInstructs=" + this.getSourceMethodBranchInstructs() + ", sourceClassConstructors=" + this.getSourceClassConstructors() + ", sourceCalleeSignatures=" + this.getSourceCalleeSignatures() + ", calleeList=" + this.getCalleeList() + ", sourceMethodParameterConstructors=" + this.getSourceMethodParameterConstructors() + ", testFilePath=" + this.getTestFilePath() + ", sourceClassConstructorMap=" + this.getSourceClassConstructorMap() + ", paramTypeAndDefinition=" + this.getParamTypeAndDefinition() + ", returnTypeAndDefinition=" + this.getReturnTypeAndDefinition() + ", usedFields=" + this.getUsedFields() + ", enumInfos=" + this.getEnumInfos() + ")";
    }

}
