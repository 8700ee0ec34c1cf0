/*
 * Makes a PKCE verifier and its S256 challenge. generate draws random bytes, encodes them as the
 * verifier, hashes that through generateCodeChallenge, and returns the verifier, challenge and
 * method together.
 */
package com.huawei.toolkit.util;

import com.huawei.toolkit.bean.login.PKCEPair;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * PKCE参数生成（RFC 7636，S256）
 */
public class PKCEGeneratorUtil {
    private static final String CODE_CHALLENGE_METHOD = "S256";
    /**
     * 32 random bytes encode to a 43-character unpadded base64url verifier: 256 bits at 6 bits per
     * character, rounded up.
     */
    private static final int VERIFIER_BYTES = 32;

    /**
     * 生成code_verifier及其code_challenge
     *
     * @return PKCEPair
     * @throws NoSuchAlgorithmException 不支持SHA-256时
     */
    public static PKCEPair generate() throws NoSuchAlgorithmException {
        byte[] bytes = new byte[VERIFIER_BYTES];
        new SecureRandom().nextBytes(bytes);
        String codeVerifier = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        return new PKCEPair(codeVerifier, generateCodeChallenge(codeVerifier), CODE_CHALLENGE_METHOD);
    }

    /**
     * code_challenge = BASE64URL(SHA256(code_verifier))
     *
     * @param codeVerifier code_verifier
     * @return code_challenge
     * @throws NoSuchAlgorithmException 不支持SHA-256时
     */
    public static String generateCodeChallenge(String codeVerifier) throws NoSuchAlgorithmException {
        // The verifier is hashed as ASCII, and the 32-byte SHA-256 digest also encodes to 43
        // characters.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(codeVerifier.getBytes(StandardCharsets.US_ASCII));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
    }
}
