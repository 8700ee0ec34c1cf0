/*
 * Contract for the persisted MCP server configuration: loading and saving the whole set, lookup by
 * id, adding and deleting single servers, the storage path, and whether any configuration exists.
 */
package com.huawei.snap.chat.mcp.repository;

import com.huawei.snap.chat.mcp.entities.config.McpServerConfiguration;
import com.huawei.snap.chat.mcp.entities.config.McpServersConfiguration;
import com.huawei.snap.chat.mcp.exception.IncorrectMcpConfigurationException;

public interface McpConfigurationRepository {

    McpServersConfiguration getMcpConfiguration() throws IncorrectMcpConfigurationException;

    McpServerConfiguration getServerById(String id);

    void addServer(McpServerConfiguration config);

    void deleteServer(String id);

    void saveMcpConfiguration(McpServersConfiguration config);

    String getConfigPath();

    boolean hasConfig();

}
