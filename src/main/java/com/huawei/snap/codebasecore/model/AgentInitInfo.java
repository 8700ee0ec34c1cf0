/*
 * Holds the settings for initializing an agent: repository location and branch, credentials,
 * proxy, service base URLs and language choices, plus nested user credentials and a list of string
 * maps. Lombok generates accessors, a builder, and no-argument and all-argument constructors,
 * while fastjson reads and writes the annotated fields under their @JSONField names.
 */
package com.huawei.snap.codebasecore.model;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;

/**
 * 初始化agent的信息
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class AgentInitInfo {

    @JSONField(name = "targetDir")
    private String targetDir;

    @JSONField(name = "codebaseUrl")
    private String codebaseUrl;

    @JSONField(name = "baseBranch")
    private String baseBranch;

    @JSONField(name = "prof")
    private String prof;

    @JSONField(name = "proxy")
    private String proxy;

    @JSONField(name = "noProxy")
    private String noProxy;

    @JSONField(name = "userName")
    private String userName;

    @JSONField(name = "token")
    private String token;

    @JSONField(name = "turboPluginPath")
    private String turboPluginPath;

    @JSONField(name = "env")
    private String env;

    @JSONField(name = "inferhubBaseUrl")
    private String inferhubBaseUrl;

    @JSONField(name = "knowledgeBaseUrl")
    private String knowledgeBaseUrl;

    @JSONField(name = "memoryServiceBaseUrl")
    private String memoryServiceBaseUrl;

    @JSONField(name = "language")
    private String language;

    @JSONField(name = "llmLanguage")
    private String llmLanguage;

    @JSONField(name = "codehubApiUrl")
    private String codehubApiUrl;

    @JSONField(name = "agentCenterApiUrl")
    private String agentCenterApiUrl;

    private UserInfo userInfo;

    private List<Map<String, String>> oldVersionChat;

    /**
     * Sets only these six fields; every other field, including userInfo and oldVersionChat, stays
     * null.
     */
    public AgentInitInfo(String targetDir, String codebaseUrl, String baseBranch, String userName, String token,
            String turboPluginPath) {
        this.targetDir = targetDir;
        this.codebaseUrl = codebaseUrl;
        this.baseBranch = baseBranch;
        this.userName = userName;
        this.token = token;
        this.turboPluginPath = turboPluginPath;
    }

    /**
     * Lombok gives this nested class an all-argument constructor but no no-argument one.
     */
    @Data
    @AllArgsConstructor
    public static class UserInfo {
        private String accessKeyId;
        private String secretAccessKey;
        private String accessToken;
        private String domainId;
        private String id;
    }
}
