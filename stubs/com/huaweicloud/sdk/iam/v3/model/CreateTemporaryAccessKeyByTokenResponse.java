/* Stand-in for the cloud SDK's IAM v3 model CreateTemporaryAccessKeyByTokenResponse (JSON names as the IAM API gives them). */
package com.huaweicloud.sdk.iam.v3.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class CreateTemporaryAccessKeyByTokenResponse {
    @JsonProperty("credential")
    private Credential credential;

    public Credential getCredential() {
        return credential;
    }

    public void setCredential(Credential credential) {
        this.credential = credential;
    }
}
