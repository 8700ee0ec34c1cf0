/*
 * Creates one StatusWidget per project and keeps it in a concurrent map so other code can look it
 * up with getWidget and refresh it; disposeWidget drops the entry and disposes the widget.
 */
package com.huawei.snap.chat.statusbar;

import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.StatusBarWidget;
import com.intellij.openapi.wm.StatusBarWidgetFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * 状态栏插件状态图标的工厂，按项目保存已创建的图标
 */
public class StatusWidgetFactory implements StatusBarWidgetFactory {
    private final Map<Project, StatusWidget> widgets = new ConcurrentHashMap<>();

    @NotNull
    @Override
    public String getId() {
        return StatusWidget.ID;
    }

    @NotNull
    @Override
    public String getDisplayName() {
        return PluginInfoUtils.getPluginName();
    }

    @Override
    public StatusBarWidget createWidget(@NotNull Project project) {
        // computeIfAbsent returns the existing widget when the project already has one, so
        // repeated calls never build a second.
        return widgets.computeIfAbsent(project, StatusWidget::new);
    }

    @Override
    public void disposeWidget(@NotNull StatusBarWidget widget) {
        // Removal is by value because the platform hands over the widget, not its project.
        widgets.values().remove(widget);
        widget.dispose();
    }

    /**
     * 获取项目的状态栏图标
     *
     * @param project 项目
     * @return 图标，未创建时为 null
     */
    public StatusWidget getWidget(Project project) {
        return widgets.get(project);
    }
}
