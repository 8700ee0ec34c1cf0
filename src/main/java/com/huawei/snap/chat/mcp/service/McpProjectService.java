/*
 * Ties MCP server handling to a single project's lifecycle, using an injected server registry, a
 * configuration loader and a configuration repository. Servers are loaded from configuration
 * either on the caller's thread or on a pooled thread. File-system changes are passed to a
 * ConfigChangeListener, and an empty configuration file is created when none exists. On disposal
 * it asks the kernel to drop the instance for the project directory, then removes every server the
 * registry lists for the project. Callers get the instance from getInstance(project); the injected
 * fields are filled in the constructor, before any other method can run.
 */
package com.huawei.snap.chat.mcp.service;

import org.jetbrains.annotations.NotNull;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.openapi.vfs.AsyncFileListener;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.util.OkHttpUtil;
import com.huawei.snap.chat.agent.codeagent.CodeAgentKernelService;
import com.huawei.snap.chat.mcp.Injector;
import com.huawei.snap.chat.mcp.config.AppMcpConfigurationModule;
import com.huawei.snap.chat.mcp.config.ConfigChangeListener;
import com.huawei.snap.chat.mcp.entities.ExtensionMessage;
import com.huawei.snap.chat.mcp.repository.McpConfigurationRepository;
import com.huawei.snap.chat.mcp.repository.McpServerRegistry;
import com.huawei.snap.chat.mcp.usecase.LoadServersFromConfigurationUseCase;
import com.huawei.snap.chat.util.FileUtils;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFileManager;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import lombok.SneakyThrows;
import okhttp3.RequestBody;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MCP 服务，用于管理 MCP 服务器。
 */
public class McpProjectService implements Disposable {
    private static final Logger log = LoggerFactory.getLogger(McpProjectService.class);
    private final Project project;
    /**
     * Filled by the shared injector, not by constructor arguments; it is package-private so the
     * injector can assign it directly.
     */
    @Inject
    McpServerRegistry mcpServerRegistry;
    @Inject
    LoadServersFromConfigurationUseCase loadFromConfig;

    @Inject
    McpConfigurationRepository mcpConfigurationRepository;

    /**
     * 是否启用配置文件变更监听
     */
    private boolean enableListener = true;

    /**
     * 构造函数，注入所需的依赖。
     *
     * @param project 项目对象
     */
    public McpProjectService(Project project) {
        // The injector sets the three @Inject fields; the project is stored afterwards and is used
        // by later calls, not by injection.
        Injector.getInstance().getAppComponent().inject(this);
        this.project = project;
    }

    /**
     * Has config boolean.
     *
     * @return the boolean
     */
    public boolean hasConfig() {
        return mcpConfigurationRepository.hasConfig();
    }

    /**
     * 从配置中加载服务器。
     */
    @SneakyThrows
    public void loadServers(Project project) {
        // @SneakyThrows lets checked exceptions from the loader escape without a throws clause;
        // loadServersAsync relies on catching them. The project argument is the one loaded, not
        // the stored field.
        loadFromConfig.load(project);
    }

    /**
     * 启动配置文件变更监听器。
     */
    public void startListeners() {
        // Every call adds another subscription. Connecting with the project as parent ends the
        // subscription when the project is disposed.
        ConfigChangeListener configChangeListener = new ConfigChangeListener(project);
        project.getMessageBus().connect(project).subscribe(VirtualFileManager.VFS_CHANGES, new BulkFileListener() {
            @Override
            public void after(@NotNull List<? extends VFileEvent> events) {
                // A null applier means the listener found nothing to act on; otherwise the change
                // is applied at once inside the after-VFS callback.
                AsyncFileListener.ChangeApplier applier = configChangeListener.prepareChange(events);
                if (applier != null) {
                    applier.afterVfsChange();
                }
            }
        });
    }

