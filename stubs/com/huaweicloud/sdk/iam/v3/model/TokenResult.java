/* Stand-in for the cloud SDK's IAM v3 model TokenResult (JSON names as the IAM API gives them). */
package com.huaweicloud.sdk.iam.v3.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class TokenResult {
    @JsonProperty("expires_at")
    private String expiresAt;

    @JsonProperty("issued_at")
    private String issuedAt;

    @JsonProperty("user")
    private TokenUserResult user;

    @JsonProperty("roles")
    private List<TokenRole> roles;

    public String getExpiresAt() {
        return expiresAt;
    }

    public void setExpiresAt(String expiresAt) {
        this.expiresAt = expiresAt;
    }

    public String getIssuedAt() {
        return issuedAt;
    }

    public void setIssuedAt(String issuedAt) {
        this.issuedAt = issuedAt;
    }

    public TokenUserResult getUser() {
        return user;
    }

    public void setUser(TokenUserResult user) {
        this.user = user;
    }

    public List<TokenRole> getRoles() {
        return roles;
    }

    public void setRoles(List<TokenRole> roles) {
        this.roles = roles;
    }
}
