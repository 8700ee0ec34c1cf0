/*
 * Defines the feedback payload, which fastjson serializes with each field under the snake_case key
 * in its JSONField annotation, while Lombok @Data generates the accessors. The nested types carry
 * the user identity, timestamped errors, role and content conversation entries, and environment
 * details. Callers fill the outer object through setters before serializing it.
 */
package com.huawei.codeelf.common.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.VersionUtil;
import com.intellij.openapi.util.Pair;

import lombok.AllArgsConstructor;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * Only the implicit no-argument constructor exists, so every field starts unset except errors,
 * which starts as an empty list that entries can be added to without a null check.
 */
@Data
public class FeedBackBody {

    /**
     * chatId
     */
    @JSONField(name = "chat_id")
    private String chatId;

    /**
     * traceId
     */
    @JSONField(name = "last_trace_id")
    private String lastTraceId;

    /**
     * responseId
     */
    @JSONField(name = "last_response_id")
    private String lastResponseId;

    /**
     * 时间
     */
    @JSONField(name = "timestamp")
    private String timestamp;

    /**
     * 描述
     */
    @JSONField(name = "description")
    private String description;

    /**
     * 消息数
     */
    @JSONField(name = "message_count")
    private int messageCount;

    /**
     * 环境信息
     */
    @JSONField(name = "env_info")
    private EnvInfo envInfo;

    /**
     * 用户信息
     */
    @JSONField(name = "user_info")
    private UserInfo userInfo;

    /**
     * 用户请求头
     */
    @JSONField(name = "request_header")
    private String requestHeader;

    /**
     * 请求body
     */
    @JSONField(name = "request_body")
    private String requestBody;
    /**
     * 错误信息
     */
    @JSONField(name = "errors")
    private List<Error> errors = new ArrayList<>();

    /**
     * 响应开始
     */
    @JSONField(name = "response_first_msg")
    private String responseFirstMsg;

    /**
     * 响应结束
     */
    @JSONField(name = "response_last_msg")
    private String responseLastMsg;

    /**
     * Unlike errors, this list has no initializer and stays null until its setter is called.
     */
    @JSONField(name = "recent_conversations")
    private List<RecentConversations> recentConversations;

    /**
     * 插件日志
     */
    @JSONField(name = "plugin_log")
    private String pluginLog;

    /**
     * 内核日志
     */
    @JSONField(name = "kernel_log")
    private String kernelLog;

    /**
     * 问题反馈类型
     */
    @JSONField(name = "feedback_type")
    private String feedbackType;

    /**
     * 联系方式
     */
    @JSONField(name = "contact")
    private String contact;

    /**
     * 附件
     */
    @JSONField(name = "attachment")
    private String attachment;

    /**
     * agentId
     */
    @JSONField(name = "agent_id")
    private String agentId;

    /**
     * 智能体名称-中文
     */
    @JSONField(name = "agent_name_zh")
    private String agentNameZH;

    /**
     * 智能体名称-英文
     */
    @JSONField(name = "agent_name_en")
    private String agentNameEN;

    @Data
    public static class UserInfo {

        /**
         * Declaring this constructor means UserInfo has only this two-argument form, with the user
         * id first and the department second.
         */
        public UserInfo(String userId, String department) {
            this.userId = userId;
            this.department = department;
        }

        @JSONField(name = "user_id")
        private String userId;

        @JSONField(name = "department")
        private String department;

    }

    /**
     * The generated constructor takes the error text and then its timestamp, following field
     * declaration order.
     */
    @Data
    @AllArgsConstructor
    public static class Error {

        @JSONField(name = "error")
        private String error;

        @JSONField(name = "timestamp")
        private String timestamp;
    }

    /**
     * The generated constructor takes the role and then the content, following field declaration
     * order.
     */
    @Data
    @AllArgsConstructor
    public static class RecentConversations {

        @JSONField(name = "role")
        private String role;

        @JSONField(name = "content")
        private String content;
    }

    /**
     * 环境信息
     */
    @Data
    public static class EnvInfo {

        /**
         * Field initializers run in declaration order, so this pair must be computed before
         * ideName and ideVersion read it. It is excluded from the JSON because its two parts are
         * written separately.
         */
        @JSONField(serialize = false)
        private final Pair<String, String> ideInfo = PluginInfoUtils.getIdeInfo();

        /**
         * The region from persisted settings is used only when VersionUtil reports an internal
         * build, and an empty string is used otherwise.
         */
        @JSONField(name = "zone")
        private final String zone =
            VersionUtil.isInternal() ? CodeElfPersistentState.getInstance().region : "";

        @JSONField(name = "ide_name")
        private final String ideName = ideInfo.getFirst();

        @JSONField(name = "ide_version")
        private final String ideVersion = ideInfo.getSecond();

        @JSONField(name = "plugin_name")
        private final String pluginName = PluginInfoUtils.getPluginNameByVersion();

        @JSONField(name = "plugin_version")
        private final String pluginVersion = PluginInfoUtils.getPluginVersion();

    }
}
