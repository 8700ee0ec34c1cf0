/*
 * Menu action that opens the plugin's log folder in the system file browser. The action is shown
 * and enabled only when VersionUtil.isLogEnabled() is true. The folder is user.home/mylogs/<IDE
 * name and version>, and it is created if missing before the Desktop API opens it.
 */
package com.huawei.snap.chat.action;

import com.huawei.codeelf.common.action.MyAnAction;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.VersionUtil;
import com.intellij.openapi.actionSystem.AnActionEvent;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 打开日志文件夹
 */
public class ShowLogAction extends MyAnAction {
    /**
     * logger
     */
    private static final Logger log = LoggerFactory.getLogger(ShowLogAction.class);

    /**
     * 作用于菜单项上的动作
     */
    ShowLogAction() {
        super(I18nBundle.message("show.log.with.name", PluginInfoUtils.getPluginName()));
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        e.getPresentation().setEnabledAndVisible(VersionUtil.isLogEnabled());
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent anActionEvent) {
        String homePath = System.getProperty("user.home");
        String ideNameVersion = PluginInfoUtils.getIdeNameVersion();
        ideNameVersion = ideNameVersion.replaceAll("[^a-zA-Z0-9.\u4e00-\u9fa5]", "");
        File dir = new File(Paths.get(homePath, "mylogs", ideNameVersion).toUri());
        if (!dir.exists() || !dir.isDirectory()) {
            // mkdir creates only the last level and reports failure silently. If "mylogs" is
            // missing or a plain file has the same name, the check below fails and the error
            // branch logs the path.
            dir.mkdir();
        }
        if (dir.exists() && dir.isDirectory()) {
            try {
                // The Desktop API is unavailable on some platforms, such as headless ones, so this
                // case is logged instead of throwing.
                if (Desktop.isDesktopSupported()) {
                    Desktop desktop = Desktop.getDesktop();
                    desktop.open(dir);
                } else {
                    log.error("Desktop API is not supported on this platform.");
                }
            } catch (IOException e) {
                log.error("Failed to open log folder");
            }
        } else {
            log.error("{} is not a directory or it is not existed", dir.getPath());
        }
    }
}
