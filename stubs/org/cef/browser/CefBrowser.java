/* Stand-in for JCEF (no Chromium here): a browser; the stand-in's browsers are JBCefBrowser's (com.intellij.ui.jcef). */
package org.cef.browser;

import org.cef.CefClient;

import java.awt.Component;
import java.awt.event.KeyEvent;

public interface CefBrowser {
    void executeJavaScript(String code, String url, int line);

    String getURL();

    void loadURL(String url);

    void reload();

    void close(boolean force);

    Component getUIComponent();

    CefClient getClient();

    CefFrame getMainFrame();

    CefBrowser getDevTools();

    void sendKeyEvent(KeyEvent e);
}
