/*
 * Keeps live MCP connections in memory as a two-level concurrent map from project to server id to
 * a client and server record. A project's inner registry is made on its first add and dropped once
 * its last server is removed, so lookups for unknown projects give null or an empty list. Removing
 * a server also force-kills the OS process tree of its recorded pid. clear first closes each
 * registered client gracefully and then removes it.
 */
package com.huawei.snap.chat.mcp.repository;

import com.huawei.snap.chat.mcp.entities.ExtensionMessage;
import com.intellij.openapi.project.Project;

import io.modelcontextprotocol.client.McpAsyncClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.inject.Inject;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class McpServerRegistryImpl implements McpServerRegistry {
    private static final Logger log = LoggerFactory.getLogger(McpServerRegistryImpl.class);

    private final Map<Project, ProjectMcpRegistry> projectRegistryMap = new ConcurrentHashMap<>();

    @Data
    @AllArgsConstructor
    public static class McpConnection {
        /**
         * Either field may be null; a null client makes getClient return null, which isRunning
         * reports as not running.
         */
        McpAsyncClient client;
        ExtensionMessage.McpServerDAO server;
    }

    @Data
    public static class ProjectMcpRegistry {
        private final Map<String, McpConnection> processMap = new ConcurrentHashMap<>();
    }

    @Inject
    public McpServerRegistryImpl() {
    }

    private ProjectMcpRegistry getOrCreateRegistry(Project project) {
        // computeIfAbsent creates the registry atomically, so concurrent adds for one project
        // share a single instance.
        return projectRegistryMap.computeIfAbsent(project, k -> new ProjectMcpRegistry());
    }

    @Override
    public void addServer(Project project, ExtensionMessage.McpServerDAO server, McpAsyncClient client) {
        // A repeated id replaces the old connection without closing its client or killing its
        // process.
        getOrCreateRegistry(project).getProcessMap().put(server.getId(), new McpConnection(client, server));
    }

    @Override
    public ExtensionMessage.McpServerDAO getServerById(Project project, String id) {
        ProjectMcpRegistry registry = projectRegistryMap.get(project);
        if (registry == null) return null;
        McpConnection mcpConnection = registry.getProcessMap().get(id);
        return mcpConnection != null ? mcpConnection.getServer() : null;
    }

    @Override
    public List<ExtensionMessage.McpServerDAO> getServers(Project project) {
        ProjectMcpRegistry projectMcpRegistry = projectRegistryMap.get(project);
        if (projectMcpRegistry == null) {
            return new ArrayList<>();
        }
        // Order follows the concurrent map's iteration, not registration order.
        return projectMcpRegistry.getProcessMap().values().stream()
                .map(McpConnection::getServer)
                .collect(Collectors.toList());
    }

    @Override
    public List<ExtensionMessage.McpServerDAO> getConnectedServers(Project project) {
        return getServers(project).stream()
                .filter(serverDAO -> ExtensionMessage.McpServerDAO.ConnectionStatus.CONNECTED.equals(serverDAO.getStatus()))
                .collect(Collectors.toList());
    }

    @Override
    public void clear() {
        // Iterating the concurrent outer map while removeServer deletes its entries is allowed and
        // throws no ConcurrentModificationException.
        projectRegistryMap.forEach((project, registry) -> {
            // 先复制id列表，因为removeServer会修改processMap
            ArrayList<String> ids = new ArrayList<>(registry.getProcessMap().keySet());
            ids.forEach(id -> {
                if (isRunning(project, id)) {
                    McpAsyncClient serverProcess = getClient(project, id);
                    if (serverProcess != null) {
                        // block() waits for the graceful close to finish before removeServer kills
                        // the process tree.
                        serverProcess.closeGracefully().block();
                    }
                }
                // Runs even when no client is registered, so records without a client are still
                // dropped.
                removeServer(project, id);
            });
        });
    }

    @Override
    public void removeServer(Project project, String id) {
        ProjectMcpRegistry registry = projectRegistryMap.get(project);
        if (registry == null) return;
        final McpConnection mcpConnection = registry.getProcessMap().remove(id);

        if (mcpConnection != null) {
            ExtensionMessage.McpServerDAO serverDAO = mcpConnection.getServer();
            // Killing is skipped when the pid is null or -1; only the record is dropped.
            if (serverDAO != null
                    && serverDAO.getPid() != null
                    && serverDAO.getPid() != -1) {
                log.info("delete pid:{}", serverDAO.getPid());
                killProcessTree(serverDAO.getPid());
            }
        }

        // Dropping the emptied registry keeps projectRegistryMap from holding projects with no
        // servers.
        if (registry.getProcessMap().isEmpty()) {
            projectRegistryMap.remove(project);
        }
    }

    public static void killProcessTree(long pid) {
        try {
            String os = System.getProperty("os.name").toLowerCase();
            // Any os.name containing "win" takes the taskkill branch; ProcessHandle.of is empty
            // for a pid that is no longer running, which makes the other branch a no-op.
            if (os.contains("win")) {
                // 强制杀进程树（Windows）
                Runtime.getRuntime().exec("taskkill /F /T /PID " + pid);
            } else {
                // 强制杀进程树（Unix）
                ProcessHandle.of(pid).ifPresent(handle -> {
                    // 先杀所有子孙进程
                    handle.descendants().forEach(ProcessHandle::destroyForcibly);
                    // 再杀自己
                    handle.destroyForcibly();
                });
            }
        } catch (Exception e) {
            // Failures, such as taskkill not starting, are only logged, so removal continues.
            log.error("killProcessTree failed, pid={}", pid, e);
        }
    }

    @Override
    public McpAsyncClient getClient(Project project, String id) {
        ProjectMcpRegistry registry = projectRegistryMap.get(project);
        if (registry == null) return null;
        McpConnection mcpConnection = registry.getProcessMap().get(id);
        return mcpConnection != null ? mcpConnection.getClient() : null;
    }

    @Override
    public boolean isRunning(Project project, String id) {
        // True only means a client is registered, not that its process is alive.
        return getClient(project, id) != null;
    }
}
