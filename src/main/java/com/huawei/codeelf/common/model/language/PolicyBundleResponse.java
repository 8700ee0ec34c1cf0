/*
 * Models the policy bundle payload: per-capability switch lists of LanguageInfo entries, plus
 * extension routing, model, plugin, routing and PDU settings. Each list maps to one snake_case
 * JSON key, and a key absent from the payload leaves its list null.
 */
package com.huawei.codeelf.common.model.language;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.List;

/**
 * The user_model_list key binds to the top-level UserModel class, not PluginConfig.UserModel.
 * intent_recognition and enable_w3_search are untyped List<Object>, so their elements come back as
 * whatever fastjson parses and must be cast. The mcp_enable key maps to the field enableMcp.
 */
@NoArgsConstructor
@Getter
@Setter
public class PolicyBundleResponse {
    /**
     * Code completion switches; read each entry's state through isOpen() or isEnabled() rather
     * than comparing raw status text.
     */
    @JSONField(name = "code_completion_language")
    private List<LanguageInfo> codeCompletionLanguage;

    /**
     * UT 生成能力适用的语言
     */
    @JSONField(name = "ut_generation_language")
    private List<LanguageInfo> utGenerationLanguage;

    /**
     * jdk 升级能力适用的语言
     */
    @JSONField(name = "jdk_upgrade_language")
    private List<LanguageInfo> jdkUpgradeLanguage;

    /**
     * 对话模式的编辑建议
     */
    @JSONField(name = "edit_suggestion")
    private List<LanguageInfo> editSuggestion;

    /**
     * 对话模式智能体配置
     */
    @JSONField(name = "extension_routing")
    private List<ExtensionInfo> extensionInfoList;

    /**
     * 对话模式模型配置
     */
    @JSONField(name = "user_model_list")
    private List<UserModel> userModelList;

    /**
     * 插件配置
     */
    @JSONField(name = "plugin_config")
    private List<PluginConfig> pluginConfigs;

    /**
     * 路由配置
     */
    @JSONField(name = "beta_config")
    private List<BetaConfig> betaConfigs;

    /**
     * 意图识别
     */
    @JSONField(name = "intent_recognition")
    private List<Object> intentRecognition;

    /**
     * w3 enable 搜索
     */
    @JSONField(name = "enable_w3_search")
    private List<Object> enableW3Search;

    /**
     * codebase 能力开关
     */
    @JSONField(name = "codebase")
    private List<LanguageInfo> codebase;

    /**
     * mcp能力开关
     */
    @JSONField(name = "mcp_enable")
    private List<LanguageInfo> enableMcp;

    /**
     * 配置集成能力开关
     */
    @JSONField(name = "configure_integration")
    private List<LanguageInfo> configureIntegration;

    /**
     * 持续记忆能力开关
     */
    @JSONField(name = "memory_plugin")
    private List<LanguageInfo> memoryPlugin;

    /**
     * 常用pdu配置
     */
    @JSONField(name = "common_pdu_accounts")
    private List<CommonPduAccount> commonPduAccounts;
}
