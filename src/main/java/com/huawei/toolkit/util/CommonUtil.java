/*
 * Static helpers for masking sensitive text before logging, converting JSON with a lenient Jackson
 * mapper, invoking SDK requests and turning their responses into beans, building SDK credentials,
 * and deciding from an ISO expiry timestamp whether under an hour remains. anonymize, anonymizeId,
 * anonymizeAk and anonymizeSk each apply a length guard and then delegate to anonymizeString with
 * their own pattern. callApi and getKeystoneCreateUserTokenByPasswordResponse both go through
 * covertToBean, which logs a failing body only after anonymize. Apart from the shared mapper, the
 * class holds only constants.
 */
package com.huawei.toolkit.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.toolkit.api.domain.ClientApi;
import com.huawei.toolkit.bean.TokenInfo;
import com.huawei.toolkit.bean.enumtype.CredentialType;
import com.huawei.toolkit.helper.AkSkHelper;
import com.huawei.toolkit.notification.LoginNotification;
import com.huawei.toolkit.service.HcsService;
import com.huawei.toolkit.service.LoginService;
import com.huaweicloud.sdk.core.auth.AbstractCredentials;
import com.huaweicloud.sdk.core.auth.BasicCredentials;
import com.huaweicloud.sdk.core.auth.GlobalCredentials;
import com.huaweicloud.sdk.core.exception.SdkException;
import com.huaweicloud.sdk.core.http.HttpResponse;
import com.huaweicloud.sdk.iam.v3.model.Credential;
import com.huaweicloud.sdk.iam.v3.model.KeystoneCreateUserTokenByPasswordResponse;
import com.huaweicloud.sdk.iam.v3.model.KeystoneListProjectsResponse;

import java.net.HttpURLConnection;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CommonUtil
 */
public class CommonUtil {

    private static final Logger log = LoggerFactory.getLogger(CommonUtil.class);

    /**
     * OBJECT_MAPPER
     */
    public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Characters kept at each end of a masked match; every pattern needs at least 20 characters,
     * so both substring calls always have room.
     */
    private static final int REMAIN_LEN = 4;

    /**
     * Shorter inputs are returned unchanged, since PATTERN_ID, PATTERN_AK and PATTERN_ALL cannot
     * match fewer than 20 characters.
     */
    private static final int MIN_LEN = 20;

    private static final int SK_LEN = 40;

    private static final String REPLACE_CHAR = "****";

    /**
     * Returned in place of the whole text by anonymize when the masked result still contains a
     * sensitive key.
     */
    private static final String REPLACE_STRING = "Contains sensitive data, not output.";

    private static final Set<String> SENSITIVE_KEYS = Set.of("password");

    private static final Pattern PATTERN_ID = Pattern.compile("[a-z0-9-]{20,}");

    /**
     * Matches exactly 20 characters, so a longer run is masked in 20-character pieces: 45
     * uppercase letters become two masked pieces followed by the 5 leftover characters unchanged.
     */
    private static final Pattern PATTERN_AK = Pattern.compile("[A-Z0-9]{20}");

    private static final Pattern PATTERN_SK = Pattern.compile("[a-zA-Z0-9]{40}");

    /**
     * Letters, digits and hyphens in runs of 20 or more, so a hyphenated id is masked as one run.
     */
    private static final Pattern PATTERN_ALL = Pattern.compile("[a-zA-Z0-9-]{20,}");

    private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ISO_OFFSET_DATE_TIME;

    // 一小时
    private static final int MIN_LEFT_TIME = 60 * 60;

    /**
     * Query parameter names whose values cleanSensitiveWords hides; each name goes into a regex as
     * is and is matched case-sensitively.
     */
    private static final String[] SENSITIVE_WORDS = {"token", "userToken" ,"accessToken", "user_token" , "Signature",  "secretAccessKey","X-Security-Token"};

    /**
     * anonymize
     *
     * @param str str
     * @return String
     */
    public static String anonymize(String str) {
        if (StringUtils.isBlank(str) || str.length() < MIN_LEN) {
            return str;
        }
        // Masking runs first and the keyword check looks at the masked text, lower-cased; any hit
        // replaces the entire string, so a JSON body with a password field and short values comes
        // back as REPLACE_STRING.
        String result = anonymizeString(PATTERN_ALL, str);
        for (String key : SENSITIVE_KEYS) {
            if (result.toLowerCase(Locale.ROOT).contains(key)) {
                return REPLACE_STRING;
            }
        }
        return result;
    }

    /**
     * anonymizeId
     *
     * @param str str
     * @return String
     */
    public static String anonymizeId(String str) {
        if (StringUtils.isBlank(str) || str.length() < MIN_LEN) {
            return str;
        }
        return anonymizeString(PATTERN_ID, str);
    }

