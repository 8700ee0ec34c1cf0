/*
 * Turns the IDE's HttpConfigurable manual proxy settings into an SDK HttpConfig, a PluginHttpProxy
 * that also carries the no-proxy exception list, an OBS HttpProxyConfiguration and a proxy URL
 * string. Each builder starts with SSL verification on, then copies host and port, plus login and
 * plain password when proxy authentication is enabled. With USE_HTTP_PROXY off, a builder returns
 * its object with no proxy fields set. getObsProxy and getPluginHttpProxyUrl build on the first
 * two methods.
 */
package com.huawei.toolkit.helper;

import com.huawei.toolkit.bean.PluginHttpProxy;
import com.huaweicloud.sdk.core.http.HttpConfig;
import com.intellij.util.net.HttpConfigurable;
import com.obs.services.HttpProxyConfiguration;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class ProxyHelper {
    public static HttpConfig getProxyConfigFromSetting() {
        HttpConfig httpConfig = HttpConfig.getDefaultHttpConfig();
        httpConfig.withIgnoreSSLVerification(false);
        HttpConfigurable proxySettings = HttpConfigurable.getInstance();
        // Current not support for PAC proxy
        if (!proxySettings.USE_HTTP_PROXY) {
            return httpConfig;
        }
        httpConfig.setProxyHost(proxySettings.PROXY_HOST);
        httpConfig.setProxyPort(proxySettings.PROXY_PORT);
        if (proxySettings.PROXY_AUTHENTICATION) {
            httpConfig.setProxyUsername(proxySettings.getProxyLogin());
            httpConfig.setProxyPassword(proxySettings.getPlainProxyPassword());
        }
        return httpConfig;
    }

    public static PluginHttpProxy getPluginsProxyConfigFromSetting() {
        PluginHttpProxy httpConfig = new PluginHttpProxy();
        httpConfig.withIgnoreSSLVerification(false);
        HttpConfigurable proxySettings = HttpConfigurable.getInstance();
        // Current not support for PAC proxy
        if (!proxySettings.USE_HTTP_PROXY) {
            return httpConfig;
        }
        httpConfig.setProxyHost(proxySettings.PROXY_HOST);
        httpConfig.setProxyPort(proxySettings.PROXY_PORT);
        // defaultString turns a null exception list into an empty string.
        httpConfig.setHttpProxyNoProxyFor(StringUtils.defaultString(proxySettings.PROXY_EXCEPTIONS));
        if (proxySettings.PROXY_AUTHENTICATION) {
            httpConfig.setProxyUsername(proxySettings.getProxyLogin());
            httpConfig.setProxyPassword(proxySettings.getPlainProxyPassword());
        }
        return httpConfig;
    }

    public static Optional<HttpProxyConfiguration> getObsProxy() {
        if (!HttpConfigurable.getInstance().USE_HTTP_PROXY) {
            // The flag is checked here because getProxyConfigFromSetting would return a default
            // config rather than signal that no proxy is set.
            return Optional.empty();
        }
        HttpConfig httpConfig = getProxyConfigFromSetting();
        HttpProxyConfiguration httpProxy = new HttpProxyConfiguration();
        httpProxy.setProxyAddr(httpConfig.getProxyHost());
        httpProxy.setProxyPort(httpConfig.getProxyPort());
        httpProxy.setProxyUName(httpConfig.getProxyUsername());
        httpProxy.setUserPasswd(httpConfig.getProxyPassword());
        return Optional.of(httpProxy);
    }

    public static String getPluginHttpProxyUrl() {
        PluginHttpProxy proxyConfigFromSetting = getPluginsProxyConfigFromSetting();
        String proxyUrl = "";
        if (StringUtils.isNotBlank(proxyConfigFromSetting.getProxyHost())) {
            if (StringUtils.isAnyBlank(proxyConfigFromSetting.getProxyUsername(), proxyConfigFromSetting.getProxyPassword())) {
                proxyUrl = "http://" + proxyConfigFromSetting.getProxyHost() + ":" + proxyConfigFromSetting.getProxyPort();
            } else {
                proxyUrl = "http://"
                        + URLEncoder.encode(proxyConfigFromSetting.getProxyUsername(), StandardCharsets.UTF_8) + ":"
                        + URLEncoder.encode(proxyConfigFromSetting.getProxyPassword(), StandardCharsets.UTF_8) + "@"
                        + proxyConfigFromSetting.getProxyHost() + ":" + proxyConfigFromSetting.getProxyPort();
            }
        }
        // An empty string means no manual proxy host is configured.
        return proxyUrl;
    }

}
