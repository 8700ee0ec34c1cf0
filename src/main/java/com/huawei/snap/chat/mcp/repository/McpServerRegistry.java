/*
 * Contract for tracking live MCP connections per IDE project: register a server with its async
 * client, look up or remove one by id, list all servers or only connected ones, and clear every
 * project.
 */
package com.huawei.snap.chat.mcp.repository;

import com.huawei.snap.chat.mcp.entities.ExtensionMessage;
import com.intellij.openapi.project.Project;

import io.modelcontextprotocol.client.McpAsyncClient;

import java.util.List;

public interface McpServerRegistry {

    void addServer(Project project, ExtensionMessage.McpServerDAO server, McpAsyncClient client);

    void removeServer(Project project, String id);

    McpAsyncClient getClient(Project project, String id);

    boolean isRunning(Project project, String id);

    ExtensionMessage.McpServerDAO getServerById(Project project, String id);

    List<ExtensionMessage.McpServerDAO> getServers(Project project);

    List<ExtensionMessage.McpServerDAO> getConnectedServers(Project project);

    void clear();
}
