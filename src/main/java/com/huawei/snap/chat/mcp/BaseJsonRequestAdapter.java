/*
 * Same flow as the typed adapter, but every query is parsed into a generic JSONObject for
 * onMessage, and the base adapter's result is returned.
 */
package com.huawei.snap.chat.mcp;

import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.util.JsonUtil;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.callback.CefQueryCallback;
import org.cef.handler.CefMessageRouterHandlerAdapter;

public abstract class BaseJsonRequestAdapter extends CefMessageRouterHandlerAdapter {
    @Override
    public boolean onQuery(CefBrowser browser, CefFrame frame, long queryId, String request, boolean persistent,
        CefQueryCallback callback) {
        // Parsing uses the silent JsonUtil call with JSONObject as the fixed target type.
        JSONObject jsonObject = JsonUtil.unMarshalSilently(request, JSONObject.class);
        onMessage(jsonObject);
        return super.onQuery(browser, frame, queryId, request, persistent, callback);
    }

    public abstract void onMessage(JSONObject req);
}
