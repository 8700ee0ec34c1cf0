/*
 * Jackson maps the snake_case keys account_id, account_name, principal_id and principal_urn onto
 * camelCase fields and ignores every other key in the reply.
 */
package com.huawei.toolkit.bean.login;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * 登录用户身份信息
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class IIDEntity {
    @JsonProperty("account_id")
    private String accountId;
    @JsonProperty("account_name")
    private String accountName;
    @JsonProperty("principal_id")
    private String principalId;
    @JsonProperty("principal_urn")
    private String principalUrn;
}
