/* Stand-in for the cloud SDK's IAM v3 model KeystoneCreateUserTokenByPasswordResponse (JSON names as the IAM API gives them). */
package com.huaweicloud.sdk.iam.v3.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class KeystoneCreateUserTokenByPasswordResponse {
    @JsonProperty("token")
    private TokenResult token;

    @JsonProperty("X-Subject-Token")
    private String xSubjectToken;

    public TokenResult getToken() {
        return token;
    }

    public void setToken(TokenResult token) {
        this.token = token;
    }

    public String getXSubjectToken() {
        return xSubjectToken;
    }

    public void setXSubjectToken(String xSubjectToken) {
        this.xSubjectToken = xSubjectToken;
    }
}
