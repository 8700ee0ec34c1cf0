/*
 * Hosts a project's McpModeJCEFPanel inside a vertical SimpleToolWindowPanel, showing that panel's
 * component as content; setPanel swaps only the field, not the shown component.
 */
package com.huawei.snap.chat.ui;

import com.huawei.snap.chat.mcp.McpModeJCEFPanel;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.SimpleToolWindowPanel;

public class McpModeToolwindowPanel extends SimpleToolWindowPanel implements Disposable {
    private McpModeJCEFPanel panel;

    public McpModeToolwindowPanel(Project project) {
        super(true, true);
        panel = new McpModeJCEFPanel(project);
        setContent(panel.getComponent());
    }

    @Override
    public void dispose() {
    }

    public McpModeJCEFPanel getPanel() {
        return panel;
    }

    public void setPanel(McpModeJCEFPanel panel) {
        this.panel = panel;
    }
}
