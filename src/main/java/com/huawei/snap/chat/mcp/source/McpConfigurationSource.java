/*
 * Defines how MCP server settings are read and saved, and picks an implementation by URI scheme.
 * fixClineConfig turns a JSON object whose mcpServers member maps names to server objects into a
 * list of McpServerConfiguration, each carrying its map key as id.
 */
package com.huawei.snap.chat.mcp.source;

import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.mcp.entities.config.McpServerConfiguration;
import com.huawei.snap.chat.mcp.entities.config.McpServersConfiguration;
import com.huawei.snap.chat.mcp.exception.IncorrectMcpConfigurationException;
import com.huawei.snap.chat.util.JsonUtil;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.stream.Collectors;

public interface McpConfigurationSource {
    McpServersConfiguration getMcpConfiguration() throws IncorrectMcpConfigurationException;

    String getRawResponse() throws IOException;

    static McpConfigurationSource fromURI(URI uri) {
        // A scheme of exactly file gives the file source. Any scheme containing http, so both http
        // and https, gives the URL source. Every other scheme returns null, so callers must check
        // the result.
        if (uri.getScheme().equals("file")) {
            return new McpFileConfigurationSourceImpl(uri);
        } else if (uri.getScheme().contains("http")) {
            return new McpUrlConfigurationSourceImpl(uri);
        } else {
            // unsupported source.
            return null;
        }
    }

    static List<McpServerConfiguration> fixClineConfig(JSONObject clineConfig) {
        try {
            var MCP_SERVERS_KEY = "mcpServers";
            var mcpServersFromCline = clineConfig.getJSONObject(MCP_SERVERS_KEY);
            // A missing mcpServers member yields an empty, immutable list.
            if (mcpServersFromCline == null) {
                return List.of();
            }
            return mcpServersFromCline.keySet().stream()
                    .map(key -> {
                        // Each entry is serialized and parsed again to map it onto
                        // McpServerConfiguration, then given its key as id. For example,
                        // {"mcpServers":{"git":{...}}} yields one configuration with id git.
                        var mcpServerConfiguration = JsonUtil.unMarshalSilently(
                                JsonUtil.marshalSilently(mcpServersFromCline.getJSONObject(key)), McpServerConfiguration.class);
                        mcpServerConfiguration.setId(key);
                        return mcpServerConfiguration;
                    })
                    .collect(Collectors.toList());
        } catch (Throwable ignored) {
            throw ignored;
        }
    }

    void saveConfiguration(McpServersConfiguration config);

    String getConfigPath();

    boolean hasConfig();
}
