/*
 * Checks a configured plugin repository for newer versions of a set of installed plugins, then
 * either installs them in a background task or asks the user through a notification.
 * checkForPluginUpdate drops plugins that are missing, already updated this session or already at
 * the target version. It then calls getLatestPlugin on a pooled thread, compares versions and
 * hands off to autoInstallPluginTask or notifyNewVersion. Notification actions lead back into the
 * same install task or store a per-version ignore flag that isIgnoreUpdateTips reads later.
 * Separately, the class disables one completion plugin once and keeps a feedback contact string in
 * memory.
 */
package com.huawei.codeelf.common.service;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.huawei.codeelf.common.settings.CommonSwitchEnum;
import com.huawei.codeelf.common.ssl.TrustAllManager;
import com.huawei.codeelf.common.util.CommonUtil;
import com.huawei.codeelf.common.util.LocalCacheUtils;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.codeelf.common.util.VersionUtil;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.InstalledPluginsState;
import com.intellij.ide.plugins.PluginNode;
import com.intellij.ide.plugins.RepositoryHelper;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.updateSettings.impl.PluginDownloader;
import com.intellij.openapi.util.BuildNumber;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.intellij.util.text.VersionComparatorUtil;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 插件管理服务
 */
public class PluginManagerService {

    private static final Logger log = LoggerFactory.getLogger(PluginManagerService.class);

    /**
     * 使用者联系方式
     */
    private String feedbackUserContact = "";

    /**
     * 插件管理服务
     */
    public static PluginManagerService getInstance() {
        // Looked up at application level, so all callers share one instance and its
        // feedbackUserContact.
        return ApplicationManager.getApplication().getService(PluginManagerService.class);
    }

    /**
     * 检查插件更新
     *
     * @param project 当前工程
     */
    public void checkForPluginUpdate(Project project) {
        // A blank marketplace URL turns off every check, because both the repository lookup and
        // the downloader depend on it.
        if (StringUtils.isBlank(TsBotServiceUtil.getMarketplaceUrl())) {
            return;
        }

        // Read once, so every plugin in this pass uses the same auto-update choice.
        boolean autoUpdate = VersionUtil.autoUpdatePlugin();
        // 检查所有插件
        for (String pluginId : VersionUtil.getPluginsToUpdate()) {
            IdeaPluginDescriptor pluginDescriptor = CommonUtil.getPlugin(PluginId.getId(pluginId));
            // A null descriptor is dropped by the overload; passing null as targetVersion means no
            // version floor, so the repository is always queried.
            checkForPluginUpdate(project, pluginDescriptor, autoUpdate, null);
        }
    }

