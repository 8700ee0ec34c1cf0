/*
 * Produces random hex strings from one DRBG SecureRandom created when the class loads. Each call
 * draws 16 bytes and renders them as 32 lowercase hex characters.
 */
package com.huawei.snap.chat.util;

import com.huawei.snap.chat.exception.PreviewException;

import java.security.DrbgParameters;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public final class SecureRandomUtil {
    private static final int REQUEST_ID_LEN = 16;

    private static final int AES_LENGTH = 128;

    private static final String DRBG_ALG = "DRBG";

    private static final String BYTE_PREFIX = "0";

    private static final SecureRandom SECURE_RANDOM;

    static {
        try {
            // Requests a DRBG with 128-bit security strength, reseeding allowed and no
            // personalization string. If it is unavailable, the PreviewException thrown here fails
            // class initialization, so the class cannot be used.
            SECURE_RANDOM = SecureRandom.getInstance(DRBG_ALG,
                DrbgParameters.instantiation(AES_LENGTH, DrbgParameters.Capability.RESEED_ONLY, null));
        } catch (NoSuchAlgorithmException e) {
            throw new PreviewException("Failed to initialize secure random!");
        }
    }

    private SecureRandomUtil() {
    }

    /**
     * Generate a random hex string
     *
     * @return String secure random
     */
    public static String getSecureRandom() {
        byte[] bytes = new byte[REQUEST_ID_LEN];
        SECURE_RANDOM.nextBytes(bytes);
        StringBuilder stringBuilder = new StringBuilder();
        for (byte aByte : bytes) {
            // Masking turns the signed byte into 0..255: byte -1 becomes 255, rendered as "ff".
            int byteCode = (int) aByte & 0xFF;
            String hexString = Integer.toHexString(byteCode);
            // Single-digit values get a leading zero, e.g. 10 gives "a" and becomes "0a", so every
            // byte adds exactly two characters.
            hexString = hexString.length() == 1 ? BYTE_PREFIX + hexString : hexString;
            stringBuilder.append(hexString);
        }
        return stringBuilder.toString();
    }
}
