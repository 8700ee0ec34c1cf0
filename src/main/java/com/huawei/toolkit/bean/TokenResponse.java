/*
 * Jackson skips unknown keys here, so a reply carrying fields this class lacks still parses.
 */
package com.huawei.toolkit.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.toolkit.bean.login.ICredentials;

import lombok.Data;

/**
 * 获取token接口的响应：ticket方式在result中返回TokenInfo，授权码方式返回临时密钥和refresh_token
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class TokenResponse {
    private TokenInfo result;
    private ICredentials credentials;
    /**
     * Read from the snake_case refresh_token key; the other two fields use their own names.
     */
    @JsonProperty("refresh_token")
    private String refreshToken;
}
