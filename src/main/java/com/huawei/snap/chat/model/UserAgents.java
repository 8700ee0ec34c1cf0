/*
 * Holds one agent record as read from or written to JSON: fastjson's @JSONField maps each
 * snake_case key to a camelCase field, and Lombok's @Data generates the accessors, equals,
 * hashCode and toString. Nested objects fill the description, alias and help-text types.
 */
package com.huawei.snap.chat.model;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

/**
 * userAgentInfo实体类
 *
 */
@Data
public class UserAgents {
    @JSONField(name = "agent_id")
    private String agentId;

    @JSONField(name = "original_id")
    private String originalId;

    @JSONField(name = "avatar_id")
    private String avatarId;

    @JSONField(name = "provider_id")
    private String providerId;

    @JSONField(name = "provider_name")
    private String providerName;

    @JSONField(name = "agent_name")
    private String agentName;

    @JSONField(name = "agent_type")
    private String agentType;

    @JSONField(name = "agent_version")
    private String agentVersion;

    /**
     * A primitive boolean, so a missing or null key leaves it false rather than null.
     */
    @JSONField(name = "is_public")
    private boolean isPublic;

    /**
     * Kept as a String, not a boolean, so Lombok names its getter getIsPrimaryAgent and the JSON
     * value is not converted.
     */
    @JSONField(name = "is_primary_agent")
    private String isPrimaryAgent;

    @JSONField(name = "codemate_support_version")
    private String codemateSupportVersion;

    @JSONField(name = "show_in_ide")
    private boolean showInIde;

    /**
     * A boxed Integer stays null when the key is absent, unlike the primitive booleans.
     */
    @JSONField(name = "category")
    private Integer category;

    @JSONField(name = "public_status")
    private String publicStatus;

    @JSONField(name = "public_service")
    private String publicService;

    @JSONField(name = "public_type")
    private String publicType;

    @JSONField(name = "created_by")
    private String createdBy;

    @JSONField(name = "updated_by")
    private String updatedBy;

    /**
     * Array fields stay null, not empty, when their key is absent.
     */
    @JSONField(name = "departments")
    private String[] departments;

    @JSONField(name = "agent_tag")
    private String agentTag;

    @JSONField(name = "agent_description")
    private AgentDescription agentDescription;

    @JSONField(name = "alias")
    private Alias alias;

    @JSONField(name = "role")
    private String role;

    @JSONField(name = "icon")
    private String icon;

    @JSONField(name = "icon_dark")
    private String iconDark;

    @JSONField(name = "supported_clients")
    private String[] supportedClients;

    @JSONField(name = "app_name")
    private String appName;

    @JSONField(name = "agent_order")
    private Integer agentOrder;

    /**
     * Timestamps are kept as raw strings and are not parsed.
     */
    @JSONField(name = "created_time")
    private String createdTime;

    @JSONField(name = "updated_time")
    private String updatedTime;

    @JSONField(name = "help_desc")
    private HelpDesc helpDesc;

    /**
     * Carries help text under separate zh_CN and en_US keys.
     */
    @lombok.Data
    public static class HelpDesc {
        @JSONField(name = "help_desc_zh_cn")
        private String helpDescZhCn;

        @JSONField(name = "help_desc_en_us")
        private String helpDescEnUs;
    }
}
