/*
 * Carries the settings and links the chat view needs at start-up, serialized to JSON under the
 * names fixed by each @JSONField annotation, with Lombok @Data generating accessors, equals,
 * hashCode and toString. Field initializers and then the constructor body fill most link fields
 * from environment properties, the TsBotServiceUtil lookups, VersionUtil and the login state.
 * Values are read once, when the object is built. Fields the constructor leaves alone, such as
 * locale, pluginVersion, env, the logos, colorTheme, the advisor and codebase links,
 * projectRulePath, fontSize and the boolean flags, stay null, false or 0 until a setter assigns
 * them.
 */
package com.huawei.snap.chat.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.util.EnvPropertiesKey;
import com.huawei.codeelf.common.util.EnvUtils;
import com.huawei.codeelf.common.util.I18nUtil;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.codeelf.common.util.VersionUtil;

import lombok.Data;

/**
 * 初始化配置
 */
@Data
public class InitConfigData {
    /**
     * 语言
     */
    @JSONField(name = "locale")
    private String locale;

    /**
     * 当前版本
     */
    @JSONField(name = "pluginVersion")
    private String pluginVersion;

    /**
     * 环境
     */
    @JSONField(name = "env")
    private String env;

    /**
     * 版本类型
     */
    @JSONField(name = "versionType")
    private String versionType;

    /**
     * 主logo
     */
    @JSONField(name = "initLogoPng")
    private String initLogoPng;

    /**
     * 标签logo
     */
    @JSONField(name = "tagLogoPng")
    private String tagLogoPng;

    /**
     * 主题颜色
     */
    @JSONField(name = "colorTheme")
    private String colorTheme;

    /**
     * 资深专家地址
     */
    @JSONField(name = "innerAdvisorUrl")
    private String innerAdvisorUrl;

    /**
     * 资深专家地址-公有云
     */
    @JSONField(name = "publicAdvisorUrl")
    private String publicAdvisorUrl;

    /**
     * 首页地址
     */
    @JSONField(name = "codemateHomeUrl")
    private String codemateHomeUrl = EnvUtils.getPropertyBySite(EnvPropertiesKey.CODEMATE_HOME_URL);

    /**
     * 帮助引导地址
     */
    @JSONField(name = "userGuideUrl")
    private String userGuideUrl = EnvUtils.getPropertyBySite(EnvPropertiesKey.USER_GUIDE_URL);

    /**
     * FAQ地址
     */
    @JSONField(name = "faqsUrl")
    private String faqsUrl;

    /**
     * 知识库管理地址
     */
    @JSONField(name = "knowledgeRepoManagementUrl")
    private String knowledgeRepoManagementUrl;

    /**
     * 成员管理地址
     */
    @JSONField(name = "memberManagementUrl")
    private String memberManagementUrl;

    /**
     * 提示词模版地址
     */
    @JSONField(name = "promptTemplateUrl")
    private String promptTemplateUrl;

    /**
     * 是否需要收起思考过程
     */
    @JSONField(name = "needCollapseThinkingProcess")
    private boolean needCollapseThinkingProcess;

    /**
     * Flag serialized as needKeepContext; not set by the constructor, so it stays false unless a
     * setter changes it.
     */
    @JSONField(name = "needKeepContext")
    private boolean needKeepContext;

    /**
     * 代码库Web访问地址
     */
    @JSONField(name = "codebaseWebUrl")
    private String codebaseWebUrl;

    /**
     * 代码库客户端使用指导地址
     */
    @JSONField(name = "codebaseGuideUrl")
    private String codebaseGuideUrl;

    /**
     * 规则中心地址
     */
    @JSONField(name = "ruleCenterUrl")
    private String ruleCenterUrl;

    /**
     * 规则详细页面地址
     */
    @JSONField(name = "ruleDetailUrl")
    private String ruleDetailUrl;

    /**
     * 项目规则配置相对路径
     */
    @JSONField(name = "projectRulePath")
    private String projectRulePath;

    /**
     * 许愿墙URL
     */
    @JSONField(name = "wishWallUrl")
    private String wishWallUrl;

    /**
     * 隐私政策链接
     */
    @JSONField(name = "privacyPolicy")
    private String privacyPolicy;

    /**
     * 技能中心地址
     */
    @JSONField(name = "skillCenterUrl")
    private String skillCenterUrl;

    /**
     * 发行版本信息
     */
    @JSONField(name = "releaseUrl")
    private String releaseUrl;

