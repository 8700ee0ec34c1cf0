/* Stand-in for JCEF (no Chromium here): the empty display handler. */
package org.cef.handler;

import org.cef.CefSettings;
import org.cef.browser.CefBrowser;

/**
 * JCEF's adapter also has onAddressChange and onTitleChange; this one lacks them.
 */
public abstract class CefDisplayHandlerAdapter implements CefDisplayHandler {
    @Override
    public boolean onTooltip(CefBrowser browser, String text) {
        return false;
    }

    @Override
    public boolean onConsoleMessage(CefBrowser browser, CefSettings.LogSeverity level, String message, String source, int line) {
        return false;
    }

    @Override
    public boolean onCursorChange(CefBrowser browser, int cursorType) {
        return false;
    }
}
