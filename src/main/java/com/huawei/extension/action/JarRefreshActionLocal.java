/*
 * Menu action that asks the application-level jar update service to refresh the local jar through
 * its file-operation path when the user triggers it.
 */
package com.huawei.extension.action;

import com.huawei.extension.i18.I18nBundle;
import com.huawei.extension.service.JarUpdateServiceLocal;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.UpdateInBackground;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * Local refresh jar action.
 *
 */
public class JarRefreshActionLocal extends AnAction implements UpdateInBackground {
    JarRefreshActionLocal() {
        // Only the text is set; description and icon are passed as null.
        super(I18nBundle.message("promptmaster.local.refresh.jar.action.name"), (String) null, (Icon) null);
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent event) {
        JarUpdateServiceLocal.getInstance().updateJarWithFileOperation();
    }
}
