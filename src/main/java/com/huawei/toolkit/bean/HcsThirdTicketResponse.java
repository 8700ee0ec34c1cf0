/*
 * Jackson target for a third-party login ticket reply that reads the JSON keys ticket and
 * provider_id into read-only fields, ignoring any other key.
 */
package com.huawei.toolkit.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * HCS第三方登录反馈
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HcsThirdTicketResponse {
    @JsonProperty("ticket")
    private String ticket;

    /**
     * Snake-case JSON key mapped to the camel-case field.
     */
    @JsonProperty("provider_id")
    private String providerId;

    /**
     * 获取登录具体信息
     *
     * @return 登录具体信息
     */
    public String getTicket() {
        return ticket;
    }

    /**
     * 获取供应ID
     *
     * @return 供应ID
     */
    public String getProviderId() {
        return providerId;
    }
}
