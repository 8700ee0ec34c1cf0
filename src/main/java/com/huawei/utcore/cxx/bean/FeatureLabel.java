/*
 * Defines labels for traits of a C++ function under test: its access, static or template kind,
 * constructor kinds, parameter and return types, callee mocking, private member use, quartile
 * buckets for code length, branch count, loop nesting and context length, a project scenario and a
 * fallback. Each constant carries a group type, a Chinese description and a key. fromString turns
 * text into a constant and falls back to UNDEFINED when nothing matches.
 */
package com.huawei.utcore.cxx.bean;

import com.huawei.utcore.common.utils.LogUtil;

import java.util.Locale;

/**
 * 特征标签定义
 */
public enum FeatureLabel {
    
    // === 函数特征 ===
    IS_PRIVATE("PrivateFunction", "是私有成员方法", "is_private_method"),
    IS_STATIC("StaticFunction", "是静态函数", "is_static_method"),
    IS_TEMPLATE("TemplateFunction", "是模板函数", "is_template_method"),

    // === 构造函数特征 ===
    HAS_PUBLIC_CONSTRUCTOR("PublicConstructor", "公共构造器", ""),
    HAS_PRIVATE_CONSTRUCTOR("PrivateConstructor", "构造器私有", "is_cons_private"),
    IS_SINGLETON_CLASS("SingletonClass", "是单例模式", ""),

    // === 参数特征 ===
    HAS_PURE_VIRTUAL_PARAM("PureVirtualClassParameter", "包含纯虚类参数", "is_param_virtual_class"),
    HAS_PRIVATE_CONSTRUCTOR_PARAM("PrivateConstructorParameter", "包含私有构造类参数", ""),
    HAS_COMPLEX_PARAM("StructParameter", "包含复杂数据结构参数", ""),

    // === 返回值特征 ===
    RETURNS_COMPLEX_TYPE("ComplexReturnType", "返回复杂数据结构", ""),
    RETURNS_VOID("VoidReturnType", "返回void", ""),

    // === 调用特征 ===
    CALLS_VIRTUAL_FUNCTIONS("MockedFunctionCall", "调用的外部函数是virtual", ""),
    SHOULD_BE_MOCKED("Callee", "能够被mock", ""),

    // === 类成员特征 ===
    USES_PRIVATE_MEMBERS("FileVariableUsage", "使用私有类成员变量", ""),
    NEEDS_ACCESS_MODIFICATION("Syntax", "需要添加#define private public", ""),

    // === 统计特征 ===
    CODE_LENGTH_LT_Q1("Stat_CodeLen", "被测函数代码长度小于＜下四分位Q1", ""),
    CODE_LENGTH_LT_MEDIAN("Stat_CodeLen", "被测函数代码长度小于＜中位数", ""),
    CODE_LENGTH_GE_MEDIAN("Stat_CodeLen", "被测函数代码长度大于等于≥中位数", ""),
    CODE_LENGTH_GE_Q3("Stat_CodeLen", "被测函数代码长度大于等于≥上四分位数Q3", ""),

    
    // === 分支数量特征统计对应 ===
    BRANCH_COUNT_LT_Q1("Stat_Branch", "分支数小于＜下四分位Q1", ""),
    BRANCH_COUNT_LT_MEDIAN("Stat_Branch", "分支数长度小于＜中位数", ""),
    BRANCH_COUNT_GE_MEDIAN("Stat_Branch", "分支数长度大于等于≥中位数", ""),
    BRANCH_COUNT_GE_Q3("Stat_Branch", "分支数长度大于等于≥上四分位数Q3", ""),


    // === 循环嵌套层数特征统计对应 ===
    LOOP_NEST_LEVEL_LT_Q1("Stat_Loop", "循环嵌套层数小于＜下四分位Q1", ""),
    LOOP_NEST_LEVEL_LT_MEDIAN("Stat_Loop", "循环嵌套层数长度小于＜中位数", ""),
    LOOP_NEST_LEVEL_GE_MEDIAN("Stat_Loop", "循环嵌套层数长度大于等于≥中位数", ""),
    LOOP_NEST_LEVEL_GE_Q3("Stat_Loop", "循环嵌套层数长度大于等于≥上四分位数Q3", ""),

    // === 上下文长度特征统计对应 ===
    CONTEXT_LENGTH_LT_Q1("Stat_Prompt", "被测函数上下文小于＜下四分位Q1", ""),
    CONTEXT_LENGTH_LT_MEDIAN("Stat_Prompt", "被测函数上下文长度小于＜中位数", ""),
    CONTEXT_LENGTH_GE_MEDIAN("Stat_Prompt", "被测函数上下文长度大于等于≥中位数", ""),
    CONTEXT_LENGTH_GE_Q3("Stat_Prompt", "被测函数上下文长度大于等于≥上四分位数Q3", ""),

    // === 项目特征 ===
    IS_HARMONY_SCENARIO("HarmonyScenario", "鸿蒙场景", "is_harmony_scenario"),
    
    // === 默认特征 ===
    UNDEFINED("Undefined", "未定义场景", "undefined");

    /**
     * Group name shared across related constants, distinct from the constant's own name.
     */
    private final String type;
    private final String description;
    private final String key;
    
    FeatureLabel(String type, String description, String key) {
        this.type = type;
        this.description = description;
        this.key = key;
    }
    
    /**
     * Matches only the constant's Java name, ignoring case, and never its type or key. For
     * example, "is_static" becomes IS_STATIC, while "StaticFunction" becomes "STATICFUNCTION",
     * matches nothing and yields UNDEFINED. A null value throws NullPointerException from
     * toUpperCase, which this catch does not handle.
     */
    public static FeatureLabel fromString(String value) {
        try {
            // Locale.ROOT keeps the upper-casing the same whatever the default locale is, so
            // letters such as 'i' map to the ASCII constant names.
            return FeatureLabel.valueOf(value.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            // A failed match is logged as an error and then hidden from the caller by returning
            // UNDEFINED.
            LogUtil.error("fromString error", e);
            return UNDEFINED;
        }
    }
    
    // Getters
    public String getType() { return type; }
    public String getDescription() { return description; }
    public String getKey() { return key; }
}
