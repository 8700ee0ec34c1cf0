/* Stand-in for the IDE terminal's TerminalView (the terminal plug-in is not served here): only the members the plug-in calls. */
package org.jetbrains.plugins.terminal;

import com.intellij.openapi.project.Project;
import com.intellij.terminal.JBTerminalWidget;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The terminal tool window of a project: its tabs. */
public final class TerminalView {
    private static final Map<Project, TerminalView> VIEWS = new ConcurrentHashMap<>();

    private final Set<JBTerminalWidget> widgets = Collections.synchronizedSet(new LinkedHashSet<>());

    public static TerminalView getInstance(Project project) {
        return VIEWS.computeIfAbsent(project, p -> new TerminalView());
    }

    public Set<JBTerminalWidget> getWidgets() {
        synchronized (widgets) {
            return new LinkedHashSet<>(widgets);
        }
    }

    public ShellTerminalWidget createLocalShellWidget(String workingDirectory, String tabName) {
        ShellTerminalWidget widget = new ShellTerminalWidget(workingDirectory, tabName) {
            @Override
            public synchronized void close() {
                super.close();
                widgets.remove(this);
            }
        };
        widgets.add(widget);
        // This stub only prints a line, whereas the IDE's TerminalView opens a visible tab in the
        // Terminal tool window.
        System.out.println("[terminal] opened tab " + tabName + " in " + workingDirectory);
        return widget;
    }

    /** The terminal widget whose panel is the content's component, null when the content is no terminal tab. */
    public static JBTerminalWidget getWidgetByContent(com.intellij.ui.content.Content content) {
        if (content == null) {
            return null;
        }
        for (TerminalView view : VIEWS.values()) {
            for (JBTerminalWidget widget : view.getWidgets()) {
                if (widget.getTerminalPanel() == content.getComponent()) {
                    return widget;
                }
            }
        }
        return null;
    }
}
