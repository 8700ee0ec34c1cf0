/*
 * Action group whose update always disables and hides it, so the group and its child actions never
 * appear in the right-click menu.
 */
package com.huawei.extension.action.group;

import com.huawei.extension.utils.MasterPropertiesUtil;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.UpdateInBackground;

import org.jetbrains.annotations.NotNull;

/**
 * Right-click menu action group to control the right-click icon to be built.
 *
 */
public class RightClickActionGroupLocal extends DefaultActionGroup implements UpdateInBackground {
    @Override
    public void update(@NotNull AnActionEvent e) {
        MasterPropertiesUtil.getValue("action.group.right.click.switch");
        // Because the class implements UpdateInBackground, this may be called off the UI thread.
        e.getPresentation().setEnabledAndVisible(false);
    }
}
