/* Stand-in for the object storage client's proxy settings. */
package com.obs.services;

/**
 * Mutable holder of a proxy's address, port, user name and password; an unset port reads as 0.
 */
public class HttpProxyConfiguration {
    private String proxyAddr;

    private int proxyPort;

    private String proxyUName;

    private String userPasswd;

    public String getProxyAddr() {
        return proxyAddr;
    }

    public void setProxyAddr(String proxyAddr) {
        this.proxyAddr = proxyAddr;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getProxyUName() {
        return proxyUName;
    }

    public void setProxyUName(String proxyUName) {
        this.proxyUName = proxyUName;
    }

    public String getUserPasswd() {
        return userPasswd;
    }

    public void setUserPasswd(String userPasswd) {
        this.userPasswd = userPasswd;
    }
}