    /**
     * anonymizeAk
     *
     * @param str str
     * @return String
     */
    public static String anonymizeAk(String str) {
        if (StringUtils.isBlank(str) || str.length() < MIN_LEN) {
            return str;
        }
        return anonymizeString(PATTERN_AK, str);
    }

    /**
     * anonymizeSk
     *
     * @param str str
     * @return String
     */
    public static String anonymizeSk(String str) {
        if (StringUtils.isBlank(str) || str.length() < SK_LEN) {
            return str;
        }
        return anonymizeString(PATTERN_SK, str);
    }

    /**
     * Replaces each match by its first four characters, REPLACE_CHAR and its last four: a
     * 24-character id becomes 12 characters like abcd****wxyz. Matches hold only letters, digits
     * and hyphens, so appendReplacement never sees the $ or backslash it treats specially.
     */
    private static String anonymizeString(Pattern pattern, String str) {
        try {
            Matcher matcher = pattern.matcher(str);
            StringBuffer sb = new StringBuffer();
            while (matcher.find()) {
                String key = matcher.group();
                String value = key.substring(0, REMAIN_LEN) + REPLACE_CHAR
                        + key.substring(key.length() - REMAIN_LEN);
                matcher.appendReplacement(sb, value);
            }
            // Copies the text after the last match; without it everything following the final
            // match would be dropped.
            matcher.appendTail(sb);
            return sb.toString();
        } catch (Exception e) {
            return str;
        }
    }

    /**
     * covertToBean
     *
     * @param jsonStr jsonStr
     * @param tClass  tClass
     * @param <T>     <T>
     * @return Optional<T>
     */
    public static <T> Optional<T> covertToBean(String jsonStr, Class<T> tClass) {
        // Null or blank JSON and a null class give an empty Optional without calling Jackson.
        if (StringUtils.isBlank(jsonStr) || ObjectUtils.isEmpty(tClass)) {
            return Optional.empty();
        }

        try {
            // ofNullable is needed because Jackson returns null for the JSON literal null.
            return Optional.ofNullable(OBJECT_MAPPER.readValue(jsonStr, tClass));
        } catch (JsonProcessingException e) {
            // The mapper ignores unknown properties, so this path is reached for malformed JSON or
            // type mismatches.
            log.error("[EXCEPTION] Response body: {}, Execute readValue switch error, ", anonymize(jsonStr), e);
            return Optional.empty();
        }
    }

    /**
     * writeValueAsString
     *
     * @param obj obj
     * @return String
     */
    public static String writeValueAsString(Object obj) {
        // ObjectUtils.isEmpty also treats empty strings, collections, maps, arrays and Optionals
        // as empty, so an empty list gives "" rather than [].
        if (ObjectUtils.isEmpty(obj)) {
            return "";
        }

        // Strings are passed through as is, not JSON-quoted: abc stays abc instead of "abc".
        if (obj instanceof String) {
            return (String) obj;
        }

        try {
            return OBJECT_MAPPER.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            log.error("[EXCEPTION] Execute writeValueAsString error");
            return "";
        }
    }

    /**
     * callApi
     *
     * @param iface   iface
     * @param cls     cls
     * @param iamFlag iamFlag
     * @param <T>     <T>
     * @return Optional<T>
     */
    public static <T> Optional<T> callApi(ClientApi iface, Class<T> cls, boolean iamFlag) {
        try {
            HttpResponse response = iface.syncInvokeHttp();
            if (ObjectUtils.isEmpty(response)) {
                return Optional.empty();
            }
            // Only statuses 200 to 399 count as success, so a 3xx body is still converted.
            // Example: a 401 with iamFlag true and cls not KeystoneListProjectsResponse shows the
            // AK/SK reset notice and returns empty; the same 401 for a project listing returns
            // empty with no notice.
            int statusCode = response.getStatusCode();
            if (statusCode < HttpURLConnection.HTTP_OK || statusCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                boolean checkClass = cls.equals(KeystoneListProjectsResponse.class);
                if (iamFlag && !checkClass) {
                    LoginNotification.showResetAkSkMessage("Incorrect AK/SK. ");
                }
                return Optional.empty();
            } else {
                return CommonUtil.covertToBean(response.getBodyAsString(), cls);
            }
        } catch (SdkException e) {
            return Optional.empty();
        }
    }

