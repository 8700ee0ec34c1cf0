/*
 * Fills a tool window with one empty panel. The window's ID constant is the plugin name followed
 * by " Problems", and the factory is DumbAware, so it can run while indexes are being built.
 */
package com.huawei.codeelf.common.statusbar;

import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentFactory;

import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

/**
 * RightToolWindowFactory
 */
public class RightToolWindowFactory implements DumbAware, ToolWindowFactory {
    /**
     * CodeMate tool window ID
     */
    public static final String ID = PluginInfoUtils.getPluginName() + " Problems";

    /**
     * Layout tool window
     *
     * @param project    incoming instance project
     * @param toolWindow ToolWindow
     */
    @Override
    public void createToolWindowContent(@NotNull Project project, @NotNull ToolWindow toolWindow) {
        ContentFactory contentFactory = ApplicationManager.getApplication().getService(ContentFactory.class);
        JPanel panel = new JPanel();
        // Created with no display name and not lockable, so the single tab has no title text.
        Content content = contentFactory.createContent(panel, null, false);
        // Removing and disposing existing contents first leaves exactly one content, even if this
        // runs again on the same window.
        toolWindow.getContentManager().removeAllContents(true);
        toolWindow.getContentManager().addContent(content);
    }
}
