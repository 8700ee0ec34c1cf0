/* Stand-in for JCEF (no Chromium here): the CEF application; keeps the scheme handler factories the plug-in registers, so the stand-in browser can load its pages. */
package org.cef;

import org.cef.callback.CefSchemeHandlerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CefApp {
    public enum CefAppState { NONE, NEW, INITIALIZING, INITIALIZED, SHUTTING_DOWN, TERMINATED }

    private static final CefApp INSTANCE = new CefApp();

    private final Map<String, CefSchemeHandlerFactory> factories = new ConcurrentHashMap<>();

    public static CefApp getInstance() {
        return INSTANCE;
    }

    /**
     * This stub always reports INITIALIZED, while JCEF reports the app's actual lifecycle state.
     */
    public static CefAppState getState() {
        return CefAppState.INITIALIZED;
    }

    public boolean registerSchemeHandlerFactory(String schemeName, String domainName, CefSchemeHandlerFactory factory) {
        factories.put(schemeName + "://" + domainName, factory);
        return true;
    }

    /** The factory registered for the scheme and domain of the url, or null. */
    public CefSchemeHandlerFactory findSchemeHandlerFactory(String url) {
        int end = url.indexOf('/', url.indexOf("://") + 3);
        return factories.get(end < 0 ? url : url.substring(0, end));
    }
}
