/*
 * Creates the EC P-256 key pair and signed proof JWTs for DPoP-bound requests. generateDpopKeyPair
 * makes a key pair and writes it out twice as JWK JSON. One copy holds only the public key, and
 * the other also holds the private scalar; both are built by publicJwk with fixed-width values
 * from unsigned. generateDpopPayload fills the per-request claims. generateDpopJWE joins a header
 * carrying the public JWK with that payload, signs the two with ES256 and returns the compact JWT.
 * If the pair has no live private key, the signer rebuilds it from the private JWK, so a pair
 * restored from JSON can still sign.
 */
package com.huawei.toolkit.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.huawei.toolkit.bean.login.DPOPKeyPair;
import com.huawei.toolkit.bean.login.JWTPayload;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPrivateKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DPoP（RFC 9449）密钥对及证明生成：EC P-256密钥，ES256签名
 */
public class DPoPKeyGenerator {
    private static final Logger log = LoggerFactory.getLogger(DPoPKeyGenerator.class);
    /**
     * This is the JDK name of the curve that JWK calls "P-256". Both key generation and the JWK
     * rebuild use it, so the two stay on the same curve.
     */
    private static final String CURVE = "secp256r1";
    /**
     * Byte width of a P-256 coordinate or private scalar (256 bits); JWK members need this fixed
     * width.
     */
    private static final int COORDINATE_BYTES = 32;

    /**
     * 生成DPoP密钥对
     *
     * @return 密钥对，失败时返回null
     */
    public static DPOPKeyPair generateDpopKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec(CURVE));
            KeyPair keyPair = generator.generateKeyPair();
            ECPublicKey publicKey = (ECPublicKey) keyPair.getPublic();
            ECPrivateKey privateKey = (ECPrivateKey) keyPair.getPrivate();
            Map<String, String> publicJwk = publicJwk(publicKey);
            // The private JWK starts as a copy of the public members, keeping the kty, crv, x, y
            // order, and then gains d.
            Map<String, String> privateJwk = new LinkedHashMap<>(publicJwk);
            privateJwk.put("d", base64Url(unsigned(privateKey.getS())));
            return new DPOPKeyPair(privateKey, publicKey, CommonUtil.OBJECT_MAPPER.writeValueAsString(privateJwk),
                CommonUtil.OBJECT_MAPPER.writeValueAsString(publicJwk));
        } catch (GeneralSecurityException | JsonProcessingException e) {
            log.error("Generate DPoP key pair failed: {}", e.getMessage());
            // Any key or JSON failure gives callers null, which they must check; only the
            // exception message is logged.
            return null;
        }
    }

    /**
     * 生成DPoP证明的载荷
     *
     * @param method HTTP方法
     * @param url 请求地址
     * @return JWTPayload
     */
    public static JWTPayload generateDpopPayload(String method, String url) {
        JWTPayload payload = new JWTPayload();
        payload.setHtm(method);
        payload.setHtu(url);
        // iat is in whole seconds, so 12,345 ms becomes 12.
        payload.setIat(System.currentTimeMillis() / 1000L);
        // A fresh random jti keeps proofs distinct even for the same method, URL and second.
        payload.setJti(UUID.randomUUID().toString());
        return payload;
    }

    /**
     * 生成DPoP证明（头部带公钥JWK，ES256签名的紧凑JWT）
     *
     * @param keyPair DPoP密钥对
     * @param payload 载荷
     * @return DPoP请求头的值
     * @throws Exception 签名失败
     */
    public static String generateDpopJWE(DPOPKeyPair keyPair, JWTPayload payload) throws Exception {
        Map<String, Object> header = new LinkedHashMap<>();
        header.put("typ", "dpop+jwt");
        header.put("alg", "ES256");
        // The public JWK string is parsed back into a map so the header embeds it as a JSON
        // object, not a quoted string.
        header.put("jwk", CommonUtil.OBJECT_MAPPER.readValue(keyPair.getPublicKeyJwk(), Map.class));
        // The signing input is base64url(header) + "." + base64url(payload), each part unpadded.
        String signingInput = base64Url(CommonUtil.OBJECT_MAPPER.writeValueAsBytes(header)) + "."
            + base64Url(CommonUtil.OBJECT_MAPPER.writeValueAsBytes(payload));
        // 从凭据恢复的密钥对只有JWK，此时由JWK重建私钥
        ECPrivateKey privateKey = keyPair.getPrivateKey() != null
            ? keyPair.getPrivateKey() : privateKeyFromJwk(keyPair.getPrivateKeyJwk());
        // The P1363 format gives raw r||s, 64 bytes for P-256, which is the form an ES256
        // signature takes; the default DER encoding would not match.
        Signature signature = Signature.getInstance("SHA256withECDSAinP1363Format");
        signature.initSign(privateKey);
        // The signing input holds only base64url characters and dots, so US-ASCII gives its exact
        // bytes.
        signature.update(signingInput.getBytes(StandardCharsets.US_ASCII));
        return signingInput + "." + base64Url(signature.sign());
    }

    private static Map<String, String> publicJwk(ECPublicKey publicKey) {
        Map<String, String> jwk = new LinkedHashMap<>();
        jwk.put("kty", "EC");
        jwk.put("crv", "P-256");
        // Coordinates go through unsigned because BigInteger bytes may carry an extra sign byte or
        // lack leading zeros.
        jwk.put("x", base64Url(unsigned(publicKey.getW().getAffineX())));
        jwk.put("y", base64Url(unsigned(publicKey.getW().getAffineY())));
        return jwk;
    }

    private static ECPrivateKey privateKeyFromJwk(String privateKeyJwk) throws Exception {
        Map<?, ?> jwk = CommonUtil.OBJECT_MAPPER.readValue(privateKeyJwk, Map.class);
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        // Curve parameters are looked up by the same name as in generation, so the rebuilt key
        // lies on the same curve.
        parameters.init(new ECGenParameterSpec(CURVE));
        ECParameterSpec spec = parameters.getParameterSpec(ECParameterSpec.class);
        // Signum 1 reads the decoded bytes as unsigned, so a d whose first byte is 0x80 or more
        // stays positive.
        BigInteger d = new BigInteger(1, Base64.getUrlDecoder().decode((String) jwk.get("d")));
        return (ECPrivateKey) KeyFactory.getInstance("EC").generatePrivate(new ECPrivateKeySpec(d, spec));
    }

    // 坐标按定长32字节无符号大端表示
    private static byte[] unsigned(BigInteger value) {
        // toByteArray is minimal two's complement. A value with its top bit set gives 33 bytes led
        // by 0x00, and a small value gives fewer than 32.
        byte[] bytes = value.toByteArray();
        if (bytes.length == COORDINATE_BYTES) {
            return bytes;
        }
        byte[] result = new byte[COORDINATE_BYTES];
        int length = Math.min(bytes.length, COORDINATE_BYTES);
        // A shorter input is right-aligned in a zeroed array, so 31 bytes land at offsets 1 to 31
        // and offset 0 stays zero.
        System.arraycopy(bytes, bytes.length - length, result, COORDINATE_BYTES - length, length);
        // A 33-byte input keeps only its last 32 bytes, which drops the sign byte; in that case
        // the padded copy is not used.
        return bytes.length > COORDINATE_BYTES ? Arrays.copyOfRange(bytes, bytes.length - COORDINATE_BYTES,
            bytes.length) : result;
    }

    private static String base64Url(byte[] bytes) {
        // Uses the URL-safe alphabet with no '=' padding, as JWK members and JWT segments need.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
