/*
 * Watches key events in the browser. F12 opens developer tools for the wrapped JBCefBrowser, and
 * F5 reloads the page only when needF5 is true. Both callbacks return false, so neither key is
 * consumed.
 */
package com.huawei.snap.chat.jcefseries.browser.handler;

import com.intellij.ui.jcef.JBCefBrowser;

import org.cef.browser.CefBrowser;
import org.cef.handler.CefKeyboardHandler;
import org.cef.misc.BoolRef;

/**
 * 快捷键的处理Handler
 *
 */
public class DevToolsKeyboardHandler implements CefKeyboardHandler {
    /**
     * Windows virtual-key codes, compared against the event's windows_key_code.
     */
    private static final int F_12_KEY = 0x7B;
    private static final int F_5_KEY = 0x74;

    boolean needF5;
    private final JBCefBrowser browser;

    /**
     * 构造
     *
     * @param jbCefBrowser chat浏览器
     * @param needF5 是否需要处理F5事件
     */
    public DevToolsKeyboardHandler(JBCefBrowser jbCefBrowser, boolean needF5) {
        this.browser = jbCefBrowser;
        this.needF5 = needF5;
    }

    @Override
    public boolean onPreKeyEvent(CefBrowser cefBrowser, CefKeyEvent cefKeyEvent,
                                 BoolRef boolRef) {
        return false;
    }

    @Override
    public boolean onKeyEvent(CefBrowser cefBrowser, CefKeyEvent cefKeyEvent) {
        if (F_12_KEY == (cefKeyEvent.windows_key_code)) {
            browser.openDevtools();
        } else if (needF5 && F_5_KEY == (cefKeyEvent.windows_key_code)) {
            cefBrowser.reload();
        }
        return false;
    }
}
