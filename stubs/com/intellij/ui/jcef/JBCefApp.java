/* Stand-in for the IDE's JCEF wrapper (no Chromium here): the JCEF application; every client it makes is a stand-in client. */
package com.intellij.ui.jcef;

import org.cef.CefClient;

public final class JBCefApp {
    private static final JBCefApp INSTANCE = new JBCefApp();

    private JBCefApp() {
    }

    public static JBCefApp getInstance() {
        return INSTANCE;
    }

    public static boolean isSupported() {
        // Always true, unlike the platform's runtime check.
        return true;
    }

    public JBCefClient createClient() {
        return new JBCefClient(new CefClient());
    }
}
