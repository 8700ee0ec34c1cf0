/*
 * Watches the virtual file system for changes to the MCP settings file and reloads the configured
 * servers when one occurs. On construction it injects its dependencies, computes the watched path
 * and pushes the current server list once on a pooled thread. prepareChange runs before the VFS
 * update, looks for an event on the watched path, stores it in a single reused applier and returns
 * that applier. The platform then calls afterVfsChange, which starts an asynchronous reload and
 * shows an error notification if the reload fails.
 */
package com.huawei.snap.chat.mcp.config;

import com.intellij.util.concurrency.AppExecutorUtil;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.snap.chat.mcp.Injector;
import com.huawei.snap.chat.mcp.entities.config.McpServerConfiguration;
import com.huawei.snap.chat.mcp.repository.McpConfigurationRepository;
import com.huawei.snap.chat.mcp.usecase.LoadServersFromConfigurationUseCase;
import com.huawei.snap.chat.util.McpUrlUtil;
import com.huawei.snap.chat.util.bean.PostMcpReq;
import com.intellij.ide.impl.TrustedProjects;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.AsyncFileListener;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Mono;

public class ConfigChangeListener implements AsyncFileListener {
    private static final Logger log = LoggerFactory.getLogger(ConfigChangeListener.class);

    /**
     * The configPath of the tracking file
     */
    private final String configPath;
    /**
     * The tracking project
     */
    private final Project project;
    /**
     * The use case of real loading
     */
    @Inject
    LoadServersFromConfigurationUseCase loadFromConfig;
    /**
     * MCP Repo to refresh servers
     */
    @Inject
    McpConfigurationRepository mcpConfigurationRepository;
    /**
     * The change applier to register to VFS changes
     */
    private MyChangeApplier changeApplier;

    public ConfigChangeListener(Project project) {
        // Injection runs first and project is assigned before freshMCP, because freshMCP reads
        // both the project and the injected repository.
        Injector.getInstance().getAppComponent().inject(this);
        this.project = project;
        // Backslashes become forward slashes so the string can match VFS paths, which use '/':
        // "C:\proj\x.json" becomes "C:/proj/x.json".
        this.configPath = Paths.get(AppMcpConfigurationModule.sourceUri()).toString().replace('\\', '/');
        this.changeApplier = new MyChangeApplier();
        freshMCP();
    }

    /**
     * Called before the VFS state is updated.
     * Returns the change applier when one of the events touches the MCP config file
     */
    @Nullable
    @Override
    public ChangeApplier prepareChange(@NotNull List<? extends @NotNull VFileEvent> list) {
        // Events without a file are dropped before getPath is called. findAny keeps one matching
        // event, so several changes to the file in one batch trigger one reload.
        Optional<? extends @NotNull VFileEvent> maybeEvent = list.stream()
                .filter(event -> event.getFile() != null).filter(event -> {
                    final String filePath = event.getFile().getPath();
                    return configPath.equals(filePath);
                }).findAny();
        if (maybeEvent.isPresent()) {
            changeApplier.setMaybeEvent(maybeEvent);
            return changeApplier;
        } else {
            // Returning null tells the platform that this batch needs no after-change work.
            return null;
        }
    }

    /**
     * Pushes the currently configured MCP servers on a pooled thread, for trusted projects only
     */
    private void freshMCP() {
        // Untrusted projects skip the initial push entirely and no task is submitted.
        if (!TrustedProjects.isTrusted(project)) {
            return;
        }
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            try {
                // Checked on the worker thread because the project can be closed between submit
                // and the task running.
                if (project.isDisposed()) {
                    return;
                }
                List<McpServerConfiguration> mcpServerConfigurations =
                        getMcpConfigurationRepository().getMcpConfiguration().getMcpServerConfigurations();
                List<PostMcpReq> reqs = new ArrayList<>();
                // One request is built per configured server, in list order. An empty
                // configuration still calls refreshMCP, with an empty list.
                mcpServerConfigurations.forEach(item -> reqs.add(McpUrlUtil.buildPostMcpReq(item)));
                log.info("freshMCP init");
                McpUrlUtil.refreshMCP(reqs, project);
            } catch (Exception e) {
                // Any failure is logged and swallowed, so it never reaches the constructor that
                // scheduled the task.
                log.error("MyChangeApplier refreshMCP: ", e);
            }

        });
    }

    public String getConfigPath() {
        return configPath;
    }

    public Project getProject() {
        return project;
    }

    public LoadServersFromConfigurationUseCase getLoadFromConfig() {
        return loadFromConfig;
    }

    public McpConfigurationRepository getMcpConfigurationRepository() {
        return mcpConfigurationRepository;
    }

    public MyChangeApplier getChangeApplier() {
        return changeApplier;
    }

    public void setLoadFromConfig(LoadServersFromConfigurationUseCase loadFromConfig) {
        this.loadFromConfig = loadFromConfig;
    }

    public void setMcpConfigurationRepository(McpConfigurationRepository mcpConfigurationRepository) {
        this.mcpConfigurationRepository = mcpConfigurationRepository;
    }

    public void setChangeApplier(MyChangeApplier changeApplier) {
        this.changeApplier = changeApplier;
    }

    /**
     * ChangeApplier for ConfigChangeListener.
     */
    class MyChangeApplier implements ChangeApplier {

        /**
         * Overwritten by each matching batch, because the listener reuses one applier instance.
         */
        private Optional<? extends VFileEvent> maybeEvent;

        public MyChangeApplier() {
        }

        @Override
        public void afterVfsChange() {
            log.info("afterVfsChange start");
            // When reached through prepareChange, this is always present, since the applier is
            // only returned after a matching event is stored.
            if (maybeEvent.isPresent()) {
                // onErrorResume turns a load failure into a notification and an empty completion,
                // so subscribe never receives an error. subscribe starts the load and returns
                // without waiting, so the end log can appear before loading finishes.
                loadFromConfig.loadAsync(project).onErrorResume(e -> {
                            NotificationUtil.error(project, PluginInfoUtils.getPluginName(),
                                    I18nBundle.message("mcp.exception.incorrect.config"), null);
                            return Mono.empty();
                        })
                        .subscribe();
            }
            log.info("afterVfsChange end");
        }

        public Optional<? extends VFileEvent> getMaybeEvent() {
            return maybeEvent;
        }

        public void setMaybeEvent(Optional<? extends VFileEvent> maybeEvent) {
            this.maybeEvent = maybeEvent;
        }
    }
}
