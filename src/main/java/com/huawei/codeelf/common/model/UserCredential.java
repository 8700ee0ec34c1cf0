/*
 * Holds one set of credentials: ak, sk, a security token and a domain id, all set together through
 * the constructor.
 */
package com.huawei.codeelf.common.model;

import lombok.Data;

@Data
public class UserCredential {
    private String ak;
    private String sk;
    private String securityToken;
    private String domainId;

    public UserCredential(String ak, String sk, String securityToken, String domainId) {
        this.ak = ak;
        this.sk = sk;
        this.securityToken = securityToken;
        this.domainId = domainId;
    }
}
