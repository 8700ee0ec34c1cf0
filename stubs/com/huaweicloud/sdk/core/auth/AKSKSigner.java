/*
 * Stand-in for the cloud SDK's AK/SK request signer. It signs the way the cloud's API gateway checks
 * (SDK-HMAC-SHA256 over the canonical request), so the local stand-in server can verify the signature.
 */
package com.huaweicloud.sdk.core.auth;

import com.huaweicloud.sdk.core.http.HttpRequest;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class AKSKSigner {
    public static final String ALGORITHM = "SDK-HMAC-SHA256";

    public static final String HEADER_DATE = "X-Sdk-Date";

    public static final String UNSIGNED_PAYLOAD = "UNSIGNED-PAYLOAD";

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'");

    private AKSKSigner() {
    }

    /** Signs the request; returns the headers to add to it (X-Sdk-Date and Authorization). */
    public static Map<String, String> sign(HttpRequest request, AbstractCredentials<?> credentials) {
        String date = request.getHeader(HEADER_DATE);
        if (date == null) {
            date = ZonedDateTime.now(ZoneOffset.UTC).format(DATE);
        }
        URI uri = URI.create(request.getUrl());
        TreeMap<String, String> headers = new TreeMap<>();
        request.getHeaders().forEach((key, values) -> headers.put(key.toLowerCase(), String.join(",", values)));
        headers.put(HEADER_DATE.toLowerCase(), date);
        headers.remove("content-length");
        headers.put("host", uri.getPort() > 0 ? uri.getHost() + ":" + uri.getPort() : uri.getHost());
        String signedHeaders = String.join(";", headers.keySet());
        String payload = request.getHeader("X-Sdk-Content-Sha256");
        String bodyHash = UNSIGNED_PAYLOAD.equals(payload) ? UNSIGNED_PAYLOAD : hex(sha256(
            request.getBodyAsString() == null ? "" : request.getBodyAsString()));
        String signature = signature(request.getMethod().name(), uri.getRawPath(), uri.getRawQuery(), headers,
            bodyHash, date, credentials.getSk());
        Map<String, String> result = new HashMap<>();
        result.put(HEADER_DATE, date);
        result.put("Authorization", ALGORITHM + " Access=" + credentials.getAk() + ", SignedHeaders=" + signedHeaders
            + ", Signature=" + signature);
        return result;
    }

    /**
     * The signature of one request. headers: the signed headers, lower-case names in order; bodyHash: hex SHA-256 of
     * the body or UNSIGNED-PAYLOAD.
     */
    public static String signature(String method, String rawPath, String rawQuery, TreeMap<String, String> headers,
        String bodyHash, String date, String sk) {
        StringBuilder canonical = new StringBuilder(method).append('\n');
        String path = rawPath == null || rawPath.isEmpty() ? "/" : rawPath;
        canonical.append(path.endsWith("/") ? path : path + "/").append('\n');
        canonical.append(canonicalQuery(rawQuery)).append('\n');
        headers.forEach((key, value) -> canonical.append(key).append(':').append(value.trim()).append('\n'));
        canonical.append('\n').append(String.join(";", headers.keySet())).append('\n').append(bodyHash);
        String toSign = ALGORITHM + "\n" + date + "\n" + hex(sha256(canonical.toString()));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(String.valueOf(sk).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return hex(mac.doFinal(toSign.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String canonicalQuery(String rawQuery) {
        if (rawQuery == null || rawQuery.isEmpty()) {
            return "";
        }
        List<String> pairs = new ArrayList<>();
        for (String pair : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            String key = decode(kv[0]);
            String value = kv.length > 1 ? decode(kv[1]) : "";
            pairs.add(encode(key) + "=" + encode(value));
        }
        pairs.sort(null);
        return String.join("&", pairs);
    }

    private static String decode(String value) {
        return java.net.URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A")
            .replace("%7E", "~");
    }

    public static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