    /**
     * 创建mcp配置文件，如果目前没有的话。
     */
    @Nullable
    public File checkAndCreateConfigFile() {
        // new File(URI) requires a file URI and throws IllegalArgumentException otherwise.
        URI uri = AppMcpConfigurationModule.sourceUri();
        File configFile = new File(uri);
        if (!configFile.exists()) {
            try {
                // Returns null only when the directory or file cannot be created. An IOException
                // is logged, and the possibly empty file is still returned.
                if (!configFile.getParentFile().exists() && !configFile.getParentFile().mkdirs()) {
                    return null;
                }
                if (!configFile.exists() && !configFile.createNewFile()) {
                    return null;
                }
                // The seed content is a JSON object with an empty "mcpServers" map, so the loader
                // finds the expected key.
                FileUtils.writeToFile("{\n" +
                    "  \"mcpServers\": {\n" +
                    "  }\n" +
                    "}", Path.of(uri), StandardCharsets.UTF_8);

            } catch (IOException e) {
                log.error("Exception when creating config file: " + e.getMessage());
            }
        }
        return configFile;
    }


    /**
     * Gets instance.
     *
     * @param project the project
     * @return the instance
     */
    public static McpProjectService getInstance(Project project) {
        return project.getService(McpProjectService.class);
    }

    /**
     * 当服务被销毁时，这将终止字 MCP 服务有项目生命周期绑定，开启的 桥接 MCP服务
     * 也应该随着该项目一样关闭，这个方法是将已经注册的 MCP 服务全部移除。
     */
    @Override
    public void dispose() {
        // Disposal and explicit project-close share one path, so the kernel call and server
        // removal happen in both cases.
        killMcpServerWhenProjectClose();
    }

    /**
     * 关闭mcp server。
     */
    public void killMcpServerWhenProjectClose() {
        // 通知内核释放当前项目目录对应的实例
        try {
            // The kernel picks which instance to dispose from this header, which carries the
            // encoded project path.
            Map<String, String> headersParam = new HashMap<>();
            String path = OkHttpUtil.getEncodeProjectPath(project);
            headersParam.put("x-opencode-directory", path);
            log.info("instance dispose x-opencode-directory:{}", path);

            // The POST body is an empty JSON object; the callback only logs the response.
            RequestBody empty = OkHttpUtil.getRequestBody(JSONObject.parseObject("{}"));
            OkHttpUtil.postByFuncWithReturn(CodeAgentKernelService.getKernelServerAddress() + "/instance/dispose",
                    headersParam, empty, (responseBody, code, message) -> {
                        log.info("instance dispose response: code = {}, message = {},responseBody = {}", code, message,
                                responseBody.string());
                    });
        } catch (Exception ex) {
            // Every failure of the kernel call is caught here, so the local server removal below
            // still runs.
            log.error("instance dispose error : {}", ex.getMessage(), ex);
        }

        // Servers are removed one by one by id from the list the registry returns for this
        // project.
        List<ExtensionMessage.McpServerDAO> mcpServerDAOList = mcpServerRegistry.getServers(this.project);
        mcpServerDAOList.forEach(mcpServerDAO -> {
            log.info("mcpServer remover:{}", mcpServerDAO.getName());
            mcpServerRegistry.removeServer(project, mcpServerDAO.getId());
        });
    }


    /**
     * 存在配置时，在后台线程中从配置中加载服务器。
     *
     */
    public void loadServersAsync() {
        // Without a configuration nothing is submitted. Otherwise the method returns at once, and
        // a load failure is only logged, never rethrown to the caller.
        if (!this.hasConfig()) {
            return;
        }
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            try {
                this.loadServers(project);
                log.info("[loadServersAsync] load mcp servers succeed.");
            } catch (Exception e) {
                log.error("[loadServersAsync] failed to load mcp servers: ", e);
            }
        });
    }

    public Project getProject() {
        return project;
    }

    public McpServerRegistry getMcpServerRegistry() {
        return mcpServerRegistry;
    }

    public LoadServersFromConfigurationUseCase getLoadFromConfig() {
        return loadFromConfig;
    }

    public McpConfigurationRepository getMcpConfigurationRepository() {
        return mcpConfigurationRepository;
    }

    public boolean isEnableListener() {
        return enableListener;
    }

    public void setEnableListener(boolean enableListener) {
        this.enableListener = enableListener;
    }
}
