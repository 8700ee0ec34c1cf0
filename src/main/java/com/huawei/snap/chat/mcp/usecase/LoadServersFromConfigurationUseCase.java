package com.huawei.snap.chat.mcp.usecase;

import com.intellij.util.concurrency.AppExecutorUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.mcp.entities.ExtensionMessage;
import com.huawei.snap.chat.mcp.entities.WebviewMessage;
import com.huawei.snap.chat.mcp.entities.config.McpServerConfiguration;
import com.huawei.snap.chat.mcp.entities.config.McpServersConfiguration;
import com.huawei.snap.chat.mcp.exception.IncorrectMcpConfigurationException;
import com.huawei.snap.chat.mcp.repository.McpConfigurationRepository;
import com.huawei.snap.chat.mcp.repository.McpServerRegistry;
import com.huawei.snap.chat.mcp.service.McpProjectService;
import com.huawei.snap.chat.util.McpUrlUtil;
import com.huawei.snap.chat.util.bean.GetMcpItemResp;
import com.huawei.snap.chat.util.bean.PostMcpReq;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.Response;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Mono;
import reactor.core.publisher.Sinks;

/**
 * Use case for loading MCP servers from configuration.
 * This class is responsible for loading the MCP server configuration
 * and identifying servers that need to be started, stopped, or left as-is.
 */
@Singleton
public class LoadServersFromConfigurationUseCase extends HandleWebviewMessageUseCase {
    private static final Logger log = LoggerFactory.getLogger(LoadServersFromConfigurationUseCase.class);
    /**
     * Not volatile, though refreshStatus runs on a pooled thread; readers on other threads may see
     * a stale value.
     */
    boolean loaded = false;

    /**
     * Constructor with dependency injection.
     */
    @Inject
    public LoadServersFromConfigurationUseCase() {
    }

    @Inject
    StartServerUseCase startServer;

    @Inject
    StopServerUseCase stopServer;

    @Inject
    McpConfigurationRepository mcpConfigurationRepository;

    @Inject
    McpServerRegistry mcpServerRegistry;

    /**
     * Shared across all projects and instances, keyed by project base path; HashMap is not
     * synchronized.
     */
    public static final Map<String, List<PostMcpReq>> projectReqs = new HashMap<>();

    /**
     * Load MCP servers from configuration file.
     */
    public void load(Project project) throws IncorrectMcpConfigurationException {
        // Passes a null webview message, which handle never reads.
        this.handle(null, project);
    }

    public Mono<ExtensionMessage> loadAsync(Project project) {
        return this.handleAsync(null, project);
    }

