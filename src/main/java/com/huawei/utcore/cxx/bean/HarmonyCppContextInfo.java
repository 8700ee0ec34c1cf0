package com.huawei.utcore.cxx.bean;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;
import com.huawei.utcore.common.bean.BaseContextInfo;
import com.huawei.utcore.java.bean.BranchInfo;

import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 封装CPP上下文输入数据
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class HarmonyCppContextInfo extends BaseContextInfo {
    /**
     * 被测函数所在的文件路径
     */
    @SerializedName("source_method_file_path")
    private String sourceMethodFilePath;

    /**
     * 被测函数返回类型
     */
    @SerializedName("method_return_type")
    private String methodReturnType;

    /**
     * 被测函数所在类名
     */
    @SerializedName("source_method_class")
    private String sourceMethodClass;

    /**
     * 被测函数名称
     */
    @SerializedName("source_method_name")
    private String sourceMethodName;

    /**
     * 被测类名
     */
    @SerializedName("cls")
    private String sourceClassName;
    /**
     * 被测类定义中的构造函数信息。key为哪个类的构造函数，value为构造函数签名
     */
    @SerializedName("source_class_type_constructors_map")
    private Map<String, List<String>> sourceClassTypeConstructorsMap = new HashMap<>();

    /**
     * 被测方法参数的自定义类定义
     */
    @SerializedName("parameters_definitions")
    private List<String> parametersDefinitions = new ArrayList<>();

    /**
     * 被测函数依赖的include信息
     */
    @SerializedName("source_file_include_info")
    private List<String> sourceFileIncludeInfo = new ArrayList<>();

    /**
     * 被测函数分支解析信息
     */
    @SerializedName("branch_info")
    private BranchInfo branchInfo;

    /**
     * 被测函数方法签名
     */
    @SerializedName("source_method_signature")
    private String sourceMethodSignature;

    /**
     * 带注释的被测函数方法签名
     */
    @SerializedName("source_method_signature_with_comment")
    private String sourceMethodSignatureWithComment;

    /**
     * 被测函数所属的命名空间
     */
    @SerializedName("source_file_namespace_list")
    private List<String> sourceFileNamespaceList = new ArrayList<>();

    /**
     * 被测类的单例方法。这里单例指的是：获取实例对象，供外部使用
     */
    @SerializedName("source_class_singleton_methods")
    private List<String> sourceClassSingletonMethods = new ArrayList<>();

    /**
     * 被测函数所在类所有字段
     */
    @SerializedName("source_class_fields")
    private List<String> sourceClassFields = new ArrayList<>();

    /**
     * 被测方法所在源文件的全局字段
     */
    @SerializedName("source_file_global_fields")
    private List<String> sourceFileGlobalFields = new ArrayList<>();

    /**
     * 参数类型和对应类定义
     */
    @SerializedName("param_type_and_definition")
    private List<Map<String, String>> paramTypeAndDefinition = new ArrayList<>();

    /**
     * cpp项目返回值为自定义类型的类名和类定义
     */
    @SerializedName("return_type_and_definition")
    private Map<String, String> returnTypeAndDefinition = new HashMap<>();

    /**
     * 被测函数callees的方法体和所属的类名, 返回类型，签名，所在源文件路径, 如果是重载方法，保存多个。
     */
    @SerializedName("callees_map")
    private Map<String, List<Map<String, Object>>> calleesMap = new HashMap<>();

    /**
     * 被测函数方法在文件中的起始行
     */
    @SerializedName("start_row")
    private int startRow;

    /**
     * 被测函数方法在文件中的结束行
     */
    @SerializedName("end_row")
    private int endRow;

    /**
     * 生成测试用例方法名称
     */
    @SerializedName("test_method_name")
    private String testMethodName;

    /**
     * 存储callee以及重载的函数名字
     */
    @SerializedName("callee_names")
    private List<String> calleeNames;

    /**
     * 所有callee的mock信息：mock类和mock方法
     */
    @SerializedName("callee_mock_type")
    private Map<String, List<String>> calleeMockType;

    /**
     * callee“方法”的原型
     */
    @SerializedName("callee_method_class_def")
    private Map<String, List<String>> calleeMethodClassDef;

    /**
     * cpp stub模版
     */
    @SerializedName("cpp_stub_template_str")
    private String cppStubTemplateStr;

    /**
     * gmock模版
     */
    @SerializedName("gmock_template_str")
    private String gmockTemplateStr;

    /**
     * 命名空间名字
     */
    @SerializedName("source_cls_namespace_name")
    private String sourceClsNamespaceName;

    /**
     * 属性
     */
    @SerializedName("fields")
    private List<String> fields;

    /**
     * 与被测方法相关的宏定义
     */
    @SerializedName("macro_definitions")
    private List<String> macroDefinitions;

    /**
     * 已存在的完整用例
     */
    @SerializedName("existing_test_case")
    private String existingTestCase;

    /**
     * 是否开启覆盖率生成
     */
    @SerializedName("enableCoverageReport")
    private boolean enableCoverageReport = false;

    /**
     * 已存在的testCode
     */
    @SerializedName("test_code")
    private String testCode;

    /**
     * 接口定义
     */
    @SerializedName("interface_definitions")
    private List<String> interfaceDefinitions = new ArrayList<>();

    /**
     * 被测类成员
     */
    @SerializedName("source_class_members")
    private List<String> sourceClassMembers;

    /**
     * 使用的mock框架
     */
    @SerializedName("mock_framework")
    private String mockFramework;

    /**
     * 特征标签：私有成员方法（FunctionAnalyzer 按 FeatureLabel 的 key 写入）
     */
    @SerializedName("is_private_method")
    @JsonProperty("is_private_method")
    private boolean privateMethod;

    /**
     * 特征标签：静态函数（FunctionAnalyzer 按 FeatureLabel 的 key 写入）
     */
    @SerializedName("is_static_method")
    @JsonProperty("is_static_method")
    private boolean staticMethod;

    /**
     * 特征标签：模板函数（FunctionAnalyzer 按 FeatureLabel 的 key 写入）
     */
    @SerializedName("is_template_method")
    @JsonProperty("is_template_method")
    private boolean templateMethod;

    /**
     * 特征标签：构造器私有（FunctionAnalyzer 按 FeatureLabel 的 key 写入）
     */
    @SerializedName("is_cons_private")
    @JsonProperty("is_cons_private")
    private boolean consPrivate;

    /**
     * 特征标签：包含纯虚类参数（FunctionAnalyzer 按 FeatureLabel 的 key 写入）
     */
    @SerializedName("is_param_virtual_class")
    @JsonProperty("is_param_virtual_class")
    private boolean paramVirtualClass;

    /**
     * 特征标签：鸿蒙场景（FunctionAnalyzer 按 FeatureLabel 的 key 写入）
     */
    @SerializedName("is_harmony_scenario")
    @JsonProperty("is_harmony_scenario")
    private boolean harmonyScenario;
}
