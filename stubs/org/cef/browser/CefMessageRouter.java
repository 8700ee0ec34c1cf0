/* Stand-in for JCEF (no Chromium here): the message router that carries the page's queries (window.<jsQueryFunction>) to its Java handlers. */
package org.cef.browser;

import org.cef.callback.CefQueryCallback;
import org.cef.handler.CefMessageRouterHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CefMessageRouter {
    public static class CefMessageRouterConfig {
        public String jsQueryFunction = "cefQuery";

        public String jsCancelFunction = "cefQueryCancel";

        public CefMessageRouterConfig() {
        }

        public CefMessageRouterConfig(String queryFunction, String cancelFunction) {
            jsQueryFunction = queryFunction;
            jsCancelFunction = cancelFunction;
        }
    }

    private final CefMessageRouterConfig config;

    private final List<CefMessageRouterHandler> handlers = new CopyOnWriteArrayList<>();

    protected CefMessageRouter(CefMessageRouterConfig config) {
        this.config = config;
    }

    public static CefMessageRouter create() {
        return new CefMessageRouter(new CefMessageRouterConfig());
    }

    public static CefMessageRouter create(CefMessageRouterConfig config) {
        return new CefMessageRouter(config);
    }

    public CefMessageRouterConfig getMessageRouterConfig() {
        return config;
    }

    public boolean addHandler(CefMessageRouterHandler handler, boolean first) {
        if (first) {
            handlers.add(0, handler);
        } else {
            handlers.add(handler);
        }
        return true;
    }

    public boolean removeHandler(CefMessageRouterHandler handler) {
        return handlers.remove(handler);
    }

    public void dispose() {
        handlers.clear();
    }

    /** Passes one query of the page to the handlers in order until one takes it; returns whether one did. */
    public boolean route(CefBrowser browser, CefFrame frame, long queryId, String request, CefQueryCallback callback) {
        // JCEF has no public route method, since its native router dispatches page queries itself;
        // here the handlers run in list order, and persistent is always passed as false.
        for (CefMessageRouterHandler handler : handlers) {
            if (handler.onQuery(browser, frame, queryId, request, false, callback)) {
                return true;
            }
        }
        return false;
    }
}
