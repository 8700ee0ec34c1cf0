package com.huawei.extension.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/**
 * URLs of the extension mode's service: the paths come from {@code promptmaster/url.properties}, the base address
 * from its {@code domain} key, which the system property {@code cloud.url} (the base of all the plug-in's service
 * addresses) replaces.
 */
public final class UrlUtil {
    private static final String URL_PROPERTIES = "/promptmaster/url.properties";

    /**
     * Loaded once when the class initializes, so edits to the resource file take effect only after
     * a restart.
     */
    private static final Properties PROPERTIES = load();

    private UrlUtil() {
    }

    /**
     * URL of an endpoint.
     *
     * @param key key of the endpoint
     * @return the URL, empty when the key is unknown
     */
    public static String getUrl(String key) {
        String path = PROPERTIES.getProperty(key);
        // An unknown key gives an empty string, not a bare domain.
        if (StringUtils.isBlank(path)) {
            return StringUtils.EMPTY;
        }
        // The system property is read on every call, so setting it later still changes the URLs
        // built after that.
        String domain = System.getProperty("cloud.url", PROPERTIES.getProperty("domain", ""));
        // Only one trailing slash is removed, and paths are expected to start with "/". For
        // example, "host/" and "/v1/jar" give "host/v1/jar".
        return StringUtils.removeEnd(domain, "/") + path;
    }

    private static Properties load() {
        Properties properties = new Properties();
        try (InputStream in = UrlUtil.class.getResourceAsStream(URL_PROPERTIES)) {
            // A missing resource leaves the properties empty, so every URL is empty.
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            Log.info("[UrlUtil] Load url properties error.", e);
        }
        return properties;
    }
}