    /**
     * Implementation of the handle method from HandleWebviewMessageUseCase.
     *
     * @param webviewMessage Message from webview (null when called from load)
     * @return Extension message to be sent to webview
     * @throws IncorrectMcpConfigurationException If the configuration is invalid
     */
    @Override
    public ExtensionMessage handle(WebviewMessage webviewMessage, Project project) throws IncorrectMcpConfigurationException {
        log.info("LoadServersFromConfigurationUseCase handle start");
        // With the listener disabled nothing is stopped, started or emitted, and callers get null
        // instead of a message.
        if (!McpProjectService.getInstance(project).isEnableListener()) {
            return null;
        }

        // The flag drops to false for the whole reconcile and only returns to true after the final
        // emit, so isLoaded() reports false while a reload is in progress.
        loaded = false;

        // Create a new extension message with MCP servers
        ExtensionMessage message = new ExtensionMessage();
        message.setProject(project.getBasePath());
        message.setType(ExtensionMessage.MessageType.MCP_SERVERS);

        // Get the current MCP server configuration
        McpServersConfiguration mcpConfiguration = getMcpConfigurationRepository().getMcpConfiguration();

        // Get the current list of servers from the backend configuration file (data source)
        List<ExtensionMessage.McpServerDAO> mcpServersFromConfig = mcpConfiguration.getMcpServerConfigurations()
                .stream()
                .map(McpServerConfiguration::toDao)
                .collect(Collectors.toList());

        // Get the previous list of servers from the registry (which contains the most recent server status)
        List<ExtensionMessage.McpServerDAO> mcpServersFromRegistry = mcpServerRegistry.getServers(project);

        // Find servers that are in the registry but not in the configuration
        List<ExtensionMessage.McpServerDAO> inRegistryButNotInConfig = mcpServersFromRegistry.stream()
                .filter(registryDao -> mcpServersFromConfig.stream()
                        .noneMatch(configDao ->
                                configDao.getId().equals(registryDao.getId()) &&
                                        configDao.getJsonConfig().equals(registryDao.getJsonConfig())
                        ))
                .toList();

        // Find servers that are in the configuration but not in the registry
        List<ExtensionMessage.McpServerDAO> inConfigButNotInRegistry = mcpServersFromConfig.stream()
                .filter(configDao -> mcpServersFromRegistry.stream()
                        .noneMatch(registryDao ->
                                configDao.getId().equals(registryDao.getId()) &&
                                        configDao.getJsonConfig().equals(registryDao.getJsonConfig())
                        ))
                .collect(Collectors.toList());

        // Find servers that are in both the configuration and the registry
        List<ExtensionMessage.McpServerDAO> inConfigAndInRegistry = mcpServersFromConfig.stream()
                .filter(configDao -> mcpServersFromRegistry.stream()
                        .anyMatch(registryDao ->
                                configDao.getId().equals(registryDao.getId()) &&
                                        configDao.getJsonConfig().equals(registryDao.getJsonConfig())
                        ))
                .toList();

        // Stop servers that are in the registry but not in the configuration
        inRegistryButNotInConfig.forEach(mcpServerDAO -> {
            // A server whose id is unchanged but whose JSON config differs also lands here,
            // because matching needs both id and config; it is stopped and then started again from
            // the config list.
            stopServer.stopServer(project, mcpServerDAO.getId());
            log.info("Stopped server: {}", mcpServerDAO.getId());
        });

        // Set the status to CONNECTING for servers that are in the configuration but not in the registry
        // (they will be started later)
        inConfigButNotInRegistry.forEach(mcpServerDAO -> {
            mcpServerDAO.setStatus(ExtensionMessage.McpServerDAO.ConnectionStatus.CONNECTING);
            log.info("Setting status to CONNECTING for new server: {}", mcpServerDAO.getId());
        });

        // Preserve the status for servers that were previously known and still exist in the configuration
        inConfigAndInRegistry.forEach(mcpServerDAO -> {
            // The status is read back from the registry per id, so a lookup failure only marks
            // this one server DISCONNECTED and does not abort the load.
            try {
                // Get the current server from the registry to preserve its status
                ExtensionMessage.McpServerDAO registryDAO = mcpServerRegistry.getServerById(project, mcpServerDAO.getId());
                if (registryDAO != null) {
                    // Preserve the status from the registry
                    mcpServerDAO.setStatus(registryDAO.getStatus());
                    log.info("Preserved status {} for existing server: {}",
                            registryDAO.getStatus(), mcpServerDAO.getId());
                } else {
                    // If not found in registry, set to DISCONNECTED
                    mcpServerDAO.setStatus(ExtensionMessage.McpServerDAO.ConnectionStatus.DISCONNECTED);
                    log.warn("Registry doesn't contain a server '{}', setting status to DISCONNECTED",
                            mcpServerDAO.getId());
                }
            } catch (Exception e) {
                log.error("Failed to update status for server: {}", mcpServerDAO.getId(), e);
                // Default to DISCONNECTED in case of error
                mcpServerDAO.setStatus(ExtensionMessage.McpServerDAO.ConnectionStatus.DISCONNECTED);
            }
        });

        // Emit the configuration state
        message.setMcpServers(mcpServersFromConfig);
        // This first emit carries the config list with provisional statuses, before any new server
        // is started, so the UI can show CONNECTING entries at once.
        safeEmit(message);
        // Remote MCP state is pushed before the new servers start, using the configuration as read
        // again at this moment.
        freshMCP(project);
        // Start the new servers that are completely missing
        inConfigButNotInRegistry.forEach(mcpServerDAO -> {
            log.info("Starting new server: {}", mcpServerDAO.getId());
            // The returned DAO replaces the provisional one in both lists, so later emits of the
            // same message object show the started state.
            ExtensionMessage.McpServerDAO updatedDAO = startServer.startServer(project, mcpServerDAO.getId());
            // Update the entry in both lists with the new DAO
            int index = inConfigButNotInRegistry.indexOf(mcpServerDAO);
            if (index >= 0) {
                inConfigButNotInRegistry.set(index, updatedDAO);
            }
            int configIndex = mcpServersFromConfig.indexOf(mcpServerDAO);
            if (configIndex >= 0) {
                mcpServersFromConfig.set(configIndex, updatedDAO);
            }

        // Emit an update after starting each server to keep frontend in sync
        // This ensures the UI gets updated as the server status changes
        safeEmit(message);
        });


        List<McpServerConfiguration> mcpServerConfigurations = getMcpConfigurationRepository().getMcpConfiguration().getMcpServerConfigurations();
        List<ExtensionMessage.McpServerDAO> newServers = new ArrayList<>();
        // The registry-ordered list is only built and emitted when the registry size equals the
        // config size; otherwise newServers stays empty and refreshStatus does nothing.
        if (mcpServerRegistry.getServers(project).size() == mcpServerConfigurations.size()) {
            List<ExtensionMessage.McpServerDAO> servers = mcpServerRegistry.getServers(project);
            // The output follows configuration order, taking the registry entry for each id, so
            // the UI order matches the file.
            mcpServerConfigurations.forEach(item -> {
                for (int i = 0; i < servers.size(); i++) {
                    if (item.getId().equals(servers.get(i).getId())) {
                        newServers.add(servers.get(i));
                        break;
                    }
                }
            });
            message.setMcpServers(newServers);
            Sinks.EmitResult emitResult = safeEmit(message);
            log.info("emit result for {} : {}", project.getBasePath(), emitResult.isSuccess());
        }

        loaded = true;
        // This runs asynchronously; it only updates status, tools and errors for the servers in
        // newServers.
        refreshStatus(project, newServers);
        log.info("MCP servers configuration loaded successfully. Total servers: {}",
                mcpServersFromConfig.size());
        return message;
    }

