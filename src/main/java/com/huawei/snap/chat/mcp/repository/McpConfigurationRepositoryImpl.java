/*
 * Repository that passes whole-configuration reads, saves, the path and the existence check
 * straight to the injected source. Per-server lookup, add and delete are built as read, change and
 * save cycles over the full configuration. Those three methods catch the configuration exception
 * and log it, so callers get null or no change instead of an error.
 */
package com.huawei.snap.chat.mcp.repository;

import com.huawei.snap.chat.mcp.entities.config.McpServerConfiguration;
import com.huawei.snap.chat.mcp.entities.config.McpServersConfiguration;
import com.huawei.snap.chat.mcp.exception.IncorrectMcpConfigurationException;
import com.huawei.snap.chat.mcp.source.McpConfigurationSource;

import java.util.Optional;

import javax.inject.Inject;

import lombok.Getter;
import lombok.Setter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Getter
@Setter
public class McpConfigurationRepositoryImpl implements McpConfigurationRepository {
    private static final Logger log = LoggerFactory.getLogger(McpConfigurationRepositoryImpl.class);

    private McpConfigurationSource mcpSource;

    @Inject
    public McpConfigurationRepositoryImpl(McpConfigurationSource mcpSource) {
        this.mcpSource = mcpSource;
    }

    @Override
    public boolean hasConfig() {
        return mcpSource.hasConfig();
    }

    @Override
    public McpServersConfiguration getMcpConfiguration() throws IncorrectMcpConfigurationException {
        return mcpSource.getMcpConfiguration();
    }

    @Override
    public McpServerConfiguration getServerById(String id) {
        // A read failure is only logged, and the null left here makes the method return null.
        McpServersConfiguration mcpConfiguration = null;
        try {
            mcpConfiguration = mcpSource.getMcpConfiguration();
        } catch (IncorrectMcpConfigurationException ignored) {
            log.info("Get server error");
        }
        if (mcpConfiguration == null) {
            return null;
        }
        Optional<McpServerConfiguration> maybeConfig =
                mcpConfiguration.getMcpServerConfigurations().stream().filter(mcpServer -> mcpServer.getId().equals(id)).findFirst();
        McpServerConfiguration config = null;
        if (maybeConfig.isPresent()) {
            config = maybeConfig.get();
        }
        return config;
    }

    @Override
    public void addServer(McpServerConfiguration config) {
        try {
            McpServersConfiguration serversConfig = this.getMcpConfiguration();
            // Appends without checking for an existing id, so the saved list may hold duplicates.
            serversConfig.getMcpServerConfigurations().add(config);
            this.saveMcpConfiguration(serversConfig);
        } catch (IncorrectMcpConfigurationException e) {
            log.error("Exception adding the server: " + e.getMessage());
        }

    }

    @Override
    public void deleteServer(String id) {
        // An unknown id gives null here, so the removal below finds nothing and the configuration
        // is saved unchanged.
        McpServerConfiguration serverById = this.getServerById(id);
        try {
            McpServersConfiguration config = this.getMcpConfiguration();
            // Removal uses list equality against the object from the earlier, separate read.
            config.getMcpServerConfigurations().remove(serverById);
            this.saveMcpConfiguration(config);
        } catch (IncorrectMcpConfigurationException e) {
            log.error("Exception deleting the server: " + e.getMessage());
        }
    }

    @Override
    public void saveMcpConfiguration(McpServersConfiguration config) {
        mcpSource.saveConfiguration(config);
    }

    @Override
    public String getConfigPath() {
        return mcpSource.getConfigPath();
    }
}
