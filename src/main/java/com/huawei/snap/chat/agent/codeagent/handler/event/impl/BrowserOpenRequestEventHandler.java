/*
 * Opens the URL carried by a browser.open.request event in the system browser and reports the
 * outcome back through CodeAgentKernelService.returnOpenBrowserResult. The reply echoes the
 * requestId so it can be matched to the request.
 */
package com.huawei.snap.chat.agent.codeagent.handler.event.impl;

import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.agent.codeagent.CodeAgentKernelService;
import com.huawei.snap.chat.agent.codeagent.handler.event.SessionEventHandler;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.intellij.ide.BrowserUtil;
import com.intellij.openapi.project.Project;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Event processer for handling sessions that are opened in browser requests
 */
public class BrowserOpenRequestEventHandler extends SessionEventHandler {

    private static final Logger log = LoggerFactory.getLogger(BrowserOpenRequestEventHandler.class);

    public BrowserOpenRequestEventHandler() {
    }

    @Override
    protected void doHandle(JSONObject jsonRes, ChatMessageManager chatMessageManager, CodeAgentKernelService kernelService) {
        Project project = kernelService.getProject();

        // Obtained from properties
        JSONObject properties = jsonRes.getJSONObject("properties");
        // Properties are assumed present. If they are missing, this call throws, and handle logs
        // the error and returns false without sending any result back.
        String requestId = properties.getString("requestId");
        String url = properties.getString("url");

        Map<String, Object> requestBody = new HashMap<>();
        requestBody.put("requestId", requestId);
        requestBody.put("url", url);

        // Either branch sends exactly one result. On failure the body also carries status
        // "failure" and the exception message under "error", e.g. {requestId, url,
        // status:"failure", error:<message>}.
        try {
            // Use IntelliJ IDEA API to open the browser
            BrowserUtil.browse(url);
            requestBody.put("status", "success");
            CodeAgentKernelService.returnOpenBrowserResult(project, requestBody);
        } catch (Exception e) {
            log.error("Failed to open the browser: {}", e.getMessage());
            requestBody.put("status", "failure");
            requestBody.put("error", e.getMessage());
            CodeAgentKernelService.returnOpenBrowserResult(project, requestBody);
        }

    }

    @Override
    public Set<String> getEventType() {
        return Set.of("browser.open.request");
    }
}
