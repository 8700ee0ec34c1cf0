/*
 * Applies a webview request to enable or disable one MCP server in a project and answers with the
 * refreshed server list. The registry entry is edited in place first. The stored configuration is
 * then aligned with the registry and saved. When isCodeAgent accepts the current agent id, the
 * rebuilt requests are pushed to the MCP backend and live status is read back. Each toggle also
 * records an enable or disable telemetry event.
 */
package com.huawei.snap.chat.mcp.usecase;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.mcp.entities.ExtensionMessage;
import com.huawei.snap.chat.mcp.entities.WebviewMessage;
import com.huawei.snap.chat.mcp.entities.config.McpServersConfiguration;
import com.huawei.snap.chat.mcp.repository.McpConfigurationRepository;
import com.huawei.snap.chat.mcp.repository.McpServerRegistry;
import com.huawei.snap.chat.mcp.service.McpProjectService;
import com.huawei.snap.chat.service.OtlpService;
import com.huawei.snap.chat.util.McpUrlUtil;
import com.huawei.snap.chat.util.Threads;
import com.huawei.snap.chat.util.bean.GetMcpItemResp;
import com.huawei.snap.chat.util.bean.PostMcpReq;
import com.intellij.openapi.project.Project;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Handle toggling an MCP server
public class ToggleMcpServerUseCase extends HandleWebviewMessageUseCase {
    private static final Logger log = LoggerFactory.getLogger(ToggleMcpServerUseCase.class);
    @Inject
    McpServerRegistry mcpServerRegistry;

    @Inject
    McpConfigurationRepository mcpConfigurationRepository;

    @Inject
    LoadServersFromConfigurationUseCase loadFromConfig;

    /**
     * Sets nothing; the three fields are assigned afterwards by the members injector.
     */
    @Inject
    public ToggleMcpServerUseCase() {

    }

    @Override
    public ExtensionMessage handle(WebviewMessage message, Project project) throws Exception {
        Boolean newState = message.getDisabled();
        String serverName = message.getServerId();

        // If the id is unknown the registry is left as is, but the stored configuration below is
        // still updated for this id.
        ExtensionMessage.McpServerDAO serverDAO = mcpServerRegistry.getServerById(project, serverName);
        if (serverDAO != null) {
            serverDAO.setDisabled(newState);
            // Disabling forces DISCONNECTED at once; enabling leaves the previous status.
            if (newState) {
                serverDAO.setStatus(ExtensionMessage.McpServerDAO.ConnectionStatus.DISCONNECTED);
            }
            String jsonConfig = serverDAO.getJsonConfig();
            // Keeps the raw JSON text in step, so {"command":"x"} gains "disabled":true when
            // switching off; a null or empty config is left alone.
            if (StringUtils.isNotEmpty(jsonConfig)) {
                JSONObject jsonObject = JSON.parseObject(jsonConfig);
                jsonObject.put("disabled", newState);
                serverDAO.setJsonConfig(jsonObject.toJSONString());
            }
        }

        List<ExtensionMessage.McpServerDAO> servers = mcpServerRegistry.getServers(project);
        // Each stored entry takes the disabled flag of the registry entry with the same id, and
        // the toggled id is then set explicitly, which also covers a server absent from the
        // registry.
        McpServersConfiguration mcpConfiguration = mcpConfigurationRepository.getMcpConfiguration();
        // 保证server和localconfig保持一致
        mcpConfiguration.getMcpServerConfigurations().forEach(mcpServerConfiguration -> {
            servers.forEach(item -> {
                if (mcpServerConfiguration.getId().equals(item.getId())) {
                    if (mcpServerConfiguration.isDisabled() != item.isDisabled()) {
                        mcpServerConfiguration.setDisabled(item.isDisabled());
                    }
                }
            });
            if (mcpServerConfiguration.getId().equals(serverName)) {
                mcpServerConfiguration.setDisabled(newState);
            }
        });
        String currentAgentId = ChatMessageManager.getInstance(project).getCurrentAgentId();
        // The save runs as a write command, with the project service's listener flag off before
        // the write and back on after it.
        Threads.writeCommand(project, () -> {
            McpProjectService.getInstance(project).setEnableListener(false);
            mcpConfigurationRepository.saveMcpConfiguration(mcpConfiguration);
            McpProjectService.getInstance(project).setEnableListener(true);

        });
        // One request per stored entry is rebuilt, cached under the project's base path in the
        // shared projectReqs map, and sent through refreshMCP.
        if (AgentUtil.isCodeAgent(currentAgentId)) {
            List<PostMcpReq> reqs = new ArrayList<>();
            mcpConfiguration.getMcpServerConfigurations().forEach(item -> reqs.add(McpUrlUtil.buildPostMcpReq(item)));
            LoadServersFromConfigurationUseCase.projectReqs.put(project.getBasePath(), reqs);
            McpUrlUtil.refreshMCP(reqs, project);
        }
        loadFromConfig.setUpdates(updates);
        List<ExtensionMessage.McpServerDAO> mcpServers = McpUrlUtil.creatMcpServer(
                mcpConfiguration.getMcpServerConfigurations(), servers);
        // Each server whose id is a key of the backend's MCP object gets its tools, status and
        // error from it; other ids keep what creatMcpServer gave them, and a null reply skips this
        // step.
        if (AgentUtil.isCodeAgent(currentAgentId)) {
            JSONObject mcps = McpUrlUtil.getMCP(project);
            if (mcps != null) {
                // 处理mcps为json对象的情况
                Set<String> keys = mcps.keySet();
                log.info("mcps keys:" + keys);
                mcpServers.forEach(item -> {
                    if (keys.contains(item.getId())) {
                        GetMcpItemResp mcpItemResp = mcps.getObject(item.getId(), GetMcpItemResp.class);
                        ExtensionMessage.McpServerDAO.ConnectionStatus status = McpUrlUtil.getStatus(mcpItemResp.getStatus());
                        item.setTools(McpUrlUtil.getMCPToolsByName(item.getId(), project));
                        item.setStatus(status);
                        item.setError(mcpItemResp.getError());
                        // Whatever status the backend reported, the server just switched off is
                        // shown as DISCONNECTED.
                        if (newState && item.getId().equals(serverName)) {
                            item.setStatus(ExtensionMessage.McpServerDAO.ConnectionStatus.DISCONNECTED);
                        }
                    }
                });
            }
        }

        // OTLP instrumentation: log extension enable/disable event
        AttributesBuilder attributes = Attributes.builder()
                .put("extension_name", serverName)
                .put("extension_type", "MCP")
                .put("setting_scope", currentAgentId);
        // For example disabled=true on server "a" logs extension_disable with extension_name a,
        // extension_type MCP and the current agent id as setting_scope.
        String event = newState ? "extension_disable" : "extension_enable";
        OtlpService.instance(project).logRecord(event, attributes);

        ExtensionMessage update = new ExtensionMessage();
        update.setType(ExtensionMessage.MessageType.MCP_SERVERS);
        update.setMcpServers(mcpServers);
        return update;
    }
}
