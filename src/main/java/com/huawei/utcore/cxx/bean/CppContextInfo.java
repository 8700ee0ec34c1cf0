/*
 * Maps a JSON payload describing one method and its surroundings onto Java fields through Gson's
 * @SerializedName keys, on top of the fields inherited from BaseContextInfo. Strings and the
 * branch info start as null, every collection starts empty, and the two row numbers start at 0.
 * equals and hashCode look at the parent's state first, then the two rows, then every field
 * declared here in declaration order, and treat null as equal only to null. Getters return and
 * setters store the objects themselves. Collections can therefore be filled in place after
 * deserialization, but any such change also changes equality and hash.
 */
package com.huawei.utcore.cxx.bean;

import com.google.gson.annotations.SerializedName;
import com.huawei.utcore.common.bean.BaseContextInfo;
import com.huawei.utcore.java.bean.BranchInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * CppContextInfo
 *
 */
public class CppContextInfo extends BaseContextInfo {
    /**
     * Gson reads and writes the JSON key on each field, not the Java name. Renaming a field leaves
     * the payload format unchanged, while editing a key string breaks reading of existing
     * payloads.
     */
    @SerializedName("source_method_file_path")
    private String sourceMethodFilePath;

    @SerializedName("method_return_type")
    private String methodReturnType;

    @SerializedName("source_method_class")
    private String sourceMethodClass;

    @SerializedName("source_method_name")
    private String sourceMethodName;

    /**
     * Bound to the short key "cls", unlike the "source_..." pattern of its neighbours, so payloads
     * must use that exact key for this value to be filled.
     */
    @SerializedName("cls")
    private String sourceClassName;

    /**
     * Map equality ignores the order of keys, but each list value must match element by element in
     * the same order for two contexts to be equal.
     */
    @SerializedName("source_class_type_constructors_map")
    private Map<String, List<String>> sourceClassTypeConstructorsMap = new HashMap<>();

    /**
     * Like every collection field here, it starts empty. When Gson builds the object through the
     * implicit no-argument constructor, a payload without this key leaves an empty list rather
     * than null.
     */
    @SerializedName("parameters_definitions")
    private List<String> parametersDefinitions = new ArrayList<>();

    /**
     * List equality is order-sensitive: entries ["a.h", "b.h"] on one side and ["b.h", "a.h"] on
     * the other make two contexts unequal.
     */
    @SerializedName("source_file_include_info")
    private List<String> sourceFileIncludeInfo = new ArrayList<>();

    /**
     * The branch analysis of the method under test, as the unit-test task carries it under
     * "branch_info"; its equality and hash decide whether two contexts match on this field.
     */
    @SerializedName("branch_info")
    private BranchInfo branchInfo;

    @SerializedName("source_method_signature")
    private String sourceMethodSignature;

    /**
     * Compared separately from the plain signature, so two contexts that differ only in this text
     * are unequal.
     */
    @SerializedName("source_method_signature_with_comment")
    private String sourceMethodSignatureWithComment;

    @SerializedName("source_file_namespace_list")
    private List<String> sourceFileNamespaceList = new ArrayList<>();

    @SerializedName("source_class_singleton_methods")
    private List<String> sourceClassSingletonMethods = new ArrayList<>();

    @SerializedName("source_class_fields")
    private List<String> sourceClassFields = new ArrayList<>();

    @SerializedName("source_file_global_fields")
    private List<String> sourceFileGlobalFields = new ArrayList<>();

    /**
     * Holds one map per entry. The order of entries matters to equals, while the order of keys
     * inside each map does not.
     */
    @SerializedName("param_type_and_definition")
    private List<Map<String, String>> paramTypeAndDefinition = new ArrayList<>();

    @SerializedName("return_type_and_definition")
    private Map<String, String> returnTypeAndDefinition = new HashMap<>();

    /**
     * When Gson fills the Object values with its default adapter, JSON numbers arrive as Double
     * and nested objects as maps. A value later put in by code as Integer 1 does not equal a
     * deserialized 1.0, so mixing sources can make otherwise identical contexts unequal.
     */
    @SerializedName("callees_map")
    private Map<String, List<Map<String, Object>>> calleesMap = new HashMap<>();

