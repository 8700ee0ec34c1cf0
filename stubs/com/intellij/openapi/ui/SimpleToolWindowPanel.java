/* Stand-in for the IDE's tool window panel: a panel with an optional toolbar and one content component. */
package com.intellij.openapi.ui;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class SimpleToolWindowPanel extends JPanel {
    private final boolean vertical;

    private JComponent toolbar;

    private JComponent content;

    public SimpleToolWindowPanel(boolean vertical) {
        this(vertical, false);
    }

    /**
     * The borderless argument is ignored; the panel gets no border changes either way.
     */
    public SimpleToolWindowPanel(boolean vertical, boolean borderless) {
        super(new BorderLayout());
        this.vertical = vertical;
    }

    public void setToolbar(JComponent toolbar) {
        if (this.toolbar != null) {
            remove(this.toolbar);
        }
        this.toolbar = toolbar;
        if (toolbar != null) {
            add(toolbar, vertical ? BorderLayout.NORTH : BorderLayout.WEST);
        }
    }

    public JComponent getToolbar() {
        return toolbar;
    }

    public void setContent(JComponent content) {
        if (this.content != null) {
            remove(this.content);
        }
        this.content = content;
        if (content != null) {
            add(content, BorderLayout.CENTER);
        }
    }

    public JComponent getContent() {
        return content;
    }
}