    /**
     * initCredential
     *
     * @param type type
     * @return AbstractCredentials
     */
    @NotNull
    public static AbstractCredentials initCredential(CredentialType type) {
        // GLOBAL selects GlobalCredentials; any other type, null included, selects
        // BasicCredentials.
        AbstractCredentials credentials = CredentialType.GLOBAL.equals(type) ? new GlobalCredentials(): new BasicCredentials();
        TokenInfo tokenInfo = LoginService.getInstance().getTokenInfo();
        // A token from LoginService wins and brings its security token; otherwise the AK/SK from
        // AkSkHelper is used without one.
        if (ObjectUtils.isNotEmpty(tokenInfo)) {
            credentials.withSecurityToken(tokenInfo.getSecurityToken()).withAk(tokenInfo.getAccess()).withSk(tokenInfo.getSecret());
        } else {
            credentials.withAk(AkSkHelper.getAccessKeyId()).withSk(AkSkHelper.getSecretAccessKey());
        }
        return credentials;
    }

    /**
     * initHcsCredential
     *
     * @param type type
     * @return AbstractCredentials
     */
    public static AbstractCredentials initHcsCredential(CredentialType type) {
        Credential credential = HcsService.getInstance().getCredential();
        // Unlike initCredential this returns null when HcsService has no credential, so callers
        // must check.
        if (ObjectUtils.isEmpty(credential)) {
            return null;
        }
        AbstractCredentials credentials = CredentialType.GLOBAL.equals(type) ? new GlobalCredentials(): new BasicCredentials();
        credentials.withSecurityToken(credential.getSecuritytoken()).withAk(credential.getAccess()).withSk(credential.getSecret());
        return credentials;
    }

    /**
     * checkShouldLogOut
     *
     * @param oldToken oldToken
     * @return boolean
     */
    public static boolean checkShouldLogOut(TokenInfo oldToken) {
        // Each public overload only extracts the expiry string and delegates; a null argument
        // throws a NullPointerException.
        String timeStr = oldToken.getExpiresAt();
        return checkShouldLogOut(timeStr);
    }

    /**
     * checkShouldLogOut
     *
     * @param oldCredential oldCredential
     * @return boolean
     */
    public static boolean checkShouldLogOut(Credential oldCredential) {
        String timeStr = oldCredential.getExpiresAt();
        return checkShouldLogOut(timeStr);
    }

    /**
     * checkShouldLogOut
     *
     * @param oldToken oldToken
     * @return boolean
     */
    public static boolean checkShouldLogOut(KeystoneCreateUserTokenByPasswordResponse oldToken) {
        String timeStr = oldToken.getToken().getExpiresAt();
        return checkShouldLogOut(timeStr);
    }

    /**
     * Returns true when under an hour remains or the time has already passed: 30 minutes left
     * gives 1800 seconds, below 3600, so true. A null or non-ISO string throws from parse and is
     * not caught here.
     */
    private static boolean checkShouldLogOut(String timeStr) {
        OffsetDateTime expiresTime = OffsetDateTime.parse(timeStr, TIME_FORMATTER);
        Duration timeLeft = Duration.between(Instant.now(), expiresTime.toInstant());
        return timeLeft.getSeconds() < MIN_LEFT_TIME;
    }

    /**
     * getCurrentTimeStr
     *
     * @return String
     */
    public static String getCurrentTimeStr() {
        return OffsetDateTime.now().format(TIME_FORMATTER);
    }

    /**
     * get for hcs
     *
     * @param response hcs response
     * @return KeystoneCreateUserTokenByPasswordResponse
     */
    public static KeystoneCreateUserTokenByPasswordResponse getKeystoneCreateUserTokenByPasswordResponse(
        HttpResponse response) {
        // A body that fails conversion yields null; a null response throws before any check.
        KeystoneCreateUserTokenByPasswordResponse resp = CommonUtil
            .covertToBean(response.getBodyAsString(), KeystoneCreateUserTokenByPasswordResponse.class)
            .orElse(null);
        if (ObjectUtils.isEmpty(resp)) {
            log.info("Fail to convert user token information for HCS from {}.", "/v3/auth/tokens");
            return null;
        }
        log.info("Get user token information for HCS from {} succeed.", "/v3/auth/tokens");
        // covertToBean reads only the body, so the X-Subject-Token header value is copied onto the
        // bean separately.
        resp.setXSubjectToken(response.getHeader("X-Subject-Token"));
        return resp;
    }

    /**
     * 清理参数中的敏感字符信息
     *
     * @param word
     * @return
     */
    public static String cleanSensitiveWords(String word) {
        if (word == null) {
            return "null";
        }
        String result = word;
        for (String param: SENSITIVE_WORDS) {
            // Keeps the parameter name and separator and blanks the value up to the next &, quote,
            // # or whitespace: a?token=abc&x=1 becomes a?token=***&x=1. The separator must be ? or
            // &, so the token entry does not hit userToken=.
            result = result.replaceAll(String.format("([?&]%s=)[^&\"'#\\s]*", param), "$1***");
        }
        return result;
    }
}
