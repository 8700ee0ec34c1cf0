/*
 * Loads env.properties from the classpath once, when the class is initialised, and serves its
 * values by EnvPropertiesKey. Every lookup passes through rebase, which swaps the file's
 * cloud.base for the cloud.url system property when both are set. getPropertyBySite first tries
 * the intl.-prefixed key for users signed in to the international site. A missing or unreadable
 * file leaves the Properties empty, so every lookup then returns an empty string.
 */
package com.huawei.codeelf.common.util;

import com.huawei.codeelf.common.login.LoginService;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service addresses of the plug-in, read from env.properties. All addresses sit on one base address
 * (cloud.base in the file); the system property cloud.url, when set, replaces that base, so the
 * plug-in can be pointed at another service stand.
 */
public class EnvUtils {
    private static final Logger log = LoggerFactory.getLogger(EnvUtils.class);

    private static final String ENV_FILE = "env.properties";

    private static final String BASE_KEY = "cloud.base";

    private static final String BASE_OVERRIDE_PROPERTY = "cloud.url";

    private static final String INTERNATIONAL_PREFIX = "intl.";

    /**
     * Set in a static initialiser, so the file is read once per class loader and later changes to
     * it are not seen.
     */
    private static final Properties PROPERTIES = initInstance();

    private static Properties initInstance() {
        Properties properties = new Properties();
        try (InputStream is = EnvUtils.class.getClassLoader().getResourceAsStream(ENV_FILE)) {
            if (is == null) {
                log.error("{} not found", ENV_FILE);
                return properties;
            }
            // Read as UTF-8 through a Reader; Properties.load on a raw InputStream would decode
            // ISO-8859-1.
            properties.load(new InputStreamReader(is, StandardCharsets.UTF_8));
        } catch (IOException e) {
            log.error("load properties error", e);
        }
        return properties;
    }

    /**
     * The address of the key, "" when the file has none.
     */
    public static String getProperty(EnvPropertiesKey key) {
        return getProperty(key.value);
    }

    /**
     * The address of the key for the site the user signed in to: the international site's value
     * (intl. + key) when there is one, otherwise the common value.
     */
    public static String getPropertyBySite(EnvPropertiesKey key) {
        // Only signed-in international users try the intl. key; a blank international value falls
        // back to the common key.
        if (LoginService.getInstance().isInternational()) {
            String value = getProperty(INTERNATIONAL_PREFIX + key.value);
            if (StringUtils.isNotBlank(value)) {
                return value;
            }
        }
        return getProperty(key.value);
    }

    private static String getProperty(String key) {
        return rebase(PROPERTIES.getProperty(key, ""));
    }

    public static String rebase(String value) {
        // Read on every call, so setting cloud.url at runtime takes effect on the next lookup.
        String override = System.getProperty(BASE_OVERRIDE_PROPERTY);
        String base = PROPERTIES.getProperty(BASE_KEY, "");
        // With no override, no base in the file, or a blank value, the value is returned
        // unchanged.
        if (StringUtils.isAnyBlank(value, override, base)) {
            return value;
        }
        // The override's trailing slash is dropped so that base paths joined after it don't get a
        // doubled slash.
        String target = StringUtils.removeEnd(override, "/");
        String result = value.replace(base, target);
        // bare host names (the region probe hosts) follow the base's host
        String baseHost = URI.create(base).getHost();
        String targetHost = URI.create(target).getHost();
        // The host swap runs only when the value did not contain the full base, so a value already
        // rebased is not rewritten again. For example, with base host h1 and override host h2, a
        // bare h1 in the value becomes h2.
        if (baseHost != null && targetHost != null && !value.contains(base)) {
            result = result.replace(baseHost, targetHost);
        }
        return result;
    }
}