    /**
     * 检查插件更新
     *
     * @param project 当前工程
     * @param plugin 已安装的插件
     * @param autoUpdate 是否自动更新
     * @param targetVersion 目标版本
     */
    public void checkForPluginUpdate(Project project, IdeaPluginDescriptor plugin, boolean autoUpdate,
        String targetVersion) {
        if (plugin == null) {
            return;
        }

        // A plugin already updated in this IDE session is skipped, so a second download is not
        // queued before restart.
        if (InstalledPluginsState.getInstance().wasUpdated(plugin.getPluginId())) {
            return;
        }

        // Skips the lookup when the installed version already meets the target. For example,
        // installed 2.1.0 against target 2.0.5 compares as 1 and returns, while target 2.2.0
        // compares as -1 and continues.
        if (StringUtils.isNotBlank(targetVersion)
            && VersionComparatorUtil.compare(plugin.getVersion(), targetVersion) >= 0) {
            return;
        }

        // The network lookup runs on a pooled thread, so the caller returns at once and the
        // decision below happens off the calling thread.
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            String pluginId = plugin.getPluginId().getIdString();
            Optional<PluginNode> latestPluginOptional = getLatestPlugin(pluginId);
            // An empty result covers three cases: no plugin with this id, no compatible build, or
            // a failed repository load.
            if (latestPluginOptional.isEmpty()) {
                log.warn("{} plugin not found", plugin.getName());
                return;
            }
            PluginNode latestPlugin = latestPluginOptional.get();

            log.info("Installed {} version: {}", plugin.getName(), plugin.getVersion());
            log.info("Latest {} version: {}", plugin.getName(), latestPlugin.getVersion());

            // Only a strictly newer repository version goes on. Installed 1.3.0 against latest
            // 1.3.0 compares as 0 and stops.
            if (VersionComparatorUtil.compare(plugin.getVersion(), latestPlugin.getVersion()) >= 0) {
                return;
            }

            if (autoUpdate) {
                autoInstallPluginTask(project, latestPlugin);
            } else {
                // The ignore flag is per version, so ignoring one release does not silence the
                // next one.
                boolean ignore = isIgnoreUpdateTips(latestPlugin);
                if (!ignore) {
                    // 存在新版本，通知用户是否更新
                    notifyNewVersion(project, latestPlugin);
                }
            }
        });
    }

    /**
     * 是否忽略更新提示
     *
     * @param pluginNode 插件节点
     * @return 是否忽略
     */
    private boolean isIgnoreUpdateTips(PluginNode pluginNode) {
        String ignoreNotificationKey = getKeyFromPluginNode(pluginNode);
        // Matches only the exact value that the ignore action writes; an absent key reads as null
        // and does not match.
        return CommonSwitchEnum.enable.value.equals(PropertiesComponent.getInstance().getValue(ignoreNotificationKey));
    }

    /**
     * 自动更新插件
     *
     * @param project    - project
     * @param pluginNode - pluginNode
     */
    public static void autoInstallPluginTask(Project project, PluginNode pluginNode) {
        // The task is cancellable (true) and its progress indicator goes to autoInstallPlugin,
        // which does the download.
        ProgressManager.getInstance().run(new Task.Backgroundable(project, I18nBundle.message("auto.update.plugin.task.title", pluginNode.getName()), true, null) {
            @Override
            public void run(@NotNull ProgressIndicator indicator) {
                autoInstallPlugin(project, pluginNode, indicator);
            }
        });
    }

    /**
     * 自动更新插件
     *
     * @param project  - project
     * @param pluginNode - pluginNode
     * @param indicator  - indicator
     */
    private static synchronized void autoInstallPlugin(
        Project project, @NotNull PluginNode pluginNode, ProgressIndicator indicator) {
        // Static and synchronized, so installs from auto-update and from the notification's agree
        // action run one at a time across all instances.
        try {
            BuildNumber buildNumber = BuildNumber.currentVersion();
            PluginDownloader downloader = PluginDownloader.createDownloader(pluginNode,
                TsBotServiceUtil.getMarketplaceUrl(), buildNumber);
            // Checked again because this task can start well after the check in
            // checkForPluginUpdate, for example when the user clicks the notification later.
            if (InstalledPluginsState.getInstance().wasUpdated(pluginNode.getPluginId())) {
                return;
            }

            // When prepareToInstall returns false, nothing is installed and no success
            // notification is shown.
            if (downloader.prepareToInstall(indicator)) {
                // 下载并安装新版本
                downloader.install();
                notifyUpdateSuccess(project, pluginNode);
            }
        } catch (IOException ex) {
            // Only IOException is caught here. The log names the node's plugin, while the user
            // warning names this plugin through PluginInfoUtils.
            log.error("{}: {}", I18nBundle.message("plugin.update.fail", pluginNode.getName()), ex.getMessage());
            NotificationUtil.warn(project, PluginInfoUtils.getPluginName(),
                I18nBundle.message("plugin.update.fail", PluginInfoUtils.getPluginName()), null);
        }
    }

    /**
     * 存在新版本，通知用户是否更新
     *
     * @param project    - project
     * @param pluginNode - pluginNode
     */
    private void notifyNewVersion(Project project, PluginNode pluginNode) {
        // Actions are added agree first, then ignore, and are passed to NotificationUtil.infos in
        // that order.
        List<NotificationAction> notificationActions = new ArrayList<>();
        notificationActions.add(agreeNotificationAction(project, pluginNode));
        notificationActions.add(ignoreNotificationAction(pluginNode));

        NotificationUtil.infos(project, PluginInfoUtils.getPluginName(),
            I18nBundle.message("plugin.new.version.tips", pluginNode.getVersion(), pluginNode.getName()),
            notificationActions);
    }

    /**
     * 同意动作
     *
     * @param project    - project
     * @param pluginNode - pluginNode
     * @return notificationAction
     */
    private NotificationAction agreeNotificationAction(Project project, PluginNode pluginNode) {
        return new NotificationAction(I18nBundle.message("notification.agree.action.text")) {
            @Override
            public void actionPerformed(@NotNull AnActionEvent anActionEvent, @NotNull Notification notification) {
                autoInstallPluginTask(project, pluginNode);
                // Expiring after starting the task removes the notification so the same install
                // cannot be started twice from it.
                notification.expire();
            }
        };
    }

    /**
     * 忽略动作
     *
     * @param pluginNode - pluginNode
     * @return notificationAction
     */
    private NotificationAction ignoreNotificationAction(PluginNode pluginNode) {
        return new NotificationAction(I18nBundle.message("notification.ignore.action.text")) {
            @Override
            public void actionPerformed(@NotNull AnActionEvent anActionEvent, @NotNull Notification notification) {
                notification.expire();
                // Writes CommonSwitchEnum.enable.value under the version-specific key, which
                // isIgnoreUpdateTips compares on later checks.
                LocalCacheUtils.setSettingProperty(getKeyFromPluginNode(pluginNode),
                    CommonSwitchEnum.enable.value);
            }
        };
    }

    /**
     * 获取key
     *
     * @param pluginNode - pluginNode
     * @return key
     */
    private String getKeyFromPluginNode(PluginNode pluginNode) {
        // Builds "ignore.upgrade.<id>.<version>". For example, id "a.b" at version "1.2.0" gives
        // "ignore.upgrade.a.b.1.2.0".
        StringBuilder ignoreNotificationKey = new StringBuilder("ignore.upgrade");
        ignoreNotificationKey.append(".").append(pluginNode.getPluginId().getIdString());
        ignoreNotificationKey.append(".").append(pluginNode.getVersion());
        return ignoreNotificationKey.toString();
    }

    /**
     * 通知更新成功
     *
     * @param project    - project
     * @param pluginNode - pluginNode
     */
    private static void notifyUpdateSuccess(Project project, PluginNode pluginNode) {
        NotificationUtil.info(project, PluginInfoUtils.getPluginName(),
            I18nBundle.message("plugin.update.success.tips", pluginNode.getName()),
            new NotificationAction(I18nBundle.message("restart.ide.action.text")) {
                @Override
                public void actionPerformed(@NotNull AnActionEvent anActionEvent,
                    @NotNull Notification notification) {
                    // Offered because the installed version takes effect only after the IDE
                    // restarts; the button calls CommonUtil.restartIde.
                    CommonUtil.restartIde();
                }
            });
    }

    /**
     * 获取最新插件
     *
     * @param pluginId 插件Id
     * @return 最新的兼容插件
     */
    public static Optional<PluginNode> getLatestPlugin(@NotNull String pluginId) {
        try {
            // HCS 环境下信任所有证书
            if(VersionUtil.isHcs()) {
                TrustManager[] trustAllCerts = new TrustManager[] { new TrustAllManager() };
                SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                sslContext.init(null, trustAllCerts, SecureRandom.getInstanceStrong());
                HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
                HttpsURLConnection.setDefaultHostnameVerifier((hostname, session) -> true);
            }
            // Loads the whole plugin list from the marketplace URL on every call; nothing is
            // cached between calls.
            List<PluginNode> pluginNodes = RepositoryHelper.loadPlugins(TsBotServiceUtil.getMarketplaceUrl(), null,
                null);
            if (pluginNodes.isEmpty()) {
                return Optional.empty();
            }
            // Returns the first match in repository order whose id equals pluginId and that
            // CommonUtil.isCompatible accepts; it does not search for the highest version.
            return pluginNodes.stream()
                .filter(pluginNode -> pluginNode.getPluginId().getIdString().equals(pluginId)
                    && CommonUtil.isCompatible(pluginNode)).findFirst();
        } catch (Exception ex) {
            // Any failure is logged at info level and becomes empty, so the caller logs it as
            // plugin not found.
            log.info("loadPlugins failed.", ex);
            return Optional.empty();
        }
    }

    /**
     * disable Full line completion plugin
     *
     * @param project - project
     */
    public void disableFullLineCompletionPlugin(Project project) {
        // Once a disable has been confirmed, this persisted flag stops all later attempts, even if
        // the user turns the plugin back on.
        if (CodeElfPersistentState.getInstance().isFullLineCompletionPluginDisabled) {
            return;
        }

        PluginId pluginId = PluginId.getId("org.jetbrains.completion.full.line");
        try {
            // When the plugin is not installed, the method returns without setting the flag, so it
            // is checked again on the next call.
            if (CommonUtil.getPlugin(pluginId) == null) {
                return;
            }

            // A plugin that is already disabled is left alone, with no flag set and no
            // notification.
            boolean isDisabled = CommonUtil.isPluginDisabled(pluginId);
            if (isDisabled) {
                return;
            }

            CommonUtil.disablePlugin("org.jetbrains.completion.full.line");
            // Rechecked after disabling; only a confirmed disable sets the flag and tells the
            // user.
            if (CommonUtil.isPluginDisabled(pluginId)) {
                CodeElfPersistentState.getInstance().isFullLineCompletionPluginDisabled = true;
                NotificationUtil.info(project, PluginInfoUtils.getPluginName(),
                    I18nBundle.message("full.line.plugin.disable.description"), null);
            }
        } catch (Exception e) {
            // The flag stays false after an exception, so a later call tries again.
            log.error("Disable full-line completion plugin failed" + e.getMessage());
        }
    }

    /**
     * 获取用户联系方式
     *
     * @return 用户联系方式
     */
    public String getFeedbackUserContact() {
        return feedbackUserContact;
    }

    /**
     * 配置用户联系方式
     *
     * @param feedbackUserContact 用户联系方式
     */
    public void setFeedbackUserContact(String feedbackUserContact) {
        this.feedbackUserContact = feedbackUserContact;
    }
}
