/* Stand-in for JCEF (no Chromium here): a resource response (status, mime type, headers). */
package org.cef.network;

import java.util.LinkedHashMap;
import java.util.Map;

public class CefResponse {
    private int status;

    private String statusText;

    private String mimeType;

    private final Map<String, String> headers = new LinkedHashMap<>();

    protected CefResponse() {
    }

    public static CefResponse create() {
        return new CefResponse();
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getStatusText() {
        return statusText;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * Header names match exactly here, while CEF looks them up case-insensitively; with overwrite
     * false an existing value stays.
     */
    public String getHeaderByName(String name) {
        return headers.get(name);
    }

    public void setHeaderByName(String name, String value, boolean overwrite) {
        if (overwrite || !headers.containsKey(name)) {
            headers.put(name, value);
        }
    }
}
