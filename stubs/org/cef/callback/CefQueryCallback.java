/* Stand-in for JCEF (no Chromium here): the answer channel of one page query. */
package org.cef.callback;

public interface CefQueryCallback {
    void success(String response);

    void failure(int errorCode, String errorMessage);
}