    /**
     * Rebuilds one request per configured server and records it in projectReqs under the project
     * base path, replacing any earlier list for that path. Failures are logged and swallowed so a
     * load is never aborted by this step.
     */
    public void freshMCP(Project project) {
        try {
            List<McpServerConfiguration> mcpServerConfigurations = getMcpConfigurationRepository().getMcpConfiguration().getMcpServerConfigurations();
            List<PostMcpReq> reqs = new ArrayList<>();
            mcpServerConfigurations.forEach(item -> {
                reqs.add(McpUrlUtil.buildPostMcpReq(item));
            });
            log.info("refreshMCP project.getBasePath: {}, reqs size: {}", project.getBasePath(), reqs.size());
            projectReqs.put(project.getBasePath(), reqs);
            McpUrlUtil.refreshMCP(reqs, project);
        } catch (Exception e) {
            log.error("MyChangeApplier refreshMCP: ", e);
        }
    }


    public void refreshStatus(Project project, List<ExtensionMessage.McpServerDAO> mcpServers) {
        // 使用新的线程异步进行请求，避免阻塞主线程
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            // With 20 attempts and 5 s between them, polling stops after roughly 95 s of empty or
            // failing responses.
            int maxRetries = 20;
            int retryCount = 0;

            if (CollectionUtils.isEmpty(mcpServers)) {
                return;
            }

            while (retryCount < maxRetries) {
                try {
                    Response response = McpUrlUtil.getMcpResponse(project);
                    JSONObject mcps = JSON.parseObject(response.body().string());
                    // An empty JSON object means the backend has no servers yet, so it counts as a
                    // retry rather than a result.
                    if (mcps == null || mcps.keySet().isEmpty()) {
                        log.info("mcps is empty, retrying... (attempt {} of {})", retryCount + 1, maxRetries);
                        retryCount++;
                        if (retryCount < maxRetries) {
                            TimeUnit.SECONDS.sleep(5);
                        }
                        continue;
                    }

                    // 如果mcps不为空，处理mcps，并结束循环
                    Set<String> keys = mcps.keySet();
                    log.info("mcps keys:" + keys);
                    mcpServers.forEach(item -> {
                        // Servers missing from the response keep their current status, tools and
                        // error.
                        if (keys.contains(item.getId())) {
                            GetMcpItemResp mcpItemResp = mcps.getObject(item.getId(), GetMcpItemResp.class);
                            ExtensionMessage.McpServerDAO.ConnectionStatus status = McpUrlUtil.getStatus(mcpItemResp.getStatus());
                            item.setTools(McpUrlUtil.getMCPToolsByName(item.getId(), project));
                            item.setStatus(status);
                            item.setError(mcpItemResp.getError());
                        }
                    });
                    ExtensionMessage extensionMessage = new ExtensionMessage();
                    extensionMessage.setType(ExtensionMessage.MessageType.MCP_SERVERS);
                    extensionMessage.setProject(project.getBasePath());

                    extensionMessage.setMcpServers(mcpServers);
                    safeEmit(extensionMessage);
                    // Only the first non-empty response is applied; later status changes are not
                    // polled here.
                    break; // 成功结束循环

                } catch (Exception e) {
                    log.error("refreshMCP error : {}", e.getMessage(), e);
                    retryCount++;
                    if (retryCount < maxRetries) {
                        try {
                            TimeUnit.SECONDS.sleep(5);
                        } catch (InterruptedException ie) {
                            log.error("sleep interrupted", ie);
                            // An interrupt ends polling without the "failed after retries"
                            // warning, since retryCount stays below the limit.
                            break; // 如果sleep被中断，直接结束循环
                        }
                    }
                }
            }

            if (retryCount >= maxRetries) {
                log.warn("refreshMCP failed after {} retries", maxRetries);
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public StartServerUseCase getStartServer() {
        return startServer;
    }

    public StopServerUseCase getStopServer() {
        return stopServer;
    }

    public McpConfigurationRepository getMcpConfigurationRepository() {
        return mcpConfigurationRepository;
    }

    public McpServerRegistry getMcpServerRegistry() {
        return mcpServerRegistry;
    }
}
