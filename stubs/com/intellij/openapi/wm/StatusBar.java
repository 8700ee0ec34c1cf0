/* Stand-in for the IDE's status bar: updating a widget prints "[statusbar] ID: tooltip". */
package com.intellij.openapi.wm;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A class here, not the platform's interface; widgets just sit in a map keyed by ID and nothing is
 * drawn.
 */
public class StatusBar {
    private final Map<String, StatusBarWidget> widgets = new ConcurrentHashMap<>();

    public void addWidget(StatusBarWidget widget) {
        widgets.put(widget.ID(), widget);
        widget.install(this);
    }

    public StatusBarWidget getWidget(String id) {
        return widgets.get(id);
    }

    public void updateWidget(String id) {
        StatusBarWidget widget = widgets.get(id);
        StatusBarWidget.WidgetPresentation presentation = widget == null ? null : widget.getPresentation();
        host.Host.print("statusbar", id + ": " + (presentation == null ? "" : presentation.getTooltipText()));
    }
}
