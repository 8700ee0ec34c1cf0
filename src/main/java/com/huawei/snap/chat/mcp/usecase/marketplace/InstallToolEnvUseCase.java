/*
 * Handles a webview request to install a tool environment named by the message value, then
 * restarts matching MCP servers in every open project. handle runs the installer on the caller's
 * thread and replies with JSON holding the install status and the installer's second result. On
 * success, each open project gets one pooled task that picks its servers whose configured command
 * is in the installed type's tool list, emits the server list, restarts the picked servers in
 * parallel and emits again once they finish.
 */
package com.huawei.snap.chat.mcp.usecase.marketplace;

import com.intellij.util.concurrency.AppExecutorUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.util.ToolEnvInstallUtils;
import com.huawei.codeelf.common.util.ToolEnvInstallUtils.MCPToolEnvType;
import com.huawei.snap.chat.mcp.entities.ExtensionMessage;
import com.huawei.snap.chat.mcp.entities.ExtensionMessage.McpServerDAO;
import com.huawei.snap.chat.mcp.entities.WebviewMessage;
import com.huawei.snap.chat.mcp.repository.McpConfigurationRepository;
import com.huawei.snap.chat.mcp.repository.McpServerRegistry;
import com.huawei.snap.chat.mcp.usecase.HandleWebviewMessageUseCase;
import com.huawei.snap.chat.mcp.usecase.StartServerUseCase;
import com.huawei.snap.chat.mcp.usecase.StopServerUseCase;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class InstallToolEnvUseCase extends HandleWebviewMessageUseCase {
    private static final Logger log = LoggerFactory.getLogger(InstallToolEnvUseCase.class);

    @Inject
    McpServerRegistry mcpServerRegistry;

    @Inject
    McpConfigurationRepository mcpConfigurationRepository;

    @Inject
    StopServerUseCase stopServer;

    @Inject
    StartServerUseCase startServerUseCase;

    @Inject
    public InstallToolEnvUseCase() {
    }

    @Override
    public ExtensionMessage handle(WebviewMessage message, Project project) throws Exception {
        String toolName = (String) message.getValue();

        ExtensionMessage reply = new ExtensionMessage();
        reply.setType(ExtensionMessage.MessageType.MKT_RETURN_TOOL_ENV_INSTALL_INFO);
        JSONObject value = new JSONObject();

        // While either installer reports an install in progress, the request is dropped and null
        // is returned in place of a reply.
        if (ToolEnvInstallUtils.isUVEnvInstalling() || ToolEnvInstallUtils.isNodeEnvInstalling()) {
            return null;
        }
        // A name matching neither NODEJS nor UV leaves toolType null, and that null is passed to
        // the installer as it is.
        MCPToolEnvType toolType = null;
        if (MCPToolEnvType.NODEJS.getName().equals(toolName)) {
            toolType = MCPToolEnvType.NODEJS;
        } else if (MCPToolEnvType.UV.getName().equals(toolName)) {
            toolType = MCPToolEnvType.UV;
        }
        // The first element of the Pair is the success flag; the second is sent back under the
        // "toolType" key.
        Pair<Boolean, String> result = ToolEnvInstallUtils.installToolWithTempEnv(project, toolType);
        boolean status = result.getFirst();
        if (status) {
            restartMCPToAllProjects(toolType);
        }
        value.put("status", status);
        value.put("toolType", result.getSecond());
        reply.setValue(JSON.toJSONString(value));
        return reply;
    }

    private void restartMCPToAllProjects(MCPToolEnvType toolType) {
        Project[] projects = ProjectManager.getInstance().getOpenProjects();
        for (Project project : projects) {
            AppExecutorUtil.getAppExecutorService().submit(() -> {
                ExtensionMessage restartMessage = new ExtensionMessage();
                restartMessage.setProject(project.getBasePath());
                restartMessage.setType(ExtensionMessage.MessageType.MCP_SERVERS);
                List<McpServerDAO> restartList = new ArrayList<>();
                mcpServerRegistry.getServers(project).forEach(server -> {
                    String command = mcpConfigurationRepository.getServerById(server.getId()).getCommand();
                    // UV selects UV_TOOL_LIST and any other value, null included, selects
                    // NODE_TOOL_LIST; the command must equal a list entry exactly, since contains
                    // uses equals.
                    List<String> list = toolType == MCPToolEnvType.UV ? ToolEnvInstallUtils.UV_TOOL_LIST : ToolEnvInstallUtils.NODE_TOOL_LIST;
                    if (command == null || !list.contains(command)) {
                        return;
                    }
                    // Only servers not in CONNECTED state are picked. For example, with two
                    // matching servers, one CONNECTED and one not, only the second is set to
                    // CONNECTING and added to restartList.
                    boolean isConnectedOrLoading = server.getStatus() == ExtensionMessage.McpServerDAO.ConnectionStatus.CONNECTED;
                    if (!isConnectedOrLoading) {
                        server.setStatus(ExtensionMessage.McpServerDAO.ConnectionStatus.CONNECTING);
                        restartList.add(server);
                    }
                });
                restartMessage.setMcpServers(mcpServerRegistry.getServers(project));
                safeEmit(restartMessage);

                // 并行重启所有待重启的服务
                List<CompletableFuture<Void>> restartFutures = restartList.stream()
                        .map(server -> CompletableFuture.runAsync(() -> {
                            // Stop runs before start for the same id inside one task, while
                            // different servers run concurrently on the common fork-join pool
                            // because no executor is given.
                            stopServer.stopServer(project, server.getId());
                            startServerUseCase.startServer(project, server.getId());
                        }))
                        .collect(Collectors.toList());

                // join blocks this project's pooled task, not the caller of handle; if any restart
                // throws, join throws CompletionException and the second emit is skipped.
                CompletableFuture.allOf(
                        restartFutures.toArray(new CompletableFuture[0])
                ).join();
                restartMessage.setMcpServers(mcpServerRegistry.getServers(project));
                safeEmit(restartMessage);
            });
        }
    }

    public McpServerRegistry getMcpServerRegistry() {
        return mcpServerRegistry;
    }

    public McpConfigurationRepository getMcpConfigurationRepository() {
        return mcpConfigurationRepository;
    }

    public StopServerUseCase getStopServer() {
        return stopServer;
    }

    public StartServerUseCase getStartServerUseCase() {
        return startServerUseCase;
    }
}
