/*
 * Holds one elliptic-curve key pair twice, as Java key objects and as JWK strings, with Lombok
 * generating accessors, equals, hashCode and toString.
 */
package com.huawei.toolkit.bean.login;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;

/**
 * DPOP密钥对
 *
 */
@Data
@NoArgsConstructor
public class DPOPKeyPair {
    /**
     * Jackson skips both key objects, so a deserialized instance has only the JWK strings and null
     * keys until they are set.
     */
    @JsonIgnore
    private ECPrivateKey privateKey;
    @JsonIgnore
    private ECPublicKey publicKey;
    private String privateKeyJwk;
    private String publicKeyJwk;

    public DPOPKeyPair(ECPrivateKey privateKey, ECPublicKey publicKey, String privateKeyJwk, String publicKeyJwk) {
        this.privateKey = privateKey;
        this.publicKey = publicKey;
        this.privateKeyJwk = privateKeyJwk;
        this.publicKeyJwk = publicKeyJwk;
    }
}
