/* Stand-in for the IDE's HTTP proxy settings (no proxy unless set). */
package com.intellij.util.net;

public class HttpConfigurable {
    private static final HttpConfigurable INSTANCE = new HttpConfigurable();

    public boolean USE_HTTP_PROXY;

    public boolean PROXY_AUTHENTICATION;

    public String PROXY_HOST;

    public int PROXY_PORT = 80;

    public String PROXY_EXCEPTIONS;

    /**
     * Nothing sets these fields, so both getters give null, unlike the IDE's settings, which
     * return the stored proxy credentials.
     */
    private String proxyLogin;

    private String proxyPassword;

    public static HttpConfigurable getInstance() {
        return INSTANCE;
    }

    public String getProxyLogin() {
        return proxyLogin;
    }

    public String getPlainProxyPassword() {
        return proxyPassword;
    }
}
