/*
 * Receives query messages from the inline panel's embedded browser, adds "inline": true to each
 * JSON request and hands it to the project's ChatMessageManager. Any runtime failure in parsing or
 * handling is logged and makes onQuery return false, and the finally block always answers the
 * query with an empty success.
 */
package com.huawei.snap.chat.inline;

import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.intellij.openapi.project.Project;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.callback.CefQueryCallback;
import org.cef.handler.CefMessageRouterHandlerAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InlineRouterHandlerAdapter extends CefMessageRouterHandlerAdapter {
    private static final Logger log = LoggerFactory.getLogger(InlineRouterHandlerAdapter.class);

    private final Project project;

    public InlineRouterHandlerAdapter(Project project) {
        this.project = project;
    }

    @Override
    public boolean onQuery(CefBrowser browser, CefFrame frame, long queryId, String request, boolean persistent, CefQueryCallback callback) {
        try {
            JSONObject tempJson = JSONObject.parseObject(request);
            tempJson.put("inline", true);
            ChatMessageManager.getInstance(project).handleMessage(tempJson.toJSONString());
            return true;
        } catch (RuntimeException e) {
            log.error("InlineRouterHandlerAdapter onQuery error ==> ", e);
            return false;
        } finally {
            // Runs on both paths, so the browser side always gets a reply.
            callback.success("");
        }
    }
}
