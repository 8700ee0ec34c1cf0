/* Stand-in for JCEF (no Chromium here): a browser's life span events. */
package org.cef.handler;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;

public interface CefLifeSpanHandler {
    boolean onBeforePopup(CefBrowser browser, CefFrame frame, String targetUrl, String targetFrameName);

    void onAfterCreated(CefBrowser browser);

    boolean doClose(CefBrowser browser);

    void onBeforeClose(CefBrowser browser);
}
