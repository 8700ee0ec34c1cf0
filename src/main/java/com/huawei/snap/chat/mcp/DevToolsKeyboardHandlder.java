package com.huawei.snap.chat.mcp;

import org.cef.browser.CefBrowser;
import org.cef.handler.CefKeyboardHandler;
import org.cef.misc.BoolRef;

/**
 * Opens browser developer tools when the 'I' key arrives with modifier flag 2.
 */
public class DevToolsKeyboardHandlder implements CefKeyboardHandler {
    private final McpModeJCEFPanel panel;

    public DevToolsKeyboardHandlder(McpModeJCEFPanel panel) {
        this.panel = panel;
    }

    @Override
    public boolean onPreKeyEvent(CefBrowser cefBrowser, CefKeyEvent cefKeyEvent, BoolRef boolRef) {
        // Never consumes the event before the browser sees it.
        return false;
    }

    @Override
    public boolean onKeyEvent(CefBrowser cefBrowser, CefKeyEvent cefKeyEvent) {
        if (cefKeyEvent.character == 'I' && cefKeyEvent.modifiers == 2) {
            panel.openDevtools();
        }
        // Returns false so the key still reaches the page after devtools open.
        return false;
    }
}
