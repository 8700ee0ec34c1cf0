package com.huawei.snap.chat.mcp;

import org.cef.browser.CefBrowser;
import org.cef.handler.CefKeyboardHandler;
import org.cef.misc.BoolRef;

/**
 * Opens browser developer tools when the 'I' key is pressed with Ctrl and Shift held.
 */
public class DevToolsKeyboardHandlder implements CefKeyboardHandler {
    // CEF event flags: EVENTFLAG_SHIFT_DOWN and EVENTFLAG_CONTROL_DOWN.
    private static final int SHIFT_DOWN = 1 << 1;

    private static final int CONTROL_DOWN = 1 << 2;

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
        if (cefKeyEvent.type == CefKeyEvent.EventType.KEYEVENT_RAWKEYDOWN && cefKeyEvent.windows_key_code == 'I'
                && (cefKeyEvent.modifiers & (SHIFT_DOWN | CONTROL_DOWN)) == (SHIFT_DOWN | CONTROL_DOWN)) {
            panel.openDevtools();
        }
        // Returns false so the key still reaches the page after devtools open.
        return false;
    }
}
