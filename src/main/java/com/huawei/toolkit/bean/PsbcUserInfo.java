/*
 * Jackson target that reads the JSON keys domainName and token into read-only fields, ignoring any
 * other key.
 */
package com.huawei.toolkit.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 用户信息类
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PsbcUserInfo {
    @JsonProperty("domainName")
    private String domainName;

    @JsonProperty("token")
    private String token;

    /**
     * 获取领域信息
     *
     * @return 领域信息
     */
    public String getDomainName() {
        return domainName;
    }

    /**
     * 获取用户登录Token信息
     *
     * @return 用户登录Token信息
     */
    public String getToken() {
        return token;
    }
}
