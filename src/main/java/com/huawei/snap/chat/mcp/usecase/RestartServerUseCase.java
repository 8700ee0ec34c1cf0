/*
 * Restarts one MCP server for a project when the webview asks. It builds an MCP_SERVERS message
 * from the current server list, marks the registry entry as connecting and emits the message. If
 * the server is running, it is stopped first, and for a code agent it is also disconnected through
 * McpUrlUtil. For a code agent it then reconnects and reloads statuses from the kernel. Finally it
 * starts the server and emits the same list again, with the registry's status after the start.
 */
package com.huawei.snap.chat.mcp.usecase;

import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.mcp.entities.ExtensionMessage;
import com.huawei.snap.chat.mcp.entities.ExtensionMessage.McpServerDAO;
import com.huawei.snap.chat.mcp.entities.WebviewMessage;
import com.huawei.snap.chat.mcp.repository.McpConfigurationRepository;
import com.huawei.snap.chat.mcp.repository.McpServerRegistry;
import com.huawei.snap.chat.util.McpUrlUtil;
import com.huawei.snap.chat.util.bean.GetMcpItemResp;
import com.intellij.openapi.project.Project;

import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 重新启动 MCP 服务进程业务
 */
@Singleton
public class RestartServerUseCase extends HandleWebviewMessageUseCase {
    /**
     * Used only by getKernelMcpStatus, which logs the server ids the kernel reports.
     */
    private static final Logger log = LoggerFactory.getLogger(RestartServerUseCase.class);

    /**
     * MCP服务注册中心
     */
    @Inject
    McpServerRegistry mcpServerRegistry;

    /**
     * Used by handle to stop a running process before it is started again.
     */
    @Inject
    StopServerUseCase stopServer;

    @Inject
    StartServerUseCase startServer;

    @Inject
    LoadServersFromConfigurationUseCase loadFromConfig;

    @Inject
    McpConfigurationRepository mcpConfigurationRepository;

    @Inject
    public RestartServerUseCase() {
    }

    /**
     * Always returns null; the caller gets results only through the two safeEmit calls. Any
     * exception from the stop, start or connect calls propagates, and the second emit is then
     * skipped.
     */
    @Override
    public ExtensionMessage handle(WebviewMessage webviewMessage, Project project) throws Exception {

        String id = webviewMessage.getServerId();
        final ExtensionMessage message = new ExtensionMessage();
        message.setProject(project.getBasePath());
        message.setType(ExtensionMessage.MessageType.MCP_SERVERS);

        // This one list is reused for both emits. Later steps change its items in place, and it is
        // set on the message again after each change.
        List<ExtensionMessage.McpServerDAO> mcpServers = McpUrlUtil.getMcpServerDAOs(project,
                mcpServerRegistry,
                mcpConfigurationRepository);

        message.setMcpServers(mcpServers);
        // 更新MCP服务端状态为“正在连接”
        McpServerDAO server = mcpServerRegistry.getServerById(project, id);
        // An id with no registry entry skips the status change, but the list is still emitted and
        // the stop and start steps still run.
        if (server != null) {
            server.setStatus(McpServerDAO.ConnectionStatus.CONNECTING);
        }

        // 发送已有MCP服务
        safeEmit(message);

        // Checked before stopping, so a server that is not running is only started and is never
        // stopped.
        boolean running = mcpServerRegistry.isRunning(project, id);
        // Read once, so the disconnect and connect decisions below use the same agent.
        String currentAgentId = ChatMessageManager.getInstance(project).getCurrentAgentId();

        if (running) {
            // For a code agent the connection is dropped before the process is stopped.
            if (AgentUtil.isCodeAgent(currentAgentId)) {
                McpUrlUtil.disconnectMCP(id, project);
            }
            this.stopServer.stopServer(project,id);
        }


        // Reconnects even when the server was not running before.
        if(AgentUtil.isCodeAgent(currentAgentId)) {

            McpUrlUtil.connectMCP(id, project);

            // Overwrites status, tools and error on every list item the kernel reports, not only
            // the restarted one.
            getKernelMcpStatus(project, mcpServers);

            message.setMcpServers(mcpServers);
        }
        startServer.startServer(project, id);
        // Read again after the start, because the start may have changed the entry's status.
        server = mcpServerRegistry.getServerById(project,id);
        // A status that is still CONNECTING is not copied, so the list keeps the kernel or
        // configuration status. For example, with ids [x, a] and id "a", only index 1 is updated,
        // and the loop stops at that first match.
        if (server != null && server.getStatus() != McpServerDAO.ConnectionStatus.CONNECTING) {
            for (int i = 0; i < mcpServers.size(); i++) {
                if (mcpServers.get(i).getId().equals(id)) {
                    mcpServers.get(i).setStatus(server.getStatus());
                    break;
                }
            }
        }

        message.setMcpServers(mcpServers);

        // 发送已有MCP服务
        safeEmit(message);
        return null;
    }

    /**
     * Fills list items from the JSON returned by McpUrlUtil.getMCP, which is keyed by server id.
     * Each matching item is read as a GetMcpItemResp, its status is mapped, and its tools and
     * error are set. Items with no matching key keep their values, and a null result leaves the
     * whole list unchanged.
     */
    private static void getKernelMcpStatus(Project project, List<McpServerDAO> mcpServers) {
        JSONObject mcps = McpUrlUtil.getMCP(project);
        if(mcps != null){
            Set<String> keys = mcps.keySet();
            log.info("mcps keys:" + keys);
            mcpServers.forEach(item ->{
                if(keys.contains(item.getId())){
                    GetMcpItemResp mcpItemResp = mcps.getObject(item.getId(), GetMcpItemResp.class);
                    McpServerDAO.ConnectionStatus status = McpUrlUtil.getStatus(mcpItemResp.getStatus());
                    // Makes one tool lookup per matching item.
                    item.setTools(McpUrlUtil.getMCPToolsByName(item.getId(), project));
                    item.setStatus(status);
                    item.setError(mcpItemResp.getError());
                }
            });
        }
    }

    //以下是get属性的方法
    public McpServerRegistry getMcpServerRegistry() {
        return this.mcpServerRegistry;
    }

    public StopServerUseCase getStopServer() {
        return this.stopServer;
    }

    public StartServerUseCase getStartServer() {
        return this.startServer;
    }

    public LoadServersFromConfigurationUseCase getLoadFromConfig() {
        return this.loadFromConfig;
    }

    public McpConfigurationRepository getMcpConfigurationRepository() {
        return this.mcpConfigurationRepository;
    }
}
