/*
 * Handles a webview request to delete one MCP server in a project and replies with the list of
 * servers that remain. It drops the server from the registry and then removes it from the stored
 * configuration inside a write command. The reply is built from the registry, or from the
 * configuration if the loader has not finished. For the code agent it also starts a background
 * refresh of server state and merges status, tools and errors from McpUrlUtil into the reply.
 * Finally it logs an uninstall telemetry record.
 */
package com.huawei.snap.chat.mcp.usecase;

import com.intellij.openapi.fileEditor.FileEditorManager;
import java.util.Objects;
import java.util.Arrays;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.mcp.HcMcpServerUtil;
import com.huawei.snap.chat.mcp.entities.ExtensionMessage;
import com.huawei.snap.chat.mcp.entities.WebviewMessage;
import com.huawei.snap.chat.mcp.entities.config.McpServerConfiguration;
import com.huawei.snap.chat.mcp.entities.config.McpServersConfiguration;
import com.huawei.snap.chat.mcp.repository.McpConfigurationRepository;
import com.huawei.snap.chat.mcp.repository.McpServerRegistry;
import com.huawei.snap.chat.mcp.service.McpProjectService;
import com.huawei.snap.chat.service.OtlpService;
import com.huawei.snap.chat.util.McpUrlUtil;
import com.huawei.snap.chat.util.Threads;
import com.huawei.snap.chat.util.bean.GetMcpItemResp;
import com.huawei.snap.chat.util.bean.PostMcpReq;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class DeleteServerUseCase extends HandleWebviewMessageUseCase {

    private static final Logger log = LoggerFactory.getLogger(DeleteServerUseCase.class);

    @Inject
    McpServerRegistry mcpServerRegistry;

    @Inject
    McpConfigurationRepository configurationRepository;

    @Inject
    StopServerUseCase stopServer;

    @Inject
    LoadServersFromConfigurationUseCase loadFromConfig;

    @Inject
    public DeleteServerUseCase() {
    }

    @Override
    public ExtensionMessage handle(WebviewMessage message, Project project) throws Exception {
        String serverId = message.getServerId();
        mcpServerRegistry.removeServer(project, serverId);

        Threads.writeCommand(project, () -> {
            // The project service's listener is switched off for the deletion and saves below and
            // switched back on afterwards, so it does not react to this write.
            McpProjectService.getInstance(project).setEnableListener(false);
            configurationRepository.deleteServer(serverId);
            // Pending PSI changes are committed first. Then every open file that has a cached
            // document is saved, which flushes any edited open file to disk.
            PsiDocumentManager.getInstance(project).commitAllDocuments();
            Arrays.stream(FileEditorManager.getInstance(project).getOpenFiles()).map(FileDocumentManager.getInstance()::getCachedDocument)
                .filter(Objects::nonNull).forEach(FileDocumentManager.getInstance()::saveDocument);
            McpProjectService.getInstance(project).setEnableListener(true);
        });

        loadFromConfig.setUpdates(updates);

        List<ExtensionMessage.McpServerDAO> mcpServers;
        // Once the loader has finished, the registry holds the live servers. Otherwise each
        // configured server is listed from the settings and shown as CONNECTING.
        if (loadFromConfig.isLoaded()) {
            mcpServers = mcpServerRegistry.getServers(project);
        } else {
            McpServersConfiguration mcpConfiguration = configurationRepository.getMcpConfiguration();
            List<ExtensionMessage.McpServerDAO> mcpServersFromConfig = mcpConfiguration.getMcpServerConfigurations()
                    .stream().map(McpServerConfiguration::toDao)
                    .collect(Collectors.toList());
            mcpServersFromConfig.forEach(mcpServerDAO -> mcpServerDAO.setStatus(ExtensionMessage.McpServerDAO.ConnectionStatus.CONNECTING));
            mcpServers = mcpServersFromConfig;
        }
        var currentAgentId = ChatMessageManager.getInstance(project).getCurrentAgentId();
        if (AgentUtil.isCodeAgent(currentAgentId)) {
            // Execute the refresh MCP method
            refreshStatus(project);
            JSONObject mcps = McpUrlUtil.getMCP(project);
            if (mcps != null) {
                Set<String> keys = mcps.keySet();
                log.info("mcps keys:"  + keys);
                mcpServers.forEach(item -> {
                    // Only servers whose id is a key in the returned object get their status,
                    // tools and error replaced. The others keep the values set above.
                    if (keys.contains(item.getId())) {
                        GetMcpItemResp mcpItemResp = mcps.getObject(item.getId(), GetMcpItemResp.class);
                        ExtensionMessage.McpServerDAO.ConnectionStatus status = McpUrlUtil.getStatus(mcpItemResp.getStatus());
                        item.setTools(McpUrlUtil.getMCPToolsByName(item.getId(), project));
                        item.setStatus(status);
                        item.setError(mcpItemResp.getError());
                    }
                });
            }
        }

        ExtensionMessage result = new ExtensionMessage();
        result.setType(ExtensionMessage.MessageType.MCP_SERVERS);
        result.setMcpServers(mcpServers);

        // The telemetry record names the deleted server id and marks it as disabled.
        AttributesBuilder attributes = Attributes.builder()
                .put("extension_name", serverId)
                .put("extension_type", "MCP")
                .put("status", "disabled");

        OtlpService.instance(project).logRecord("extension_uninstall", attributes);

        return result;
    }

    /**
     * Builds one request per configured server and stores the list in the shared projectReqs map
     * under the project's base path, replacing any earlier list. It then sends the list to
     * refreshMCP. Any failure is logged and not rethrown.
     */
    private void refreshStatus(Project project) {
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            try {
                List<PostMcpReq> reqs = new ArrayList<>();
                configurationRepository.getMcpConfiguration().getMcpServerConfigurations()
                        .forEach(item -> reqs.add(HcMcpServerUtil.buildMcpReqest(item)));
                LoadServersFromConfigurationUseCase.projectReqs.put(project.getBasePath(), reqs);
                log.info("delete mcp servers refreshMCP");
                McpUrlUtil.refreshMCP(reqs, project);
            } catch (Exception e) {
                log.error("refreshStatus error : {}", e.getMessage(), e);
            }
        });
    }

    public McpServerRegistry getMcpServerRegistry() {
        return this.mcpServerRegistry;
    }

    public McpConfigurationRepository getConfigurationRepository() {
        return this.configurationRepository;
    }

    public StopServerUseCase getStopServer() {
        return this.stopServer;
    }

    public LoadServersFromConfigurationUseCase getLoadFromConfig() {
        return this.loadFromConfig;
    }
}
