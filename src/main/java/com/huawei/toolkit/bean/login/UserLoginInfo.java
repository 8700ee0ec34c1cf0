/*
 * Mutable Lombok bean that declares no constructor, so its identity, key and token fields are
 * filled through setters one by one.
 */
package com.huawei.toolkit.bean.login;

import com.huawei.toolkit.bean.enumtype.LoginType;

import lombok.Data;

/**
 * Web登录得到的用户信息及密钥
 */
@Data
public class UserLoginInfo {
    private String domainId;
    private String id;
    private String name;
    private LoginType loginType;
    private String accessKeyId;
    private String secretAccessKey;
    private String accessToken;
    private String expiresAt;
    private String refreshToken;
    private LoginContext loginContext;
}
