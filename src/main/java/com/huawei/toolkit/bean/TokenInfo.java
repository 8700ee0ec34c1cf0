/*
 * Holds a login token's identity fields and temporary credentials for Jackson mapping. The access,
 * secret, security-token and expiry getters read from the nested Credential when one is set and
 * fall back to the flat fields otherwise, so a set Credential hides the flat values.
 */
package com.huawei.toolkit.bean;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.toolkit.bean.login.LoginContext;
import com.huaweicloud.sdk.iam.v3.model.Credential;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Unknown JSON properties are skipped instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TokenInfo {

    @JsonProperty("session_id")
    private String sessionId;

    /**
     * Written as "domain_id" but read from either "domain_id" or "domainId"; the user name and
     * user id follow the same snake_case name with camelCase alias pattern.
     */
    @JsonProperty("domain_id")
    @JsonAlias("domainId")
    private String domainId;

    @JsonProperty("user_name")
    @JsonAlias("userName")
    private String userName;

    @JsonProperty("user_id")
    @JsonAlias("userId")
    private String userId;

    /**
     * ak
     */
    private String access;

    /**
     * sk
     */
    private String secret;

    /**
     * 安全令牌
     */
    @JsonProperty("security_token")
    private String securityToken;

    /**
     * 凭证过期时间戳
     */
    @JsonProperty("expires_at")
    private String expiresAt;

    /**
     * 凭证
     */
    private Credential credential;

    private LoginContext loginContext;

    /**
     * 刷新token
     */
    private String refreshToken;

    public String getAccess() {
        // A non-null credential wins even after setAccess was called, since the setter writes only
        // the flat field; the next three getters follow the same rule, e.g. expiresAt "a" with a
        // credential expiring at "b" returns "b".
        return ObjectUtils.isEmpty(this.credential) ? this.access : this.credential.getAccess();
    }

    public String getSecret() {
        return ObjectUtils.isEmpty(this.credential) ? this.secret : this.credential.getSecret();
    }

    public String getSecurityToken() {
        return ObjectUtils.isEmpty(this.credential) ? this.securityToken : this.credential.getSecuritytoken();
    }

    public String getExpiresAt() {
        return ObjectUtils.isEmpty(this.credential) ? this.expiresAt : this.credential.getExpiresAt();
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public String getDomainId() {
        return this.domainId;
    }

    public String getUserName() {
        return this.userName;
    }

    public String getUserId() {
        return this.userId;
    }

    public Credential getCredential() {
        return this.credential;
    }

    public LoginContext getLoginContext() {
        return this.loginContext;
    }

    public String getRefreshToken() {
        return this.refreshToken;
    }

    /**
     * Setters repeat the field annotations so the snake_case names and camelCase aliases also
     * apply when Jackson deserializes through the setters.
     */
    @JsonProperty("session_id")
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    @JsonProperty("domain_id")
    @JsonAlias("domainId")
    public void setDomainId(String domainId) {
        this.domainId = domainId;
    }

    @JsonProperty("user_name")
    @JsonAlias("userName")
    public void setUserName(String userName) {
        this.userName = userName;
    }

    @JsonProperty("user_id")
    @JsonAlias("userId")
    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setAccess(String access) {
        this.access = access;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    @JsonProperty("security_token")
    public void setSecurityToken(String securityToken) {
        this.securityToken = securityToken;
    }

    @JsonProperty("expires_at")
    public void setExpiresAt(String expiresAt) {
        this.expiresAt = expiresAt;
    }

    public void setCredential(Credential credential) {
        this.credential = credential;
    }

    public void setLoginContext(LoginContext loginContext) {
        this.loginContext = loginContext;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