    /**
     * Primitive, so a payload without start_row or end_row leaves 0 rather than null. A stored 0
     * cannot be told apart from a missing key.
     */
    @SerializedName("start_row")
    private int startRow;

    @SerializedName("end_row")
    private int endRow;

    /**
     * equals.
     *
     * @param o o
     * @return boolean
     */
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof CppContextInfo)) {
            return false;
        } else {
            CppContextInfo other = (CppContextInfo) o;
            // canEqual lets a subclass that overrides it refuse to equal a plain CppContextInfo,
            // so the result is the same whichever side equals is called on.
            if (!other.canEqual(this)) {
                return false;
            } else if (!super.equals(o)) {
                return false;
            } else if (this.getStartRow() != other.getStartRow()) {
                return false;
            } else if (this.getEndRow() != other.getEndRow()) {
                return false;
            } else {
                // Each labelled block follows one pattern: breaking out means this field matches
                // and checking moves on, while reaching the return inside means it differs. A null
                // value matches only another null.
                label233:
                {
                    Object this$sourceMethodFilePath = this.getSourceMethodFilePath();
                    Object other$sourceMethodFilePath = other.getSourceMethodFilePath();
                    if (this$sourceMethodFilePath == null) {
                        if (other$sourceMethodFilePath == null) {
                            break label233;
                        }
                    } else if (this$sourceMethodFilePath.equals(other$sourceMethodFilePath)) {
                        break label233;
                    }

                    return false;
                }

                label226:
                {
                    Object this$methodReturnType = this.getMethodReturnType();
                    Object other$methodReturnType = other.getMethodReturnType();
                    if (this$methodReturnType == null) {
                        if (other$methodReturnType == null) {
                            break label226;
                        }
                    } else if (this$methodReturnType.equals(other$methodReturnType)) {
                        break label226;
                    }

                    return false;
                }

                label219:
                {
                    Object this$sourceMethodClass = this.getSourceMethodClass();
                    Object other$sourceMethodClass = other.getSourceMethodClass();
                    if (this$sourceMethodClass == null) {
                        if (other$sourceMethodClass == null) {
                            break label219;
                        }
                    } else if (this$sourceMethodClass.equals(other$sourceMethodClass)) {
                        break label219;
                    }

                    return false;
                }

                label212:
                {
                    Object this$sourceMethodName = this.getSourceMethodName();
                    Object other$sourceMethodName = other.getSourceMethodName();
                    if (this$sourceMethodName == null) {
                        if (other$sourceMethodName == null) {
                            break label212;
                        }
                    } else if (this$sourceMethodName.equals(other$sourceMethodName)) {
                        break label212;
                    }

                    return false;
                }

                label205:
                {
                    Object this$sourceClassName = this.getSourceClassName();
                    Object other$sourceClassName = other.getSourceClassName();
                    if (this$sourceClassName == null) {
                        if (other$sourceClassName == null) {
                            break label205;
                        }
                    } else if (this$sourceClassName.equals(other$sourceClassName)) {
                        break label205;
                    }

                    return false;
                }

                label198:
                {
                    Object this$sourceClassTypeConstructorsMap = this.getSourceClassTypeConstructorsMap();
                    Object other$sourceClassTypeConstructorsMap = other.getSourceClassTypeConstructorsMap();
                    // Map equality compares entries regardless of insertion order, with each list
                    // value checked element by element.
                    if (this$sourceClassTypeConstructorsMap == null) {
                        if (other$sourceClassTypeConstructorsMap == null) {
                            break label198;
                        }
                    } else if (this$sourceClassTypeConstructorsMap.equals(other$sourceClassTypeConstructorsMap)) {
                        break label198;
                    }

                    return false;
                }

                label191:
                {
                    Object this$parametersDefinitions = this.getParametersDefinitions();
                    Object other$parametersDefinitions = other.getParametersDefinitions();
                    if (this$parametersDefinitions == null) {
                        if (other$parametersDefinitions == null) {
                            break label191;
                        }
                    } else if (this$parametersDefinitions.equals(other$parametersDefinitions)) {
                        break label191;
                    }

                    return false;
                }

                label184:
                {
                    Object this$sourceFileIncludeInfo = this.getSourceFileIncludeInfo();
                    Object other$sourceFileIncludeInfo = other.getSourceFileIncludeInfo();
                    if (this$sourceFileIncludeInfo == null) {
                        if (other$sourceFileIncludeInfo == null) {
                            break label184;
                        }
                    } else if (this$sourceFileIncludeInfo.equals(other$sourceFileIncludeInfo)) {
                        break label184;
                    }

                    return false;
                }

                // Same null rule as the labelled blocks, written without a label. When both sides
                // are non-null, BranchInfo's own equals decides.
                Object this$branchInfo = this.getBranchInfo();
                Object other$branchInfo = other.getBranchInfo();
                if (this$branchInfo == null) {
                    if (other$branchInfo != null) {
                        return false;
                    }
                } else if (!this$branchInfo.equals(other$branchInfo)) {
                    return false;
                }

                label170:
                {
                    Object this$sourceMethodSignature = this.getSourceMethodSignature();
                    Object other$sourceMethodSignature = other.getSourceMethodSignature();
                    if (this$sourceMethodSignature == null) {
                        if (other$sourceMethodSignature == null) {
                            break label170;
                        }
                    } else if (this$sourceMethodSignature.equals(other$sourceMethodSignature)) {
                        break label170;
                    }

                    return false;
                }

                label163:
                {
                    Object this$sourceMethodSignatureWithComment = this.getSourceMethodSignatureWithComment();
                    Object other$sourceMethodSignatureWithComment = other.getSourceMethodSignatureWithComment();
                    if (this$sourceMethodSignatureWithComment == null) {
                        if (other$sourceMethodSignatureWithComment == null) {
                            break label163;
                        }
                    } else if (this$sourceMethodSignatureWithComment.equals(other$sourceMethodSignatureWithComment)) {
                        break label163;
                    }

                    return false;
                }

                label156:
                {
                    Object this$sourceFileNamespaceList = this.getSourceFileNamespaceList();
                    Object other$sourceFileNamespaceList = other.getSourceFileNamespaceList();
                    if (this$sourceFileNamespaceList == null) {
                        if (other$sourceFileNamespaceList == null) {
                            break label156;
                        }
                    } else if (this$sourceFileNamespaceList.equals(other$sourceFileNamespaceList)) {
                        break label156;
                    }

                    return false;
                }

                label149:
                {
                    Object this$sourceClassSingletonMethods = this.getSourceClassSingletonMethods();
                    Object other$sourceClassSingletonMethods = other.getSourceClassSingletonMethods();
                    if (this$sourceClassSingletonMethods == null) {
                        if (other$sourceClassSingletonMethods == null) {
                            break label149;
                        }
                    } else if (this$sourceClassSingletonMethods.equals(other$sourceClassSingletonMethods)) {
                        break label149;
                    }

                    return false;
                }

                label142:
                {
                    Object this$sourceClassFields = this.getSourceClassFields();
                    Object other$sourceClassFields = other.getSourceClassFields();
                    if (this$sourceClassFields == null) {
                        if (other$sourceClassFields == null) {
                            break label142;
                        }
                    } else if (this$sourceClassFields.equals(other$sourceClassFields)) {
                        break label142;
                    }

                    return false;
                }

                // Worked example: if one context holds null here and the other an empty list, this
                // check returns false even though neither has any entries.
                Object this$sourceFileGlobalFields = this.getSourceFileGlobalFields();
                Object other$sourceFileGlobalFields = other.getSourceFileGlobalFields();
                if (this$sourceFileGlobalFields == null) {
                    if (other$sourceFileGlobalFields != null) {
                        return false;
                    }
                } else if (!this$sourceFileGlobalFields.equals(other$sourceFileGlobalFields)) {
                    return false;
                }

                label128:
                {
                    Object this$paramTypeAndDefinition = this.getParamTypeAndDefinition();
                    Object other$paramTypeAndDefinition = other.getParamTypeAndDefinition();
                    if (this$paramTypeAndDefinition == null) {
                        if (other$paramTypeAndDefinition == null) {
                            break label128;
                        }
                    } else if (this$paramTypeAndDefinition.equals(other$paramTypeAndDefinition)) {
                        break label128;
                    }

                    return false;
                }

                label121:
                {
                    Object this$returnTypeAndDefinition = this.getReturnTypeAndDefinition();
                    Object other$returnTypeAndDefinition = other.getReturnTypeAndDefinition();
                    if (this$returnTypeAndDefinition == null) {
                        if (other$returnTypeAndDefinition == null) {
                            break label121;
                        }
                    } else if (this$returnTypeAndDefinition.equals(other$returnTypeAndDefinition)) {
                        break label121;
                    }

                    return false;
                }

                // The comparison goes deep through nested List and Map equality, down to each
                // Object value's own equals. A single differing callee value anywhere makes the
                // contexts unequal.
                Object this$calleesMap = this.getCalleesMap();
                Object other$calleesMap = other.getCalleesMap();
                if (this$calleesMap == null) {
                    if (other$calleesMap != null) {
                        return false;
                    }
                } else if (!this$calleesMap.equals(other$calleesMap)) {
                    return false;
                }

                // Reached only after the parent, both rows and every field declared here have
                // matched.
                return true;
            }
        }
    }

    /**
     * canEqual.
     *
     * @param other other
     * @return boolean
     */
    protected boolean canEqual(final Object other) {
        return other instanceof CppContextInfo;
    }

    /**
     * hashCode.
     *
     * @return int
     */
    public int hashCode() {
        int PRIME = 59;
        // Covers the same fields as equals, so equal contexts get equal hashes. A field added to
        // one method must be added to the other, or hash-based collections will misplace objects.
        int result = super.hashCode();
        // Worked example: with a parent hash of 0, startRow 10 and endRow 20, result goes 0, then
        // 0*59+10=10, then 10*59+20=610. Each later field multiplies by 59 and adds its own hash,
        // or 43 for null.
        result = result * 59 + this.getStartRow();
        result = result * 59 + this.getEndRow();
        Object $sourceMethodFilePath = this.getSourceMethodFilePath();
        // 43 stands for null, while an empty ArrayList hashes to 1 and an empty HashMap to 0. A
        // null collection and an empty one therefore hash differently, just as equals treats them
        // as different.
        result = result * 59 + ($sourceMethodFilePath == null ? 43 : $sourceMethodFilePath.hashCode());
        Object $methodReturnType = this.getMethodReturnType();
        result = result * 59 + ($methodReturnType == null ? 43 : $methodReturnType.hashCode());
        Object $sourceMethodClass = this.getSourceMethodClass();
        result = result * 59 + ($sourceMethodClass == null ? 43 : $sourceMethodClass.hashCode());
        Object $sourceMethodName = this.getSourceMethodName();
        result = result * 59 + ($sourceMethodName == null ? 43 : $sourceMethodName.hashCode());
        Object $sourceClassName = this.getSourceClassName();
        result = result * 59 + ($sourceClassName == null ? 43 : $sourceClassName.hashCode());
        Object $sourceClassTypeConstructorsMap = this.getSourceClassTypeConstructorsMap();
        result = result * 59 + ($sourceClassTypeConstructorsMap == null ? 43 : $sourceClassTypeConstructorsMap.hashCode());
        Object $parametersDefinitions = this.getParametersDefinitions();
        result = result * 59 + ($parametersDefinitions == null ? 43 : $parametersDefinitions.hashCode());
        Object $sourceFileIncludeInfo = this.getSourceFileIncludeInfo();
        result = result * 59 + ($sourceFileIncludeInfo == null ? 43 : $sourceFileIncludeInfo.hashCode());
        Object $branchInfo = this.getBranchInfo();
        result = result * 59 + ($branchInfo == null ? 43 : $branchInfo.hashCode());
        Object $sourceMethodSignature = this.getSourceMethodSignature();
        result = result * 59 + ($sourceMethodSignature == null ? 43 : $sourceMethodSignature.hashCode());
        Object $sourceMethodSignatureWithComment = this.getSourceMethodSignatureWithComment();
        result = result * 59 + ($sourceMethodSignatureWithComment == null ? 43 : $sourceMethodSignatureWithComment.hashCode());
        Object $sourceFileNamespaceList = this.getSourceFileNamespaceList();
        result = result * 59 + ($sourceFileNamespaceList == null ? 43 : $sourceFileNamespaceList.hashCode());
        Object $sourceClassSingletonMethods = this.getSourceClassSingletonMethods();
        result = result * 59 + ($sourceClassSingletonMethods == null ? 43 : $sourceClassSingletonMethods.hashCode());
        Object $sourceClassFields = this.getSourceClassFields();
        result = result * 59 + ($sourceClassFields == null ? 43 : $sourceClassFields.hashCode());
        Object $sourceFileGlobalFields = this.getSourceFileGlobalFields();
        result = result * 59 + ($sourceFileGlobalFields == null ? 43 : $sourceFileGlobalFields.hashCode());
        Object $paramTypeAndDefinition = this.getParamTypeAndDefinition();
        result = result * 59 + ($paramTypeAndDefinition == null ? 43 : $paramTypeAndDefinition.hashCode());
        Object $returnTypeAndDefinition = this.getReturnTypeAndDefinition();
        result = result * 59 + ($returnTypeAndDefinition == null ? 43 : $returnTypeAndDefinition.hashCode());
        Object $calleesMap = this.getCalleesMap();
        // The int arithmetic wraps around silently over many fields, so the result can be any int,
        // including negative values.
        result = result * 59 + ($calleesMap == null ? 43 : $calleesMap.hashCode());
        return result;
    }

    /**
     * getSourceMethodFilePath.
     *
     * @return this.sourceMethodFilePath
     */
    public String getSourceMethodFilePath() {
        return this.sourceMethodFilePath;
    }

    /**
     * getMethodReturnType.
     *
     * @return this.methodReturnType
     */
    public String getMethodReturnType() {
        return this.methodReturnType;
    }

    /**
     * getSourceMethodClass.
     *
     * @return this.sourceMethodClass
     */
    public String getSourceMethodClass() {
        return this.sourceMethodClass;
    }

    /**
     * getSourceMethodName.
     *
     * @return this.sourceMethodName
     */
    public String getSourceMethodName() {
        return this.sourceMethodName;
    }

    /**
     * getSourceClassName.
     *
     * @return this.sourceClassName
     */
    public String getSourceClassName() {
        return this.sourceClassName;
    }

    /**
     * getSourceClassTypeConstructorsMap.
     *
     * @return this.sourceClassTypeConstructorsMap
     */
    public Map<String, List<String>> getSourceClassTypeConstructorsMap() {
        // Returns the live map, so putting into it changes this context's equals and hashCode.
        // Mutating a context held as a key in a hash-based collection makes it unreachable there.
        return this.sourceClassTypeConstructorsMap;
    }

    /**
     * getParametersDefinitions.
     *
     * @return this.parametersDefinitions
     */
    public List<String> getParametersDefinitions() {
        return this.parametersDefinitions;
    }

    /**
     * getSourceFileIncludeInfo.
     *
     * @return this.sourceFileIncludeInfo
     */
    public List<String> getSourceFileIncludeInfo() {
        return this.sourceFileIncludeInfo;
    }

    /**
     * getBranchInfo.
     *
     * @return this.branchInfo
     */
    public BranchInfo getBranchInfo() {
        // Null until a payload with "branch_info" is read or the setter is called. Callers must
        // check for null before use.
        return this.branchInfo;
    }

    /**
     * getSourceMethodSignature.
     *
     * @return this.sourceMethodSignature
     */
    public String getSourceMethodSignature() {
        return this.sourceMethodSignature;
    }

    /**
     * getSourceMethodSignatureWithComment.
     *
     * @return this.sourceMethodSignatureWithComment
     */
    public String getSourceMethodSignatureWithComment() {
        return this.sourceMethodSignatureWithComment;
    }

    /**
     * getSourceFileNamespaceList.
     *
     * @return this.sourceFileNamespaceList
     */
    public List<String> getSourceFileNamespaceList() {
        return this.sourceFileNamespaceList;
    }

    /**
     * getSourceClassSingletonMethods.
     *
     * @return this.sourceClassSingletonMethods
     */
    public List<String> getSourceClassSingletonMethods() {
        return this.sourceClassSingletonMethods;
    }

    /**
     * getSourceClassFields.
     *
     * @return this.sourceClassFields
     */
    public List<String> getSourceClassFields() {
        return this.sourceClassFields;
    }

    /**
     * getSourceFileGlobalFields.
     *
     * @return this.sourceFileGlobalFields
     */
    public List<String> getSourceFileGlobalFields() {
        return this.sourceFileGlobalFields;
    }

    /**
     * getParamTypeAndDefinition.
     *
     * @return this.paramTypeAndDefinition
     */
    public List<Map<String, String>> getParamTypeAndDefinition() {
        return this.paramTypeAndDefinition;
    }

    /**
     * getReturnTypeAndDefinition.
     *
     * @return this.returnTypeAndDefinition
     */
    public Map<String, String> getReturnTypeAndDefinition() {
        return this.returnTypeAndDefinition;
    }

    /**
     * getCalleesMap.
     *
     * @return this.calleesMap
     */
    public Map<String, List<Map<String, Object>>> getCalleesMap() {
        // Returns the live nested structure. Edits at any depth, including inside the inner maps,
        // change equality and hash.
        return this.calleesMap;
    }

    /**
     * getStartRow.
     *
     * @return this.startRow
     */
    public int getStartRow() {
        // Returns 0 when the payload had no start_row and no setter ran.
        return this.startRow;
    }

    /**
     * getEndRow.
     *
     * @return this.endRow
     */
    public int getEndRow() {
        return this.endRow;
    }

    /**
     * setSourceMethodFilePath.
     *
     * @param sourceMethodFilePath sourceMethodFilePath
     */
    public void setSourceMethodFilePath(String sourceMethodFilePath) {
        this.sourceMethodFilePath = sourceMethodFilePath;
    }

    /**
     * setMethodReturnType.
     *
     * @param methodReturnType methodReturnType
     */
    public void setMethodReturnType(String methodReturnType) {
        this.methodReturnType = methodReturnType;
    }

    /**
     * setSourceMethodClass.
     *
     * @param sourceMethodClass sourceMethodClass
     */
    public void setSourceMethodClass(String sourceMethodClass) {
        this.sourceMethodClass = sourceMethodClass;
    }

    /**
     * setSourceMethodName.
     *
     * @param sourceMethodName sourceMethodName
     */
    public void setSourceMethodName(String sourceMethodName) {
        this.sourceMethodName = sourceMethodName;
    }

    /**
     * setSourceClassName.
     *
     * @param sourceClassName sourceClassName
     */
    public void setSourceClassName(String sourceClassName) {
        this.sourceClassName = sourceClassName;
    }

    /**
     * setSourceClassTypeConstructorsMap.
     *
     * @param sourceClassTypeConstructorsMap sourceClassTypeConstructorsMap
     */
    public void setSourceClassTypeConstructorsMap(Map<String, List<String>> sourceClassTypeConstructorsMap) {
        // Stores the given map itself, not a copy. Passing null replaces the initial empty map,
        // after which the getter returns null and equals and hashCode take their null paths.
        this.sourceClassTypeConstructorsMap = sourceClassTypeConstructorsMap;
    }

    /**
     * setParametersDefinitions.
     *
     * @param parametersDefinitions parametersDefinitions
     */
    public void setParametersDefinitions(List<String> parametersDefinitions) {
        this.parametersDefinitions = parametersDefinitions;
    }

    /**
     * setSourceFileIncludeInfo.
     *
     * @param sourceFileIncludeInfo sourceFileIncludeInfo
     */
    public void setSourceFileIncludeInfo(List<String> sourceFileIncludeInfo) {
        // Keeps the caller's list, so later changes made through the caller's reference show up
        // here, including in equals and hashCode.
        this.sourceFileIncludeInfo = sourceFileIncludeInfo;
    }

    /**
     * setBranchInfo.
     *
     * @param branchInfo branchInfo
     */
    public void setBranchInfo(BranchInfo branchInfo) {
        this.branchInfo = branchInfo;
    }

    /**
     * setSourceMethodSignature.
     *
     * @param sourceMethodSignature sourceMethodSignature
     */
    public void setSourceMethodSignature(String sourceMethodSignature) {
        this.sourceMethodSignature = sourceMethodSignature;
    }

    /**
     * setSourceMethodSignatureWithComment.
     *
     * @param sourceMethodSignatureWithComment sourceMethodSignatureWithComment
     */
    public void setSourceMethodSignatureWithComment(String sourceMethodSignatureWithComment) {
        this.sourceMethodSignatureWithComment = sourceMethodSignatureWithComment;
    }

    /**
     * setSourceFileNamespaceList.
     *
     * @param sourceFileNamespaceList sourceFileNamespaceList
     */
    public void setSourceFileNamespaceList(List<String> sourceFileNamespaceList) {
        this.sourceFileNamespaceList = sourceFileNamespaceList;
    }

    /**
     * setSourceClassSingletonMethods.
     *
     * @param sourceClassSingletonMethods sourceClassSingletonMethods
     */
    public void setSourceClassSingletonMethods(List<String> sourceClassSingletonMethods) {
        this.sourceClassSingletonMethods = sourceClassSingletonMethods;
    }

    /**
     * setSourceClassFields.
     *
     * @param sourceClassFields sourceClassFields
     */
    public void setSourceClassFields(List<String> sourceClassFields) {
        this.sourceClassFields = sourceClassFields;
    }

    /**
     * setSourceFileGlobalFields.
     *
     * @param sourceFileGlobalFields sourceFileGlobalFields
     */
    public void setSourceFileGlobalFields(List<String> sourceFileGlobalFields) {
        this.sourceFileGlobalFields = sourceFileGlobalFields;
    }

    /**
     * setParamTypeAndDefinition.
     *
     * @param paramTypeAndDefinition paramTypeAndDefinition
     */
    public void setParamTypeAndDefinition(List<Map<String, String>> paramTypeAndDefinition) {
        // Entry order in the stored list is kept as given and counts in equals.
        this.paramTypeAndDefinition = paramTypeAndDefinition;
    }

    /**
     * setReturnTypeAndDefinition.
     *
     * @param returnTypeAndDefinition returnTypeAndDefinition
     */
    public void setReturnTypeAndDefinition(Map<String, String> returnTypeAndDefinition) {
        this.returnTypeAndDefinition = returnTypeAndDefinition;
    }

    /**
     * setCalleesMap.
     *
     * @param calleesMap calleesMap
     */
    public void setCalleesMap(Map<String, List<Map<String, Object>>> calleesMap) {
        // Stores the reference as given. With null, the getter returns null instead of the empty
        // map the field started with.
        this.calleesMap = calleesMap;
    }

    /**
     * setStartRow.
     *
     * @param startRow startRow
     */
    public void setStartRow(int startRow) {
        // Takes part in both equals and hashCode, so changing it on a context held in a hash-based
        // collection makes that context unreachable there.
        this.startRow = startRow;
    }

    /**
     * setEndRow.
     *
     * @param endRow endRow
     */
    public void setEndRow(int endRow) {
        this.endRow = endRow;
    }

    /**
     * toString.
     *
     * @return String
     */
    public String toString() {
        // Builds the text from the getters, so each collection prints through its own toString and
        // large callee maps produce long output. Only fields declared here appear; the parent's
        // state is not part of the text.
        return "CppContextInfo(sourceMethodFilePath=" + this.getSourceMethodFilePath()
                + ", methodReturnType=" + this.getMethodReturnType()
                + ", sourceMethodClass=" + this.getSourceMethodClass()
                + ", sourceMethodName=" + this.getSourceMethodName()
                + ", sourceClassName=" + this.getSourceClassName()
                + ", sourceClassTypeConstructorsMap=" + this.getSourceClassTypeConstructorsMap()
                + ", parametersDefinitions=" + this.getParametersDefinitions()
                + ", sourceFileIncludeInfo=" + this.getSourceFileIncludeInfo()
                + ", branchInfo=" + this.getBranchInfo()
                + ", sourceMethodSignature=" + this.getSourceMethodSignature()
                + ", sourceMethodSignatureWithComment=" + this.getSourceMethodSignatureWithComment()
                + ", sourceFileNamespaceList=" + this.getSourceFileNamespaceList()
                + ", sourceClassSingletonMethods=" + this.getSourceClassSingletonMethods()
                + ", sourceClassFields=" + this.getSourceClassFields()
                + ", sourceFileGlobalFields=" + this.getSourceFileGlobalFields()
                + ", paramTypeAndDefinition=" + this.getParamTypeAndDefinition()
                + ", returnTypeAndDefinition=" + this.getReturnTypeAndDefinition()
                + ", calleesMap=" + this.getCalleesMap()
                + ", startRow=" + this.getStartRow()
                + ", endRow=" + this.getEndRow() + ")";
    }
}
