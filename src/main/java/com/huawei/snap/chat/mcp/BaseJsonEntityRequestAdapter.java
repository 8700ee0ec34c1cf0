/*
 * Parses each browser query string into an object of a fixed class and hands it to the subclass's
 * onMessage before deferring to the base handler.
 */
package com.huawei.snap.chat.mcp;

import com.huawei.snap.chat.util.JsonUtil;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.callback.CefQueryCallback;
import org.cef.handler.CefMessageRouterHandlerAdapter;

public abstract class BaseJsonEntityRequestAdapter<T> extends CefMessageRouterHandlerAdapter {
    /**
     * Target class for parsing, fixed per adapter by the constructor.
     */
    private final Class<T> type;

    public BaseJsonEntityRequestAdapter(Class<T> type) {
        this.type = type;
    }

    @Override
    public boolean onQuery(CefBrowser browser, CefFrame frame, long queryId, String request, boolean persistent,
        CefQueryCallback callback) {
        T jsonObject = JsonUtil.unMarshalSilently(request, type);
        onMessage(jsonObject);
        // The callback is not answered here; the result is the base adapter's.
        return super.onQuery(browser, frame, queryId, request, persistent, callback);
    }

    public abstract void onMessage(T req);
}
