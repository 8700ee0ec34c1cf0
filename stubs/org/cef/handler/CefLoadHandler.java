/* Stand-in for JCEF (no Chromium here): a browser's load events. */
package org.cef.handler;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.network.CefRequest;

public interface CefLoadHandler {
    /**
     * Only a few of JCEF's error codes, and without their numeric codes.
     */
    enum ErrorCode { ERR_NONE, ERR_FAILED, ERR_ABORTED, ERR_FILE_NOT_FOUND, ERR_CONNECTION_REFUSED, ERR_NAME_NOT_RESOLVED }

    void onLoadingStateChange(CefBrowser browser, boolean isLoading, boolean canGoBack, boolean canGoForward);

    void onLoadStart(CefBrowser browser, CefFrame frame, CefRequest.TransitionType transitionType);

    void onLoadEnd(CefBrowser browser, CefFrame frame, int httpStatusCode);

    void onLoadError(CefBrowser browser, CefFrame frame, ErrorCode errorCode, String errorText, String failedUrl);
}
