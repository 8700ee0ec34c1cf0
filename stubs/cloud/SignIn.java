/*
 * Part of the cloud stand-in: the web sign-in of the toolkit (OAuth authorization code with PKCE, DPoP-bound tokens).
 * The sign-in page (/authui/login) plays the user signing in: it issues a one-time code for the page's code challenge
 * and redirects the browser to the plug-in's local callback. The token endpoint (/v1/oauth2/token) gives out temporary
 * credentials and a refresh token only for a code it issued whose challenge the code verifier matches, or for a refresh
 * token it issued, each with a valid DPoP proof (ES256, signed with the key in its header) of the same key.
 * IAM password sign-in (/iam/v3/auth/tokens) knows one account (tenant dev-tenant, user dev-user, password
 * dev-password): it answers 201 with a subject token in X-Subject-Token, 401 otherwise; temporary credentials
 * (/iam/v3.0/OS-CREDENTIAL/securitytokens) are given only for a subject token it issued. The secret keys it issued
 * are kept by access key, so other endpoints can check a request's AK/SK signature (secret).
 * Third-party sign-in (/third-get-token-url): the user signs in on the third-party page at once, so a ticket of
 * the plug-in's form (43 URL-safe Base64 characters) is answered once with temporary credentials of the account (the
 * user and, as IAM gives them, its credential); the refresh (/third-refresh-token-url) gives new ones in the same form
 * only for the access key, secret key and security token it issued together, and revokes those. Temporary credentials
 * last 24 hours, or the seconds of the system property cloud.credential.seconds. The current user
 * (/api/snap-current-user) is the account's user, for a request signed with credentials it issued. Device sessions of the account (/api/session-manage): a POST records the device's session (status 0
 * signed in, 1 signed out); a sign-in locks the sessions of the account's other devices (status 1); a GET gives the
 * sessions matching its query, paged.
 */
package cloud;

