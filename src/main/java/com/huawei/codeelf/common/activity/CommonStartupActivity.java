/*
 * Runs when a project opens and does the plugin's startup work: plugin management, a one-time
 * CLion notice, and settings migrations. Each migration is guarded by its own first-installation
 * flag in CodeElfPersistentState. It writes default values through LocalCacheUtils and then clears
 * that flag, so later startups skip it. The region check and the loading of the customized
 * language config are submitted to the application executor instead of running inline.
 */
package com.huawei.codeelf.common.activity;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.service.PluginManagerService;
import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.huawei.codeelf.common.settings.CommonSwitchEnum;
import com.huawei.codeelf.common.settings.LogLevel;
import com.huawei.codeelf.common.settings.SettingsKey;
import com.huawei.codeelf.common.statusbar.CheckRegionStatus;
import com.huawei.codeelf.common.util.LanguageMapUtil;
import com.huawei.codeelf.common.util.LocalCacheUtils;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.VersionUtil;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.util.concurrency.AppExecutorUtil;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DumbAware lets this activity run while indexes are still being built.
 */
public class CommonStartupActivity implements StartupActivity.DumbAware {
    private static final Logger log = LoggerFactory.getLogger(CommonStartupActivity.class);

    public void runActivity(@NotNull Project project) {
        managePlugins(project);
        notifyCLionLimit(project);
        refreshSettings();

        // Under JetBrains Client an error notification says the plugin is not supported there, but
        // the rest of the startup work still goes ahead.
        if (PluginInfoUtils.isJetbrainsClient()) {
            NotificationUtil.error(project, PluginInfoUtils.getPluginName(),
                I18nBundle.message("jbc.rd.not.support", PluginInfoUtils.getPluginName()), null);
        }

        // Runs off the calling thread so the region check, done only on internal builds, and the
        // language config read do not hold up startup.
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            if (VersionUtil.isInternal()) {
                CheckRegionStatus.checkRegion(project);
            }
            LanguageMapUtil.readCustomizedLanguageConfig();
        });
    }

    private void managePlugins(Project project) {
        PluginManagerService service = PluginManagerService.getInstance();

        // The full-line completion plugin is disabled on every project open; the update check runs
        // only when automatic checking is enabled.
        service.disableFullLineCompletionPlugin(project);

        if (VersionUtil.autoCheckPluginUpdate()) {
            service.checkForPluginUpdate(project);
        }
    }

    // 首次安装时，在 CLion 252 版本上提示功能限制
    private void notifyCLionLimit(@NotNull Project project) {
        if (!CodeElfPersistentState.getInstance().isFirstInstallationV7) {
            return;
        }
        // The V7 flag is cleared only after the warning is shown, so on other IDEs or versions it
        // stays set and the check repeats at each startup.
        if (PluginInfoUtils.isCLionVersion() && PluginInfoUtils.getMajorIntelliJIDEAVersion() == 252) {
            NotificationUtil.warnNotHide(project, PluginInfoUtils.getPluginName(),
                I18nBundle.message("clion.nova.limit.warn"), new NotificationAction(I18nBundle.message("advanced.settings")) {
                    @Override
                    public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
                        ShowSettingsUtil.getInstance().showSettingsDialog(project, I18nBundle.message("advanced.settings"));
                    }
                });
            CodeElfPersistentState.getInstance().isFirstInstallationV7 = false;
        }
    }

    private void refreshSettings() {
        // Converts a legacy "on" or "off" newline value from PropertiesComponent into the enable
        // or disable value in LocalCacheUtils; any other value is left alone.
        if ("on".equals(PropertiesComponent.getInstance().getValue(SettingsKey.NEWLINE))) {
            LocalCacheUtils.setSettingProperty(SettingsKey.NEWLINE, CommonSwitchEnum.enable.value);
        }
        if ("off".equals(PropertiesComponent.getInstance().getValue(SettingsKey.NEWLINE))) {
            LocalCacheUtils.setSettingProperty(SettingsKey.NEWLINE, CommonSwitchEnum.disable.value);
        }

        // Maps old lowercase level names to LogLevel values; for example a stored "info" becomes
        // LogLevel.INFO.getLevel(), and a value not in the map stays unchanged.
        Map<String, String> logLevelMap = new HashMap<String, String>() {
            {
                put("debug", LogLevel.DEBUG.getLevel());
                put("info", LogLevel.INFO.getLevel());
                put("error", LogLevel.ERROR.getLevel());
                put("off", LogLevel.OFF.getLevel());
            }
        };
        String prevLogLevel = CodeElfPersistentState.getInstance().logLevel;
        if (logLevelMap.containsKey(prevLogLevel)) {
            CodeElfPersistentState.getInstance().logLevel = logLevelMap.get(prevLogLevel);
        }
        // Order matters: V3 sets residencetime to 300 on non-internal builds, and V8 runs later on
        // HC builds and overwrites it with 75.
        refreshSettingsV3();
        refreshSettingsV4();
        refreshSettingsV5();
        refreshSettingsV6();
        if (VersionUtil.isHc()) {
            refreshSettingsV8();
        }
    }

    /**
     * First-install defaults: the newline and model-level switches, residence time, open-source
     * retrieval and the UT enhancement setting.
     */
    private void refreshSettingsV3() {
        if (!CodeElfPersistentState.getInstance().isFirstInstallationV3) {
            return;
        }
        LocalCacheUtils.setSettingProperty(SettingsKey.NEWLINE, CommonSwitchEnum.enable.value);
        LocalCacheUtils.setSettingProperty(SettingsKey.MODELLEVELATUO, CommonSwitchEnum.enable.value);
        // Internal builds get a residence time of 75, all others 300.
        if (VersionUtil.isInternal()) {
            LocalCacheUtils.setSettingProperty("com.huawei.code.spirit.ui.settings.SettingsPanel.residencetime", "75");
        } else {
            LocalCacheUtils.setSettingProperty("com.huawei.code.spirit.ui.settings.SettingsPanel.residencetime", "300");
        }
        LocalCacheUtils.setSettingProperty("com.huawei.code.spirit.ui.settings.SettingsPanel.OpenSourceRetrieval", CommonSwitchEnum.enable.value);
        LocalCacheUtils.setSettingProperty(SettingsKey.UT_SA_ENHANCE, "enabled");

        CodeElfPersistentState.getInstance().isFirstInstallationV3 = false;
    }

    /**
     * Auto-reformat before and after is turned off only on internal builds, but the flag is
     * cleared on every build, so other builds never get this change.
     */
    private void refreshSettingsV4() {
        if (!CodeElfPersistentState.getInstance().isFirstInstallationV4) {
            return;
        }
        if (VersionUtil.isInternal()) {
            LocalCacheUtils.setSettingProperty("com.huawei.code.spirit.ui.settings.SettingsPanel.enableautoreformatbefore", "false");
            LocalCacheUtils.setSettingProperty("com.huawei.code.spirit.ui.settings.SettingsPanel.enableautoreformatafter", "false");
        }

        CodeElfPersistentState.getInstance().isFirstInstallationV4 = false;
    }

    /**
     * Turns off the code-generation toolbar, the shortcut-key tips and no-disturb mode once.
     */
    private void refreshSettingsV5() {
        if (!CodeElfPersistentState.getInstance().isFirstInstallationV5) {
            return;
        }

        LocalCacheUtils.setSettingProperty("com.huawei.code.spirit.ui.settings.SettingsPanel.codeGenToolbarSwitch",
            String.valueOf(CommonSwitchEnum.disable.value));
        LocalCacheUtils.setSettingProperty("com.huawei.code.spirit.ui.settings.SettingsPanel.codeGenShortKeyTipsSwitch",
            String.valueOf(CommonSwitchEnum.disable.value));
        LocalCacheUtils.setSettingProperty("com.huawei.code.spirit.ui.settings.SettingsPanel.noDisturbMode",
            String.valueOf(CommonSwitchEnum.disable.value));

        CodeElfPersistentState.getInstance().isFirstInstallationV5 = false;
    }

    private void refreshSettingsV6() {
        // Guarded by the V8 flag despite the method name; it turns off the add-to-chat overlay
        // once.
        if (!CodeElfPersistentState.getInstance().isFirstInstallationV8) {
            return;
        }

        LocalCacheUtils.setSettingProperty("com.huawei.code.spirit.ui.settings.SettingsPanel.addToChatOverlaySwitch",
            String.valueOf(CommonSwitchEnum.disable.value));

        CodeElfPersistentState.getInstance().isFirstInstallationV8 = false;
    }

    private void refreshSettingsV8() {
        // Guarded by the V9 flag and called only for HC builds, so the flag stays set on other
        // builds.
        if (!CodeElfPersistentState.getInstance().isFirstInstallationV9) {
            return;
        }

        // Non-internal HC builds get a residence time of 75 and a minimum debounce time of 75;
        // internal builds keep their earlier values.
        if (!VersionUtil.isInternal()) {
            LocalCacheUtils.setSettingProperty("com.huawei.code.spirit.ui.settings.SettingsPanel.residencetime", "75");
            LocalCacheUtils.setSettingProperty("com.huawei.code.spirit.ui.settings.SettingsPanel.debouncetimemin", "75");
        }

        CodeElfPersistentState.getInstance().isFirstInstallationV9 = false;
    }
}
