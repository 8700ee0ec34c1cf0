/* Stand-in for JCEF (no Chromium here): a browser's display events (the stand-in passes the page's console messages). */
package org.cef.handler;

import org.cef.CefSettings;
import org.cef.browser.CefBrowser;

public interface CefDisplayHandler {
    boolean onTooltip(CefBrowser browser, String text);

    boolean onConsoleMessage(CefBrowser browser, CefSettings.LogSeverity level, String message, String source, int line);

    boolean onCursorChange(CefBrowser browser, int cursorType);
}
