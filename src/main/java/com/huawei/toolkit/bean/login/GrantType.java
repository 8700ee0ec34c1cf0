package com.huawei.toolkit.bean.login;

/**
 * OAuth 2.0的grant_type
 *
 */
public class GrantType {
    /**
     * refresh token
     */
    public static final String REFRESH_TOKEN = "refresh_token";

    /**
     * authorization code
     */
    public static final String AUTHORIZATION_CODE = "authorization_code";
}
