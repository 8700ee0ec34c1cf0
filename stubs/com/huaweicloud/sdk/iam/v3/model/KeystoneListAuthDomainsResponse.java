/* Stand-in for the cloud SDK's IAM v3 model KeystoneListAuthDomainsResponse (JSON names as the IAM API gives them). */
package com.huaweicloud.sdk.iam.v3.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class KeystoneListAuthDomainsResponse {
    @JsonProperty("domains")
    private List<Domains> domains;

    public List<Domains> getDomains() {
        return domains;
    }

    public void setDomains(List<Domains> domains) {
        this.domains = domains;
    }
}
