/* Stand-in for JCEF (no Chromium here): the empty keyboard handler. */
package org.cef.handler;

import org.cef.browser.CefBrowser;
import org.cef.misc.BoolRef;

public abstract class CefKeyboardHandlerAdapter implements CefKeyboardHandler {
    @Override
    public boolean onPreKeyEvent(CefBrowser browser, CefKeyEvent event, BoolRef isKeyboardShortcut) {
        return false;
    }

    @Override
    public boolean onKeyEvent(CefBrowser browser, CefKeyEvent event) {
        return false;
    }
}
