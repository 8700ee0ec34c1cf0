/*
 * Carries a user id and the version strings of three components for a version report. Instances
 * come from the Lombok-generated builder, which feeds the package-private constructor, and the
 * setters can change any field afterwards.
 */
package com.huawei.extension.model;

import lombok.Builder;

/**
 * 版本上报请求实体
 */
public class DotPluginVersionRequest {
    private String userId;
    private String codemateVersion;
    private String promptmasterVersion;
    private String jetbrainsVersion;

    /**
     * Lombok generates a static builder() whose build() passes the four collected values to this
     * constructor; any value not set on the builder arrives as null.
     */
    @Builder
    DotPluginVersionRequest(String userId, String codemateVersion, String promptmasterVersion, String jetbrainsVersion){
        this.userId = userId;
        this.codemateVersion = codemateVersion;
        this.promptmasterVersion = promptmasterVersion;
        this.jetbrainsVersion = jetbrainsVersion;
    }

    
    public String getUserId() {
        return userId;
    }

    public String getCodemateVersion() {
        return codemateVersion;
    }

    public String getPromptmasterVersion() {
        return promptmasterVersion;
    }

    public String getJetbrainsVersion() {
        return jetbrainsVersion;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setCodemateVersion(String codemateVersion) {
        this.codemateVersion = codemateVersion;
    }

    public void setPromptmasterVersion(String promptmasterVersion) {
        this.promptmasterVersion = promptmasterVersion;
    }

    public void setJetbrainsVersion(String jetbrainsVersion) {
        this.jetbrainsVersion = jetbrainsVersion;
    }
}
