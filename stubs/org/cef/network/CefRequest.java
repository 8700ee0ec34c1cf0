/* Stand-in for JCEF (no Chromium here): a page request (url and method). */
package org.cef.network;

/**
 * Holds only a url and a method in memory, with no headers or post data.
 */
public class CefRequest {
    public enum TransitionType {
        TT_LINK(0), TT_EXPLICIT(1), TT_AUTO_SUBFRAME(3), TT_MANUAL_SUBFRAME(4), TT_FORM_SUBMIT(7), TT_RELOAD(8);

        private final int value;

        TransitionType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private String url;

    private String method = "GET";

    protected CefRequest() {
    }

    public static CefRequest create() {
        return new CefRequest();
    }

    public String getURL() {
        return url;
    }

    public void setURL(String url) {
        this.url = url;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }
}
