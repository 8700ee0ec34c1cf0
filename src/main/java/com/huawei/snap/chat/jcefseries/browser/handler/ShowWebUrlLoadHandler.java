/*
 * Reports navigations away from the first loaded page to the chat. The first load start records
 * its URL as the baseline. Each later load start with a different URL is sent through
 * ChatMessageManager as JSON with the page type and the new URL. Load end only logs the URL, and
 * load errors and state changes are ignored.
 */
package com.huawei.snap.chat.jcefseries.browser.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.intellij.openapi.project.Project;

import org.apache.commons.lang3.StringUtils;
import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.handler.CefLoadHandler;
import org.cef.network.CefRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 加载web页面
 *
 */
public class ShowWebUrlLoadHandler implements CefLoadHandler {
    private static final Logger LOG = LoggerFactory.getLogger(ShowWebUrlLoadHandler.class);
    private final Project project;
    /**
     * Baseline URL, captured on the first load start; it stays null until then.
     */
    private String copilotUrl = null;
    private final String type;
    public ShowWebUrlLoadHandler(String content, Project project, String type) {
        this.project = project;
        this.type = type;
    }

    @Override
    public void onLoadingStateChange(CefBrowser browser, boolean isLoading,
                                     boolean canGoBack, boolean canGoForward) {
    }

    @Override
    public void onLoadStart(CefBrowser browser, CefFrame frame, CefRequest.TransitionType transitionType) {
        String url = browser.getURL();
        LOG.debug("ShowWebUrlLoadHandler onLoadStart url === {}", url);
        // A blank baseline, for example when the first load reported an empty URL, is replaced by
        // the next URL instead of being reported.
        if (StringUtils.isBlank(copilotUrl)) {
            copilotUrl = url;
        } else {
            // Going back to the baseline is not reported; for example, loading A, then B, then A
            // sends only B.
            if (!copilotUrl.equals(url)) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("type", type);
                jsonObject.put("url", url);
                LOG.debug("ShowWebUrlLoadHandler onLoadStart ChatMessageManager url === {}", url);
                ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(jsonObject), false, false);
            }
        }
    }

    @Override
    public void onLoadEnd(CefBrowser browser, CefFrame frame, int httpStatusCode) {
        String url = browser.getURL();
        LOG.debug("ShowWebUrlLoadHandler onLoadEnd url === {}", url);
    }

    @Override
    public void onLoadError(CefBrowser browser, CefFrame frame, ErrorCode errorCode, String errorText,
                            String failedUrl) {

    }
}
