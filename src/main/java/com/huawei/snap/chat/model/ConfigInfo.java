/*
 * Holds configuration values as a plain mutable data object, with Lombok generating accessors,
 * equality and both constructors; a nested type groups the user's credential and identity fields.
 */
package com.huawei.snap.chat.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ConfigInfo {

    private String userToken;
    private String language;
    private String llmLanguage;
    private String currentUser;
    private String env;
    private String userName;
    private UserInfo userInfo;
    private String proxy;
    private String noProxy;
    private String stationType;
    private String inferhubBaseUrl;
    private String knowledgeBaseUrl;
    private String memoryServiceBaseUrl;
    private String codehubApiUrl;
    private String agentCenterApiUrl;
    private String codebaseUrl;
    private String logLevel;
    private List<String> multimodalModels;

    /**
     * Without a no-args constructor, this type is built only through the all-args constructor.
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