    /**
     * MCP FAQ地址
     */
    @JSONField(name = "mcpFAQUrl")
    private String mcpFAQUrl;

    /**
     * MCP学习wiki地址
     */
    @JSONField(name = "mcpLearnWikiUrl")
    private String mcpLearnWikiUrl;

    /**
     * WeLink集成配置指南地址
     */
    @JSONField(name = "weLinkIntegrationConfigGuideUrl")
    private String weLinkIntegrationConfigGuideUrl = EnvUtils.getProperty(EnvPropertiesKey.WELINK_CONFIGINTEGRATION_URL);

    /**
     * IDE字体信息
     */
    @JSONField(name = "fontSize")
    private int fontSize;

    /**
     * 聊天区项目文件标签名称
     */
    @JSONField(name = "folderName")
    private String folderName;

    /**
     * Subscription management link, filled in the constructor from the token billing subscription
     * key.
     */
    @JSONField(name = "subscriptionManagement")
    private String subscriptionManagement;

    /**
     * Usage settings link, read from the token billing usage key.
     */
    @JSONField(name = "usageSettings")
    private String usageSettings;

    /**
     * Recharge link, read from the token billing recharge key.
     */
    @JSONField(name = "recharge")
    private String recharge;

    /**
     * Workspace link, read from the portal workspace key.
     */
    @JSONField(name = "codeArtsWorkspace")
    private String codeArtsWorkspace;

    /**
     * AI工程-定制专家中心
     */
    @JSONField(name = "portalAgentCenterUrl")
    private String portalAgentCenterUrl;

    /**
     * AI工程-定制专家中心帮助文档
     */
    @JSONField(name = "customAgentHelpUrl")
    private String customAgentHelpUrl;

    /**
     * Skill定制指导
     */
    @JSONField(name = "skillCreateGuideUrl")
    private String skillCreateGuideUrl;

    /**
     * 沙箱自定义配置指导
     */
    @JSONField(name = "sandboxCustomConfigGuideUrl")
    private String sandboxCustomConfigGuideUrl;

    /**
     * Guide link for sandbox memory-limit cases, read from its own site property in the
     * constructor.
     */
    @JSONField(name = "sandboxMemoryLimitExceededGuideUrl")
    private String sandboxMemoryLimitExceededGuideUrl;

    /**
     * Package price link, set from the site property of the same name.
     */
    @JSONField(name = "packagePriceUrl")
    private String packagePriceUrl;

    /**
     * Free benefit detail link, set from its site property.
     */
    @JSONField(name = "freeBenefitDetailUrl")
    private String freeBenefitDetailUrl;

    /**
     * Memory page link, set from the memory site property.
     */
    @JSONField(name = "memoryUrl")
    private String memoryUrl;

    /**
     * Personal usage settings link, read from its site property.
     */
    @JSONField(name = "personalUsageSettings")
    private String personalUsageSettings;

    /**
     * Link for upgrading to a new package, read from its site property.
     */
    @JSONField(name = "upgradeNewPackageUrl")
    private String upgradeNewPackageUrl;

    /**
     * Upgrade instructions link, read from its site property.
     */
    @JSONField(name = "upgradeInstructions")
    private String upgradeInstructions;

    /**
     * Because the boolean field name starts with "is", Lombok generates isSandboxDisabled() and
     * setSandboxDisabled() rather than getIsSandboxDisabled(); the JSON key stays
     * isSandboxDisabled because the annotation fixes it. The constructor never sets it, so it
     * defaults to false.
     */
    @JSONField(name = "isSandboxDisabled")
    private boolean isSandboxDisabled;

