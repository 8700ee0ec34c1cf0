/*
 * Turns a page message about a marketplace server into a browser visit. The message value is
 * converted into a McpServer, and the server's url, when it has one, is opened in the system
 * browser. Both the warning path and the success path return null.
 */
package com.huawei.snap.chat.mcp.usecase.marketplace;

import com.alibaba.fastjson.JSON;
import com.huawei.snap.chat.mcp.entities.ExtensionMessage;
import com.huawei.snap.chat.mcp.entities.WebviewMessage;
import com.huawei.snap.chat.mcp.usecase.HandleWebviewMessageUseCase;
import com.intellij.ide.BrowserUtil;
import com.intellij.openapi.project.Project;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Opens the detail page of a marketplace server (the server's url) in the browser; nothing is sent back
 * to the page.
 */
@Slf4j
public class OpenServerDetailUseCase extends HandleWebviewMessageUseCase {
    @Inject
    public OpenServerDetailUseCase() {
    }

    @Override
    public ExtensionMessage handle(WebviewMessage message, Project project) throws Exception {
        // The value is written to JSON text and parsed back so that whatever object the page sent
        // is rebuilt as a McpServer.
        GetServersByConditionUseCase.McpServer mcpServer = JSON.parseObject(JSON.toJSONString(message.getValue()),
            GetServersByConditionUseCase.McpServer.class);
        // A null parse or a blank url (null, empty or only whitespace) just logs a warning. The
        // logged id is null when there is no server object.
        if (mcpServer == null || StringUtils.isBlank(mcpServer.getUrl())) {
            log.warn("[MCP Marketplace] No detail page for server {}", mcpServer == null ? null : mcpServer.getId());
            return null;
        }
        BrowserUtil.browse(mcpServer.getUrl());
        return null;
    }
}
