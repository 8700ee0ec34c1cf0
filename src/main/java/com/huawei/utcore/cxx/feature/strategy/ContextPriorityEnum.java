/*
 * Groups function features into seven priority levels, from 0 for the application scenario up to 6
 * for variable usage, with several constants sharing a level. Each constant also holds a
 * description and a label key, and the key is an empty string for features that have no label.
 */
package com.huawei.utcore.cxx.feature.strategy;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Function feature categories with their priority, description and label key.
 */

public enum ContextPriorityEnum {
    // Application Scenario
    APPLICATION_SCENARIO(0, "HarmonyScenario", "isHarmonyScenario"),
    // Syntax Features
    SYNTAX_FEATURES_PRIVATE_FUNCTION(1, "PrivateFunction", "is_private_method"),
    SYNTAX_FEATURES_STATIC_FUNCTION(1, "StaticFunction", "is_static_method"),
    SYNTAX_FEATURES_TEMPLATE_FUNCTION(1, "TemplateFunction", "is_template_method"),
    // Class Features
    CLASS_FEATURES_PRIVATE_CONSTRUCTOR(2, "PrivateConstructor", "is_cons_private"),
    /**
     * An empty key marks a feature without a label key; from here to the end every constant uses
     * one except PureVirtualClassParameter.
     */
    CLASS_FEATURES_SINGLETON_CLASS(2, "SingletonClass", ""),
    CLASS_FEATURES_PUBLIC_CONSTRUCTOR(2, "PublicConstructor", ""),
    // Parameter Features
    PARAMETER_FEATURES_PRIVATE_CONSTRUCTOR(3, "PrivateConstructorParameter", ""),
    PARAMETER_FEATURES_PURE_VIRTUAL_CLASS(3, "PureVirtualClassParameter", "is_param_virtual_class"),
    PARAMETER_FEATURES_STRUCT_PARAMETER(3, "StructParameter", ""),
    // Return Type Features
    RETURN_TYPE_FEATURES_VOID_RETURN(4, "VoidReturnType", ""),
    RETURN_TYPE_FEATURES_COMPLEX_RETURN(4, "ComplexReturnType", ""),
    // Function Call Features
    FUNCTION_CALL_FEATURES_MOCK_CALL(5, "MockedFunctionCall", ""),
    // Variable Features
    VARIABLE_FEATURES_FILE_USED_VARIABLE(6, "FileVariableUsage", "");

    @JsonProperty("priority")
    private final int priority;

    @JsonProperty("desc")
    private final String desc;

    @JsonProperty("key")
    private final String key;

    ContextPriorityEnum(int priority, String desc, String key) {
        this.priority = priority;
        this.desc = desc;
        this.key = key;
    }

    @Override
    public String toString() {
        // The key is left out of this text; only priority and description appear.
        return "ContextPriorityEnum{" + "priority=" + priority + ", desc='" + desc + '\'' + '}';
    }

    /**
     * Priority is the only field given a getter here.
     */
    public int getPriority() {
        return priority;
    }
}
