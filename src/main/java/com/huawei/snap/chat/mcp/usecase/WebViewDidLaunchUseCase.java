/*
 * Answers the webview's launch message by sending it, in order, the current extension state, an
 * action that opens the MCP view and the current MCP server list. It then keeps polling the MCP
 * backend in the background until live server status can be sent. When isCodeAgent accepts the
 * current agent, the first list already carries status, tools and error if the backend answers.
 * The background poll fills or refreshes those same server objects and emits them again. The
 * method returns the state message, which has already been emitted once.
 */
package com.huawei.snap.chat.mcp.usecase;

import com.intellij.util.concurrency.AppExecutorUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.mcp.Injector;
import com.huawei.snap.chat.mcp.entities.ExtensionMessage;
import com.huawei.snap.chat.mcp.entities.ExtensionState;
import com.huawei.snap.chat.mcp.entities.WebviewMessage;
import com.huawei.snap.chat.mcp.repository.McpConfigurationRepository;
import com.huawei.snap.chat.mcp.repository.McpServerRegistry;
import com.huawei.snap.chat.util.McpUrlUtil;
import com.huawei.snap.chat.util.bean.GetMcpItemResp;
import com.intellij.openapi.project.Project;

import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import okhttp3.Response;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebViewDidLaunchUseCase extends HandleWebviewMessageUseCase {
    private static final Logger log = LoggerFactory.getLogger(WebViewDidLaunchUseCase.class);
    @Inject
    LoadServersFromConfigurationUseCase loadFromConfig;

    @Inject
    McpConfigurationRepository mcpConfigurationRepository;

    @Inject
    McpServerRegistry mcpServerRegistry;

    /**
     * Injects its own fields through the application component, so an instance built with plain
     * new is usable; when created through the factory the fields are assigned a second time.
     */
    @Inject
    public WebViewDidLaunchUseCase() {
        Injector.getInstance().getAppComponent().inject(this);
    }

    @Override
    public ExtensionMessage handle(WebviewMessage message, Project project) throws Exception {
        ExtensionState state = ExtensionState.getCurrent();
        ExtensionMessage stateUpdate = new ExtensionMessage();
        stateUpdate.setProject(project.getBasePath());
        stateUpdate.setType(ExtensionMessage.MessageType.STATE);
        stateUpdate.setState(state);
        safeEmit(stateUpdate);

        ExtensionMessage openMcp = new ExtensionMessage();
        openMcp.setProject(project.getBasePath());
        openMcp.setType(ExtensionMessage.MessageType.ACTION);
        openMcp.setAction(ExtensionMessage.ActionType.MCP_BUTTON_CLICKED);
        safeEmit(openMcp);

        ExtensionMessage servers = new ExtensionMessage();
        servers.setProject(project.getBasePath());
        servers.setType(ExtensionMessage.MessageType.MCP_SERVERS);
        // The loader is handed the inherited updates value before the list goes out through the
        // loader's own safeEmit.
        loadFromConfig.setUpdates(updates);
        List<ExtensionMessage.McpServerDAO> mcpServers = McpUrlUtil.getMcpServerDAOs(project, mcpServerRegistry,
                mcpConfigurationRepository);
        String currentAgentId = ChatMessageManager.getInstance(project).getCurrentAgentId();
        // Servers missing from the backend's keys keep the values getMcpServerDAOs gave them; a
        // null backend reply skips this step entirely.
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
                    }
                });
            }
        }
        servers.setMcpServers(mcpServers);
        loadFromConfig.safeEmit(servers);
        // Started after the list is emitted, and works on the same DAO objects, which it updates
        // in place.
        refreshStatus(project, mcpServers);
        return stateUpdate;
    }

    /**
     * Runs on the application's shared executor and returns at once; an empty or null list ends
     * the task without any request.
     */
    public void refreshStatus(Project project, List<ExtensionMessage.McpServerDAO> mcpServers) {
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            // At most 20 attempts with a 5 second pause between them and none after the last, so
            // waiting adds up to at most 19 times 5 = 95 seconds plus request time.
            int maxRetries = 20;
            int retryCount = 0;
            if (CollectionUtils.isEmpty(mcpServers)) {
                return;
            }
            while (retryCount < maxRetries) {
                try {
                    // 进行 MCP 请求
                    Response response = McpUrlUtil.getMcpResponse(project);
                    JSONObject mcps = JSON.parseObject(response.body().string());

                    // A null reply or an object with no keys counts as a failed attempt, the same
                    // as an exception.
                    if (mcps == null || mcps.keySet().isEmpty()) {
                        log.info("mcps is empty, retrying... (attempt {} of {})", retryCount + 1, maxRetries);
                        retryCount++;
                        if (retryCount < maxRetries) {
                            // An interruption here is caught by the outer handler below and
                            // counted as one more failed attempt.
                            TimeUnit.SECONDS.sleep(5);
                        }
                        continue;
                    }

                    // 处理 MCP 返回的数据
                    Set<String> keys = mcps.keySet();
                    log.info("mcps keys:" + keys);
                    mcpServers.forEach(item -> {
                        if (keys.contains(item.getId())) {
                            GetMcpItemResp mcpItemResp = mcps.getObject(item.getId(), GetMcpItemResp.class);
                            ExtensionMessage.McpServerDAO.ConnectionStatus status = McpUrlUtil.getStatus(mcpItemResp.getStatus());
                            item.setTools(McpUrlUtil.getMCPToolsByName(item.getId(), project));
                            item.setStatus(status);
                            item.setError(mcpItemResp.getError());
                        }
                    });

                    // 构建并发送消息
                    ExtensionMessage extensionMessage = new ExtensionMessage();
                    // Sent from the worker thread and only once, after the first non-empty reply.
                    extensionMessage.setType(ExtensionMessage.MessageType.MCP_SERVERS);
                    extensionMessage.setProject(project.getBasePath());
                    extensionMessage.setMcpServers(mcpServers);
                    safeEmit(extensionMessage);
                    return; // 成功处理后退出重试循环

                } catch (Exception e) {
                    // Any failure, including a body that does not parse, counts as an attempt; an
                    // interruption during this pause stops polling.
                    log.error("refreshMCP error : {}", e.getMessage(), e);
                    retryCount++;
                    if (retryCount < maxRetries) {
                        try {
                            TimeUnit.SECONDS.sleep(5);
                        } catch (InterruptedException ie) {
                            log.error("sleep interrupted", ie);
                            return;
                        }
                    }
                }
            }
            // Reached only when all 20 attempts failed or returned nothing.
            log.warn("refreshMCP failed after {} retries", maxRetries);
        });
    }

    /**
     * Expose the injected collaborators to callers outside the class.
     */
    public LoadServersFromConfigurationUseCase getLoadFromConfig() {
        return loadFromConfig;
    }

    public McpConfigurationRepository getMcpConfigurationRepository() {
        return mcpConfigurationRepository;
    }

    public McpServerRegistry getMcpServerRegistry() {
        return mcpServerRegistry;
    }
}
