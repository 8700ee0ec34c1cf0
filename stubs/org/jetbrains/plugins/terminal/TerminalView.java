/* Stand-in for the terminal plug-in's view: the widget of a terminal tab is its content's component. */
package org.jetbrains.plugins.terminal;

import com.intellij.terminal.JBTerminalWidget;
import com.intellij.ui.content.Content;

public class TerminalView {
    public static JBTerminalWidget getWidgetByContent(Content content) {
        return content != null && content.getComponent() instanceof JBTerminalWidget widget ? widget : null;
    }
}
