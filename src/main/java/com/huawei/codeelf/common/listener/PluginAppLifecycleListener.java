/*
 * Reacts to IDE application lifecycle events. When the main frame is created, it registers an
 * uninstall handler and resets the spec agents' first-use flag if the plugin version has changed
 * since the last run. When this plugin is uninstalled, the handler shuts down the HTTP client,
 * deletes three cached agent markdown files, clears the full-line-disabled flag and, if the
 * full-line completion plugin is disabled, offers to enable it. When the IDE closes, it clears the
 * first-use flag and stops telemetry reporting, both login services and the HTTP client.
 */
package com.huawei.codeelf.common.listener;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.otlp.OtlpUtil;
import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.huawei.codeelf.common.state.StoryToCodePersistentState;
import com.huawei.codeelf.common.util.CommonUtil;
import com.huawei.codeelf.common.util.IconUtils;
import com.huawei.codeelf.common.util.OkHttpUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.VersionUtil;
import com.intellij.ide.AppLifecycleListener;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginStateListener;
import com.intellij.ide.plugins.PluginStateManager;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.ui.Messages;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginAppLifecycleListener implements AppLifecycleListener {
    private static final Logger log = LoggerFactory.getLogger(PluginAppLifecycleListener.class);

    @Override
    public void appFrameCreated(@NotNull List<String> commandLineArgs) {
        // Runs the interface's default handling before the plugin's own setup.
        AppLifecycleListener.super.appFrameCreated(commandLineArgs);
        listenPluginState();
        updateReqAgentState();
    }

    /**
     * 监听插件状态
     */
    private void listenPluginState() {
        // The same id string is used again when the plugin is re-enabled below, so both must
        // match.
        final PluginId pluginId = PluginId.getId("org.jetbrains.completion.full.line");
        // If the completion plugin is not installed, no listener is registered and none of the
        // uninstall cleanup below runs.
        if (CommonUtil.getPlugin(pluginId) == null) {
            return;
        }
        PluginStateManager.addStateListener(new PluginStateListener() {
            @Override
            public void install(@NotNull IdeaPluginDescriptor descriptor) {
            }

            @Override
            public void uninstall(@NotNull IdeaPluginDescriptor descriptor) {
                // Runs only when this plugin itself is uninstalled.
                if (!PluginInfoUtils.getPluginId().getIdString().equals(descriptor.getPluginId().getIdString())) {
                    return;
                }
                OkHttpUtil.shutdown();

                deleteSpecAgentMd();
                // 重置 isFullLineCompletionPluginDisabled 标志
                CodeElfPersistentState.getInstance().isFullLineCompletionPluginDisabled = false;

                // 判断当前插件是否为codeelf，且补全插件已禁用
                if (PluginInfoUtils.getPluginId().getIdString().equals(descriptor.getPluginId().getIdString())
                        && CommonUtil.isPluginDisabled(pluginId)) {
                    // The dialog appears only while the completion plugin is disabled, and its
                    // text includes this plugin's name.
                    int choice = Messages.showYesNoDialog(
                            I18nBundle.message("full.line.plugin.enable.description", PluginInfoUtils.getPluginName()),
                            PluginInfoUtils.getPluginName(),
                            I18nBundle.message("full.line.plugin.enable.dialog.yes"),
                            I18nBundle.message("full.line.plugin.enable.dialog.no"),
                            IconUtils.LOGO);
                    // 用户未选择“是”时不启用补全插件
                    if (choice != Messages.YES) {
                        return;
                    }
                    // Runs only after the user picks the "yes" button.
                    CommonUtil.enablePlugin("org.jetbrains.completion.full.line");
                }
            }
        });
    }

    /**
     * 插件升级，重置 req 使用状态
     */
    private void updateReqAgentState() {
        // The state object is changed in place; no copy is written back.
        StoryToCodePersistentState state = StoryToCodePersistentState.getInstance().getState();
        log.info("updateReqAgentState - lastUseVersion: {}", state.lastUseVersion);
        String pluginVersion = PluginInfoUtils.getPluginVersion();
        // StringUtils.equals is null-safe. A stored null compared with a real version counts as
        // changed and triggers the reset.
        if (StringUtils.equals(state.lastUseVersion, pluginVersion)) {
            return;
        }
        // 插件升级，应重置 req、design、task agent 的使用提示状态
        state.isFirstUse = true;
        state.lastUseVersion = pluginVersion;
        log.info("=== Reset req agent use state ===");
    }

    /**
     * 删除需求、设计、任务对应的 md 文件
     */
    private void deleteSpecAgentMd() {
        // Builds <user home>/<root name>/cache/<IDE name and version>/system/agents. The name part
        // keeps only ASCII letters, digits, dots and CJK ideographs, so "Foo IDE 1.2" becomes
        // "FooIDE1.2".
        Path systemTaskPath = Path.of(System.getProperty("user.home")).resolve(
                        VersionUtil.getUserLevelRootName()).resolve("cache").resolve(
                        PluginInfoUtils.getIdeNameVersion().replaceAll("[^a-zA-Z0-9.\u4e00-\u9fa5]", ""))
                .resolve("system").resolve("agents");
        log.info("Delete subagent md ...");

        deleteSubAgentMd(systemTaskPath, "spec-requirement-agent.md");

        deleteSubAgentMd(systemTaskPath, "spec-design-agent.md");

        deleteSubAgentMd(systemTaskPath, "spec-task-agent.md");
    }

    /**
     * A missing file is only logged. Any exception is logged and swallowed, so one failure does
     * not stop the other deletions.
     */
    private void deleteSubAgentMd(Path systemTaskPath, String subAgentFileName) {
        try {
            Path deprecatedFile = systemTaskPath.resolve(subAgentFileName);
            if (Files.exists(deprecatedFile)) {
                Files.delete(deprecatedFile);
                log.info("{} deleted", deprecatedFile);
            } else {
                log.info("{} file not found.", systemTaskPath);
            }
        } catch (Exception e) {
            log.error("failed to delete {}", subAgentFileName);
        }
    }

    /**
     * IDE 关闭时，自动调用
     */
    @Override
    public void appClosing() {
        // Because updateReqAgentState sets this flag only when the version changes, the first-use
        // state lasts for just one session.
        StoryToCodePersistentState.getInstance().getState().isFirstUse = false;
        // 停止 metric 数据上报
        OtlpUtil.close();
        // Two different LoginService classes are stopped: this plugin's own and the toolkit's.
        LoginService.getInstance().stopServer();
        com.huawei.toolkit.service.LoginService.getInstance().dispose();
        OkHttpUtil.shutdown();
    }
}