import com.alibaba.fastjson.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class SignIn {
    static final String USER = "dev-user";

    static final String ACCOUNT = "0a1b2c3d4e5f";

    /** code -> challenge and redirect address of the sign-in page visit that issued it. */
    private static final Map<String, String[]> CODES = new ConcurrentHashMap<>();

    /** refresh token -> the DPoP key (x coordinate) it is bound to. */
    private static final Map<String, String> REFRESH_TOKENS = new ConcurrentHashMap<>();

    private SignIn() {
    }

    static final String TENANT = "dev-tenant";

    static final String PASSWORD = "dev-password";

    private static final Map<String, Boolean> SUBJECT_TOKENS = new ConcurrentHashMap<>();

    /** access key -> secret key of the temporary credentials issued. */
    private static final Map<String, String> SECRETS = new ConcurrentHashMap<>();

    /** The secret key issued with the access key, null if none was. */
    static String secret(String accessKey) {
        return accessKey == null ? null : SECRETS.get(accessKey);
    }

    /** access key -> the secret key and security token of the third-party credentials issued. */
    private static final Map<String, String> THIRD_KEYS = new ConcurrentHashMap<>();

    /** Tickets the third-party sign-in answered. */
    private static final Map<String, Boolean> TICKETS = new ConcurrentHashMap<>();

    /** device (client type, device name, IP address) -> its last session record. */
    private static final Map<String, JSONObject> DEVICES = new java.util.LinkedHashMap<>();

    /** The third-party token for a ticket the plug-in polls with, once a ticket. */
    static String thirdToken(CloudStandIn.Request request) {
        String ticket = String.valueOf(request.json().getString("ticketId"));
        if (!ticket.matches("[A-Za-z0-9_-]{43}") || TICKETS.putIfAbsent(ticket, true) != null) {
            throw new IllegalArgumentException("unknown or used ticket");
        }
        return thirdCredentials();
    }

    /** New third-party credentials for the ones issued (access key, secret key and security token). */
    static String thirdRefresh(CloudStandIn.Request request) {
        JSONObject old = request.json();
        String access = String.valueOf(old.getString("thirdSysAccessKey"));
        if (!(old.getString("thirdSysSecretKey") + "\n" + old.getString("thirdSysToken")).equals(THIRD_KEYS.get(access))
            || THIRD_KEYS.remove(access) == null) {
            return CloudStandIn.reply(401, Map.of(), "{\"code\":401,\"message\":\"unknown credentials\"}");
        }
        SECRETS.remove(access);
        return thirdCredentials();
    }

    private static String thirdCredentials() {
        JSONObject credential = new JSONObject(true);
        credential.put("access", "AK" + UUID.randomUUID().toString().replace("-", "").substring(0, 18));
        credential.put("secret", UUID.randomUUID().toString().replace("-", ""));
        credential.put("securitytoken", UUID.randomUUID().toString());
        credential.put("expires_at", expiry());
        SECRETS.put(credential.getString("access"), credential.getString("secret"));
        THIRD_KEYS.put(credential.getString("access"),
            credential.getString("secret") + "\n" + credential.getString("securitytoken"));
        JSONObject result = new JSONObject(true);
        result.put("user_name", USER);
        result.put("user_id", "u-" + ACCOUNT);
        result.put("domain_id", ACCOUNT);
        result.put("credential", credential);
        return new JSONObject(Map.of("result", result)).toJSONString();
    }

    /** The end of temporary credentials issued now. */
    private static String expiry() {
        return Instant.now().plusSeconds(Long.getLong("cloud.credential.seconds", 24 * 3600))
            .truncatedTo(ChronoUnit.SECONDS).toString();
    }

    /** The signed-in user (user_name, user_id) of a request signed with issued credentials: the account's user. */
    static String currentUser(CloudStandIn.Request request) {
        String refusal = Foundation.refusal(request);
        if (refusal != null) {
            return refusal;
        }
        JSONObject user = new JSONObject(true);
        user.put("user_name", USER);
        user.put("user_id", "u-" + ACCOUNT);
        return user.toJSONString();
    }

    /** POST: records the device's session and locks the other devices' ones; GET: the matching sessions, paged. */
    static synchronized String deviceSessions(CloudStandIn.Request request) {
        String[] keys = {"client_type", "device_name", "ip_address", "client_version"};
        if ("POST".equals(request.method())) {
            JSONObject record = request.json();
            for (String key : keys) {
                if (record.getString(key) == null) {
                    throw new IllegalArgumentException(key + " is missing");
                }
            }
            String device = record.getString(keys[0]) + "\n" + record.getString(keys[1]) + "\n"
                + record.getString(keys[2]);
            if (record.getIntValue("status") == 0) { // a sign-in: the account's other devices are signed out
                DEVICES.values().forEach(other -> other.put("status", 1));
            }
            DEVICES.remove(device);
            DEVICES.put(device, record);
            return CloudStandIn.ok(record);
        }
        java.util.List<JSONObject> found = DEVICES.values().stream().filter(session -> java.util.Arrays.stream(keys)
            .allMatch(key -> !("&" + request.query()).contains("&" + key + "=")
                || CloudStandIn.param(request, key).equals(session.getString(key)))).toList();
        int size = Math.max(1, Integer.parseInt("0" + CloudStandIn.param(request, "page_size")));
        int page = Math.max(1, Integer.parseInt("0" + CloudStandIn.param(request, "page")));
        int from = Math.min(found.size(), (page - 1) * size);
        return CloudStandIn.ok(Map.of("total", found.size(),
            "sessions", found.subList(from, Math.min(found.size(), from + size))));
    }

    /** IAM password sign-in of the one known account. */
    static String iamPassword(CloudStandIn.Request request) {
        JSONObject user = request.json().getJSONObject("auth").getJSONObject("identity").getJSONObject("password")
            .getJSONObject("user");
        if (!TENANT.equals(user.getJSONObject("domain").getString("name")) || !USER.equals(user.getString("name"))
            || !PASSWORD.equals(user.getString("password"))) {
            return CloudStandIn.reply(401, Map.of(), "{\"error\":{\"code\":401,\"message\":\"The username or password is wrong.\"}}");
        }
        String subjectToken = UUID.randomUUID().toString();
        SUBJECT_TOKENS.put(subjectToken, true);
        JSONObject token = JSONObject.parseObject("{\"user\":{\"id\":\"u-" + ACCOUNT + "\",\"name\":\"" + USER
            + "\",\"domain\":{\"id\":\"" + ACCOUNT + "\",\"name\":\"" + TENANT + "\"}}}");
        token.put("expires_at", Instant.now().plus(24, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS).toString());
        return CloudStandIn.reply(201, Map.of("X-Subject-Token", subjectToken),
            new JSONObject(Map.of("token", token)).toJSONString());
    }

    /** Temporary credentials for an issued subject token. */
    static String iamTemporaryCredential(CloudStandIn.Request request) {
        String subjectToken = request.json().getJSONObject("auth").getJSONObject("identity").getJSONObject("token")
            .getString("id");
        if (subjectToken == null || !SUBJECT_TOKENS.containsKey(subjectToken)) {
            return CloudStandIn.reply(401, Map.of(), "{\"error\":{\"code\":401,\"message\":\"invalid token\"}}");
        }
        JSONObject credential = new JSONObject(true);
        credential.put("access", "AK" + UUID.randomUUID().toString().replace("-", "").substring(0, 18));
        credential.put("secret", UUID.randomUUID().toString().replace("-", ""));
        credential.put("securitytoken", UUID.randomUUID().toString());
        SECRETS.put(credential.getString("access"), credential.getString("secret"));
        credential.put("expires_at", expiry());
        JSONObject reply = new JSONObject(true);
        reply.put("credential", credential);
        reply.put("user_name", USER);
        reply.put("user_id", "u-" + ACCOUNT);
        reply.put("domain_id", ACCOUNT);
        return CloudStandIn.reply(201, Map.of(), reply.toJSONString());
    }

    /** The sign-in page: the user signs in; the browser goes on to the plug-in's callback with a code. */
    static String page(CloudStandIn.Request request) {
        String challenge = CloudStandIn.param(request, "code_challenge");
        String redirect = CloudStandIn.param(request, "redirect_uri");
        if (challenge.isEmpty() || !"S256".equals(CloudStandIn.param(request, "code_challenge_method"))
            || !redirect.startsWith("http://127.0.0.1:")) {
            throw new IllegalArgumentException("sign-in page needs an S256 code challenge and a local redirect");
        }
        String code = UUID.randomUUID().toString();
        CODES.put(code, new String[] {challenge, redirect});
        return CloudStandIn.redirect(redirect + "?code=" + code + "&state=" + CloudStandIn.param(request, "state"));
    }

    /** The token endpoint (form body): authorization_code with PKCE, or refresh_token; both DPoP-bound. */
    static String token(CloudStandIn.Request request) {
        Map<String, String> form = form(request.body());
        String key = dpopKey(request.header("DPoP"));
        if ("authorization_code".equals(form.get("grant_type"))) {
            String[] issued = CODES.remove(String.valueOf(form.get("code")));
            if (issued == null || !issued[0].equals(challenge(form.get("code_verifier")))
                || !issued[1].equals(form.get("redirect_uri"))) {
                throw new IllegalArgumentException("invalid_grant: unknown code or code verifier mismatch");
            }
        } else if ("refresh_token".equals(form.get("grant_type"))) {
            if (!key.equals(REFRESH_TOKENS.remove(String.valueOf(form.get("refresh_token"))))) {
                throw new IllegalArgumentException("invalid_grant: unknown refresh token or another DPoP key");
            }
        } else {
            throw new IllegalArgumentException("unsupported_grant_type");
        }
        String refreshToken = refreshToken();
        REFRESH_TOKENS.put(refreshToken, key);
        JSONObject credentials = new JSONObject(true);
        credentials.put("access_key_id", "AK" + UUID.randomUUID().toString().replace("-", "").substring(0, 18));
        credentials.put("secret_access_key", UUID.randomUUID().toString().replace("-", ""));
        credentials.put("security_token", UUID.randomUUID().toString());
        SECRETS.put(credentials.getString("access_key_id"), credentials.getString("secret_access_key"));
        credentials.put("expiration", expiry());
        JSONObject reply = new JSONObject(true);
        reply.put("credentials", credentials);
        reply.put("refresh_token", refreshToken);
        return reply.toJSONString();
    }

    /** A JWT-shaped refresh token whose payload carries the user's profile. */
    private static String refreshToken() {
        JSONObject profile = new JSONObject(true);
        profile.put("account_id", ACCOUNT);
        profile.put("account_name", USER);
        profile.put("principal_id", "u-" + ACCOUNT);
        profile.put("principal_urn", "urn:iam::" + ACCOUNT + ":user:" + USER);
        JSONObject payload = new JSONObject(true);
        payload.put("jti", UUID.randomUUID().toString());
        payload.put("user_profile", base64(profile.toJSONString()));
        return base64("{\"alg\":\"none\"}") + "." + base64(payload.toJSONString()) + ".";
    }

    /** Checks the DPoP proof (ES256 over header.payload with the header's key, POST) and returns its key's x. */
    private static String dpopKey(String proof) {
        try {
            String[] parts = proof.split("\\.");
            JSONObject header = JSONObject.parseObject(new String(Base64.getUrlDecoder().decode(parts[0]),
                StandardCharsets.UTF_8));
            JSONObject payload = JSONObject.parseObject(new String(Base64.getUrlDecoder().decode(parts[1]),
                StandardCharsets.UTF_8));
            JSONObject jwk = header.getJSONObject("jwk");
            AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
            parameters.init(new ECGenParameterSpec("secp256r1"));
            PublicKey key = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(new ECPoint(
                new BigInteger(1, Base64.getUrlDecoder().decode(jwk.getString("x"))),
                new BigInteger(1, Base64.getUrlDecoder().decode(jwk.getString("y")))),
                parameters.getParameterSpec(ECParameterSpec.class)));
            Signature signature = Signature.getInstance("SHA256withECDSAinP1363Format");
            signature.initVerify(key);
            signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            // Only typ, htm and the signature are checked here. A DPoP server also checks the
            // proof's alg, its htu against the endpoint's address, its iat for freshness, and its
            // jti against reuse.
            if ("dpop+jwt".equals(header.getString("typ")) && "POST".equals(payload.getString("htm"))
                && signature.verify(Base64.getUrlDecoder().decode(parts[2]))) {
                return jwk.getString("x");
            }
        } catch (RuntimeException | java.security.GeneralSecurityException e) {
            // falls through to the rejection
        }
        throw new IllegalArgumentException("invalid_dpop_proof");
    }

    private static String challenge(String verifier) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(String.valueOf(verifier).getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new ConcurrentHashMap<>();
        for (String pair : body.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) {
                form.put(java.net.URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    java.net.URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
