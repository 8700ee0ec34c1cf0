/*
 * Holds a code verifier with its challenge and method name; the all-args constructor takes them in
 * that order.
 */
package com.huawei.toolkit.bean.login;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * PKCE参数对：code_verifier 及其 code_challenge（RFC 7636）
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PKCEPair {
    private String codeVerifier;
    private String codeChallenge;
    private String codeChallengeMethod;
}
