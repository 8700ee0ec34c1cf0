/* Stand-in for the cloud SDK's HTTP client settings (proxy, SSL check, timeouts). */
package com.huaweicloud.sdk.core.http;

import okhttp3.ConnectionPool;
import okhttp3.Dispatcher;

import java.security.SecureRandom;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

public class HttpConfig {
    private boolean ignoreSSLVerification;

    private String proxyHost;

    private int proxyPort;

    private String proxyUsername;

    private String proxyPassword;

    private int timeout = 60;

    public static HttpConfig getDefaultHttpConfig() {
        return new HttpConfig();
    }

    public HttpConfig withIgnoreSSLVerification(boolean ignoreSSLVerification) {
        this.ignoreSSLVerification = ignoreSSLVerification;
        return this;
    }

    public boolean isIgnoreSSLVerification() {
        return ignoreSSLVerification;
    }

    public void setIgnoreSSLVerification(boolean ignoreSSLVerification) {
        this.ignoreSSLVerification = ignoreSSLVerification;
    }

    public HttpConfig withTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    public int getTimeout() {
        return timeout;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getProxyUsername() {
        return proxyUsername;
    }

    public void setProxyUsername(String proxyUsername) {
        this.proxyUsername = proxyUsername;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    public boolean isAllowRedirects() {
        return false;
    }

    public ConnectionPool getConnectionPool() {
        return new ConnectionPool();
    }

    public Dispatcher getDispatcher() {
        return null;
    }

    public SSLSocketFactory getSSLSocketFactory() {
        return null;
    }

    public X509TrustManager getX509TrustManager() {
        return null;
    }

    public SecureRandom getSecureRandom() {
        return new SecureRandom();
    }
}
