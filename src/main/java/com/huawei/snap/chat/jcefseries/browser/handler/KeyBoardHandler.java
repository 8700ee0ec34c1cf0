package com.huawei.snap.chat.jcefseries.browser.handler;

import com.huawei.snap.chat.jcefseries.browser.DevToolsDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.cef.browser.CefBrowser;
import org.cef.handler.CefKeyboardHandler;
import org.cef.handler.CefKeyboardHandlerAdapter;

/**
 * key监听器
 */
public class KeyBoardHandler extends CefKeyboardHandlerAdapter {
    /**
     * Windows key code of F12
     */
    private static final int F_12_KEY = 123;

    @Override
    public boolean onKeyEvent(CefBrowser cefBrowser, CefKeyboardHandler.CefKeyEvent cefKeyEvent) {
        // Only F12 is consumed; returning false for every other key leaves those keys to the
        // browser's default handling.
        if (cefKeyEvent.type == CefKeyboardHandler.CefKeyEvent.EventType.KEYEVENT_RAWKEYDOWN
                && F_12_KEY == cefKeyEvent.windows_key_code) {
            devToolsShow(cefBrowser);
            return true;
        }
        return false;
    }

    private void devToolsShow(CefBrowser cefBrowser) {
        // The dialog is built later on the event dispatch thread rather than inside the browser's key
        // callback, so the handler returns at once.
        SwingUtilities.invokeLater(() -> {
            // Each F12 press opens a new dialog owned by a fresh, invisible frame, so repeated
            // presses open separate windows.
            DevToolsDialog devToolsDialog = new DevToolsDialog(new JFrame(),"开发者工具",cefBrowser);
            devToolsDialog.setVisible(true);
        });
    }
}
