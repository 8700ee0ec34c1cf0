/*
 * When the global editor color scheme changes, it sends a theme-changed message to the chat view
 * of each open project and refreshes that project's status bar widget.
 */
package com.huawei.snap.chat.listener;

import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.statusbar.StatusWidget;
import com.huawei.snap.chat.util.LoginStatusChangedHandler;
import com.intellij.openapi.editor.colors.EditorColorsListener;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;

/**
 * 主题切换监听器.
 *
 */
public class ThemeChangedListener implements EditorColorsListener {
    /**
     * Constructor
     */
    public ThemeChangedListener() {

    }

    @Override
    public void globalSchemeChange(EditorColorsScheme scheme) {
        // Only projects that are open at the moment of the change are updated.
        Project[] projects = ProjectManager.getInstance().getOpenProjects();
        for (Project project : projects) {
            ChatMessageManager.getInstance(project).sendThemeChangedMessage();
            // getWidget returns an Optional, so projects without the widget are skipped.
            LoginStatusChangedHandler.getWidget(project).ifPresent(StatusWidget::setStatus);
        }
    }
}
