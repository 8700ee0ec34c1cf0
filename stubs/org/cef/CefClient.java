/* Stand-in for JCEF (no Chromium here): the CEF client; holds the message routers and the display handler of its browsers. */
package org.cef;

import org.cef.browser.CefMessageRouter;
import org.cef.handler.CefDisplayHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CefClient {
    private final List<CefMessageRouter> routers = new CopyOnWriteArrayList<>();

    private CefDisplayHandler displayHandler;

    public void addMessageRouter(CefMessageRouter router) {
        routers.add(router);
    }

    public void removeMessageRouter(CefMessageRouter router) {
        routers.remove(router);
    }

    public List<CefMessageRouter> getMessageRouters() {
        return routers;
    }

    /**
     * This stub replaces any handler, even with null, while JCEF keeps the first non-null one.
     */
    public CefClient addDisplayHandler(CefDisplayHandler handler) {
        displayHandler = handler;
        return this;
    }

    public void removeDisplayHandler() {
        displayHandler = null;
    }

    public CefDisplayHandler getDisplayHandler() {
        return displayHandler;
    }
}
