/*
 * Gives configuration sources a shared way to turn raw text into server settings. A subclass
 * supplies getRawResponse, and getMcpConfiguration parses that text, passes the JSON object to
 * fixClineConfig and wraps the resulting list in McpServersConfiguration. The uri field is kept
 * for subclasses that read from it.
 */
package com.huawei.snap.chat.mcp.source;

import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.mcp.entities.config.McpServerConfiguration;
import com.huawei.snap.chat.mcp.entities.config.McpServersConfiguration;
import com.huawei.snap.chat.mcp.exception.IncorrectMcpConfigurationException;
import com.huawei.snap.chat.util.JsonUtil;

import java.net.URI;
import java.util.List;

public abstract class BaseMcpConfigurationSource implements McpConfigurationSource {
    protected URI uri;

    @Override
    public McpServersConfiguration getMcpConfiguration() throws IncorrectMcpConfigurationException {
        var mcpServersConfiguration = new McpServersConfiguration();
        try {
            var rawConfig = getRawResponse();
            // An empty response is treated as a document with no servers, so the result is an
            // empty list rather than a parse failure.
            if (rawConfig.isEmpty()) {
                rawConfig = "{\"mcpServers\": {}}";
            }
            List<McpServerConfiguration> serverConfigurations = McpConfigurationSource.fixClineConfig(
                    JsonUtil.unMarshalSilently(rawConfig, JSONObject.class));
            mcpServersConfiguration.setMcpServerConfigurations(serverConfigurations);
            return mcpServersConfiguration;
        } catch (Exception e) {
            throw new IncorrectMcpConfigurationException();
        }
    }

    public void setUri(URI uri) {
        this.uri = uri;
    }

    public URI getUri() {
        return uri;
    }

    public BaseMcpConfigurationSource(URI uri) {
        this.uri = uri;
    }
}
