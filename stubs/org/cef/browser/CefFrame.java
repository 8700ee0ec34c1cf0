/* Stand-in for JCEF (no Chromium here): a page frame (the main frame of a stand-in browser). */
package org.cef.browser;

public interface CefFrame {
    String getURL();

    boolean isMain();

    void executeJavaScript(String code, String url, int line);
}
