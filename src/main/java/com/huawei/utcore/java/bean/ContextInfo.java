/*
 * Holds the context gathered about one source method for test generation, as a Gson-mapped bean.
 * Each field's JSON key comes from its SerializedName annotation, and Lombok generates the
 * accessors, equals, hashCode and toString on top of the inherited base context.
 */
package com.huawei.utcore.java.bean;

import com.google.gson.annotations.SerializedName;
import com.huawei.utcore.common.bean.BaseContextInfo;

import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * With callSuper set, two instances are equal only when their inherited BaseContextInfo state also
 * matches.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ContextInfo extends BaseContextInfo {
    @SerializedName("test_framework")
    private String testFramework;
    @SerializedName("mock_framework")
    private String mockFramework;
    @SerializedName("source_method_name")
    private String sourceMethodName;
    @SerializedName("callee_names")
    private List<String> calleeNames = new ArrayList<>();
    @SerializedName("parameters_definitions")
    private List<String> parametersDefinitions = new ArrayList<>();
    @SerializedName("source_method_return_type_class_constructors")
    private List<String> sourceMethodReturnTypeClassConstructors = new ArrayList<>();
    @SerializedName("source_method_return_type_class_fields")
    private List<String> sourceMethodReturnTypeClassFields = new ArrayList<>();
    @SerializedName("other_functions")
    private List<String> otherFunctions = new ArrayList<>();
    @SerializedName("static_callees")
    private List<String> staticCallees = new ArrayList<>();
    @SerializedName("private_callees")
    private List<String> privateCallees = new ArrayList<>();
    @SerializedName("fields")
    private List<String> fields = new ArrayList<>();
    @SerializedName("source_class_constructors")
    private List<String> sourceClassConstructors = new ArrayList<>();
    /**
     * The JSON key is not the field name, so renaming the field keeps the mapping, while changing
     * the key does not.
     */
    @SerializedName("cls")
    private String sourceClassName;
    @SerializedName("source_class_imports")
    private List<String> sourceClassImports = new ArrayList<>();
    @SerializedName("test_class_imports")
    private List<String> testClassImports = new ArrayList<>();
    @SerializedName("test_class_context")
    private String testClassContext;
    @SerializedName("package_info")
    private String packageInfo;
    /**
     * The map values are untyped, so Gson fills them with its default maps, lists, strings and
     * Double numbers.
     */
    @SerializedName("callees")
    private List<Map<String, Object>> callees = new ArrayList<>();
    @SerializedName("test_class_fields")
    private List<Map<String, Object>> testClassFields = new ArrayList<>();
    @SerializedName("has_non_static_source_class_callee")
    private boolean hasNonStaticSourceClassCallee;
    /**
     * Lombok keeps the is prefix for boolean getters, which gives isPrivateMethod() and
     * setPrivateMethod(boolean).
     */
    @SerializedName("is_private_method")
    private boolean isPrivateMethod;
    @SerializedName("is_static_method")
    private boolean isStaticMethod;
    @SerializedName("use_rag")
    private boolean useRag;
    @SerializedName("branch_infos")
    private List<BranchInfo> branchInfos = new ArrayList<>();
    @SerializedName("simple_source_code")
    private String simpleSourceCode;
}