    /**
     * Runs after the field initializers, so codemateHomeUrl, userGuideUrl and
     * weLinkIntegrationConfigGuideUrl are already set here. For the privacy policy, only an HC
     * build with an international login and the "zh" locale gets the _ZH key; for example, an HC
     * build with an international login and the "en" locale, or any non-HC build, falls back to
     * PRIVACY_POLICY_URL.
     */
    public InitConfigData() {
        this.faqsUrl = EnvUtils.getPropertyBySite(EnvPropertiesKey.CODEMATE_FAQS_URL);
        this.releaseUrl = EnvUtils.getPropertyBySite(EnvPropertiesKey.CODEMATE_RELEASE_URL);
        // These four links come from TsBotServiceUtil lookups rather than from environment
        // properties.
        this.knowledgeRepoManagementUrl = TsBotServiceUtil.getKnowledgeRepoManagementUrl();
        this.promptTemplateUrl = TsBotServiceUtil.getPromptCenterUrl();
        this.memberManagementUrl = TsBotServiceUtil.getMemberManagementUrl();
        // Must be assigned before ruleDetailUrl, because the next line derives the detail link
        // from this value.
        this.ruleCenterUrl = TsBotServiceUtil.getRuleCenterUrl();
        // Needs a non-null rule center link. String.replace swaps every occurrence of "home" with
        // "detail", so a path such as /rules/home becomes /rules/detail, and any other "home" in
        // the string changes as well.
        this.ruleDetailUrl = ruleCenterUrl.replace("home", "detail");
        // Read with getProperty rather than getPropertyBySite, as is the WeLink guide link in its
        // initializer.
        this.wishWallUrl = EnvUtils.getProperty(EnvPropertiesKey.WISH_WALL_URL);
        // HC版本且国际站登录时，中文环境使用中文隐私政策
        this.privacyPolicy = VersionUtil.isHc() && LoginService.getInstance().isInternational()?("zh".equals(I18nUtil.getLocaleLanguage())
                ? EnvUtils.getPropertyBySite(EnvPropertiesKey.PRIVACY_POLICY_URL_ZH)
                : EnvUtils.getPropertyBySite(EnvPropertiesKey.PRIVACY_POLICY_URL)):
                EnvUtils.getPropertyBySite(EnvPropertiesKey.PRIVACY_POLICY_URL);
        this.skillCenterUrl = TsBotServiceUtil.getSkillCenterUrl();
        this.mcpLearnWikiUrl = EnvUtils.getPropertyBySite(EnvPropertiesKey.MCP_LEARN_WIKI_URL);
        // Label for the project files tag in the chat area, taken from VersionUtil instead of from
        // a property.
        this.folderName = VersionUtil.getProjectLevelRootName();
        // From here to the end of the constructor, each field takes one site-specific property
        // value as read, with nothing derived from it.
        this.subscriptionManagement = EnvUtils.getPropertyBySite(EnvPropertiesKey.TOKEN_BILLING_SUBSCRIPTION_URL);
        this.usageSettings = EnvUtils.getPropertyBySite(EnvPropertiesKey.TOKEN_BILLING_USAGE_URL);
        this.recharge = EnvUtils.getPropertyBySite(EnvPropertiesKey.TOKEN_BILLING_RECHARGE_URL);
        this.codeArtsWorkspace = EnvUtils.getPropertyBySite(EnvPropertiesKey.PORTAL_WORKSPACE_URL);
        this.portalAgentCenterUrl = EnvUtils.getPropertyBySite(EnvPropertiesKey.PORTAL_AGENT_CENTER_URL);
        this.customAgentHelpUrl = EnvUtils.getPropertyBySite(EnvPropertiesKey.PORTAL_AGENT_CENTER_HELP_URL);
        this.mcpFAQUrl = EnvUtils.getPropertyBySite(EnvPropertiesKey.MCP_FAQ_URL);
        this.skillCreateGuideUrl = EnvUtils.getPropertyBySite(EnvPropertiesKey.SKILL_CREATE_GUIDE_URL);
        this.sandboxCustomConfigGuideUrl = EnvUtils.getPropertyBySite(EnvPropertiesKey.SANDBOX_CUSTOM_CONFIG_GUIDE_URL);
        this.sandboxMemoryLimitExceededGuideUrl = EnvUtils.getPropertyBySite(EnvPropertiesKey.SANDBOX_MEMORY_LIMIT_EXCEEDED_GUIDE_URL);
        this.packagePriceUrl = EnvUtils.getPropertyBySite(EnvPropertiesKey.PACKAGE_PRICE_URL);
        this.freeBenefitDetailUrl = EnvUtils.getPropertyBySite(EnvPropertiesKey.FREE_BENEFIT_DETAIL_URL);
        this.memoryUrl = EnvUtils.getPropertyBySite(EnvPropertiesKey.MEMORY_URL);
        this.personalUsageSettings = EnvUtils.getPropertyBySite(EnvPropertiesKey.PERSONAL_USAGE_SETTINGS);
        this.upgradeNewPackageUrl = EnvUtils.getPropertyBySite(EnvPropertiesKey.UPGRADE_NEW_PACKAGE_URL);
        this.upgradeInstructions = EnvUtils.getPropertyBySite(EnvPropertiesKey.UPGRADE_INSTRUCTIONS);
    }
}
