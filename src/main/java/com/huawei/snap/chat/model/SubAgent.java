/*
 * Holds one agent record read from or written to JSON by fastjson, with each field bound to a
 * snake_case key through @JSONField. The nested MetaData holds a list of ClientSupport entries,
 * each pairing a client type with a minimum plugin version. Most fields, including the times and
 * the primary-agent flag, are plain strings, so no parsing or validation happens here.
 */
package com.huawei.snap.chat.model;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

import java.util.List;

@Data
public class SubAgent {
    /**
     * 	智能体ID
     */
    @JSONField(name = "agent_id")
    private String agentId;

    /**
     * Bound to the "original_id" key; like the other String fields, it stays null when the key is
     * absent from the JSON.
     */
    @JSONField(name = "original_id")
    private String originalId;
    /**
     * 智能体图标
     */
    @JSONField(name = "avatar_id")
    private String avatarId;
    /**
     * 智能体提供商ID
     */
    @JSONField(name = "provider_id")
    private String providerId;
    /**
     * 智能体提供商名称
     */
    @JSONField(name = "provider_name")
    private String providerName;
    /**
     * 智能体名称
     */
    @JSONField(name = "agent_name")
    private String agentName;
    /**
     * 智能体类型
     */
    @JSONField(name = "agent_type")
    private String agentType;
    /**
     * 智能体版本号
     */
    @JSONField(name = "agent_version")
    private String agentVersion;
    /**
     * 是否公开智能体
     */
    @JSONField(name = "is_public")
    private boolean isPublic;
    /**
     * 是否为主智能体
     */
    @JSONField(name = "is_primary_agent")
    private String isPrimaryAgent;
    /**
     * AI代码助手支持的版本号
     */
    @JSONField(name = "codemate_support_version")
    private String codemateSupportVersion;
    /**
     * 智能体公开状态
     */
    @JSONField(name = "public_status")
    private String publicStatus;
    /**
     * 公开服务
     */
    @JSONField(name = "public_service")
    private String publicService;
    /**
     * 公开类型
     */
    @JSONField(name = "public_type")
    private String publicType;
    /**
     * 创建者工号
     */
    @JSONField(name = "created_by")
    private String createdBy;
    /**
     * 修改者工号
     */
    @JSONField(name = "updated_by")
    private String updatedBy;
    /**
     * 创建部门信息
     */
    @JSONField(name = "departments")
    private String[] departments;
    /**
     * 智能体标签
     */
    @JSONField(name = "agent_tag")
    private String agentTag;
    /**
     * 智能体图标，暗黑模式
     */
    @JSONField(name = "icon_dark")
    private String iconDark;
    /**
     * 支持的客户端
     */
    @JSONField(name = "supported_clients")
    private String[] supportedClients;
    /**
     * 应用名称
     */
    @JSONField(name = "app_name")
    private String appName;
    /**
     * 智能体顺序
     */
    @JSONField(name = "agent_order")
    private Integer agentOrder;
    /**
     * 智能体详细描述
     */
    @JSONField(name = "description")
    private AgentDescription description;
    /**
     * 智能体别名
     */
    @JSONField(name = "alias")
    private Alias alias;
    /**
     * 智能体创建时间
     */
    @JSONField(name = "created_time")
    private String createdTime;
    /**
     * 智能体修改时间
     */
    @JSONField(name = "updated_time")
    private String updatedTime;
    /**
     * 开放接口信息
     */
    @JSONField(name = "openapi")
    private String openapi;
    /**
     * 智能体元信息，包括插件最小版本号
     */
    @JSONField(name = "metadata")
    private MetaData metaData;

    /**
     * Wraps the "metadata" object, so the nesting here mirrors the JSON path
     * metadata.client_support.
     */
    @Data
    public static class MetaData {
        /**
         * A missing client_support key leaves this list null rather than empty, so readers must
         * null-check it before iterating.
         */
        @JSONField(name="client_support")
        private List<ClientSupport> clientSupport;  //支持的IDE版本和插件最小版本
    }

    /**
     * minVersion is a string, so plain string comparison misorders versions: "10.0" sorts before
     * "9.0".
     */
    @Data
    public static class ClientSupport {
        /**
         * 支持的IDE
         */
        @JSONField(name="client_type")
        private String clientType;
        /**
         * 插件最小版本号
         */
        @JSONField(name="min_version")
        private String minVersion;
    }
}
