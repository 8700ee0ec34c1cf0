/* Stand-in for the IDE's JCEF wrapper (no Chromium here): the client; keeps each browser's handlers. */
package com.intellij.ui.jcef;

import com.intellij.openapi.Disposable;

import org.cef.CefClient;
import org.cef.browser.CefBrowser;
import org.cef.handler.CefContextMenuHandler;
import org.cef.handler.CefKeyboardHandler;
import org.cef.handler.CefLifeSpanHandler;
import org.cef.handler.CefLoadHandler;
import org.cef.handler.CefRequestHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class JBCefClient implements Disposable {
    private final CefClient cefClient;

    /**
     * This stub only records each handler with its browser as a pair, whereas the IDE's client
     * registers handlers with CEF to receive the browser's events.
     */
    private final List<Object[]> handlers = new CopyOnWriteArrayList<>();

    JBCefClient(CefClient cefClient) {
        this.cefClient = cefClient;
    }

    public CefClient getCefClient() {
        return cefClient;
    }

    private JBCefClient add(Object handler, CefBrowser browser) {
        handlers.add(new Object[] {handler, browser});
        return this;
    }

    private void remove(Object handler, CefBrowser browser) {
        handlers.removeIf(pair -> pair[0] == handler && pair[1] == browser);
    }

    /** The handlers of the given kind added for the browser. */
    <T> List<T> handlers(Class<T> kind, CefBrowser browser) {
        List<T> result = new ArrayList<>();
        for (Object[] pair : handlers) {
            if (kind.isInstance(pair[0]) && pair[1] == browser) {
                result.add(kind.cast(pair[0]));
            }
        }
        return result;
    }

    public JBCefClient addLoadHandler(CefLoadHandler handler, CefBrowser browser) {
        return add(handler, browser);
    }

    public void removeLoadHandler(CefLoadHandler handler, CefBrowser browser) {
        remove(handler, browser);
    }

    public JBCefClient addRequestHandler(CefRequestHandler handler, CefBrowser browser) {
        return add(handler, browser);
    }

    public void removeRequestHandler(CefRequestHandler handler, CefBrowser browser) {
        remove(handler, browser);
    }

    public JBCefClient addLifeSpanHandler(CefLifeSpanHandler handler, CefBrowser browser) {
        return add(handler, browser);
    }

    public void removeLifeSpanHandler(CefLifeSpanHandler handler, CefBrowser browser) {
        remove(handler, browser);
    }

    public JBCefClient addKeyboardHandler(CefKeyboardHandler handler, CefBrowser browser) {
        return add(handler, browser);
    }

    public void removeKeyboardHandler(CefKeyboardHandler handler, CefBrowser browser) {
        remove(handler, browser);
    }

    public JBCefClient addContextMenuHandler(CefContextMenuHandler handler, CefBrowser browser) {
        return add(handler, browser);
    }

    public void removeContextMenuHandler(CefContextMenuHandler handler, CefBrowser browser) {
        remove(handler, browser);
    }

    @Override
    public void dispose() {
        // Only forgets the recorded handlers and leaves the wrapped CefClient alone, whereas the
        // IDE's client also disposes the CefClient it wraps.
        handlers.clear();
    }
}
