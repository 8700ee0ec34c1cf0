package com.huawei.snap.codebase.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 文件名称：com.huawei.snap.codebase.util.HashUtil
 * 功能描述：哈希工具类
 */
public class HashUtil {
    /**
     * SHA-256 of the UTF-8 bytes of the text, as 64 lowercase hex digits; null gives the hash of "".
     */
    public static String SHA256(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
            // Two hex digits per byte: 32 bytes of SHA-256 give 64 characters.
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // %02x prints a signed byte as its unsigned value, zero-padded: -1 gives "ff", 10
                // gives "0a".
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected in practice.
            throw new IllegalStateException(e);
        }
    }
}
