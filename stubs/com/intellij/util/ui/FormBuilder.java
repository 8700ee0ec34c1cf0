/* Stand-in for the IntelliJ Platform's FormBuilder (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.util.ui;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

/** Lays the components out one under another. */
public class FormBuilder {
    private final JPanel panel = new JPanel();

    protected FormBuilder() {
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    }

    public static FormBuilder createFormBuilder() {
        return new FormBuilder();
    }

    public FormBuilder addComponent(JComponent component) {
        panel.add(component);
        return this;
    }

    /**
     * topInset is ignored here; the platform's FormBuilder leaves that gap above the row.
     */
    public FormBuilder addComponent(JComponent component, int topInset) {
        return addComponent(component);
    }

    public FormBuilder addLabeledComponent(JComponent label, JComponent component) {
        JPanel row = new JPanel();
        row.add(label);
        row.add(component);
        return addComponent(row);
    }

    public FormBuilder addLabeledComponent(JComponent label, JComponent component, int topInset) {
        return addLabeledComponent(label, component);
    }

    /** A label above or before the component, topInset under the previous row (the host lays out without gaps). */
    public FormBuilder addLabeledComponent(JComponent label, JComponent component, int topInset, boolean labelOnTop) {
        if (!labelOnTop) {
            return addLabeledComponent(label, component);
        }
        addComponent(label);
        return addComponent(component);
    }

    public FormBuilder addComponentFillVertically(JComponent component, int topInset) {
        return addComponent(component);
    }

    public FormBuilder setVertical(boolean vertical) {
        return this;
    }

    public JPanel getPanel() {
        return panel;
    }
}
