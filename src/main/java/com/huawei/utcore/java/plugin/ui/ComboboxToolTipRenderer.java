package com.huawei.utcore.java.plugin.ui;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;

/**
 * List renderer that also shows each item's text as its tooltip.
 */
public class ComboboxToolTipRenderer extends DefaultListCellRenderer {
    /**
     * Renders the cell and uses its value as the tooltip
     *
     * @param list        JList<?>
     * @param value       Object
     * @param index       int
     * @param isSelected  boolean
     * @param cellHasFocus boolean
     * @return Component
     */
    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        Component component = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        if (component instanceof JComponent) {
            JComponent comp = (JComponent) component;
            // The value is cast to String, so items must be strings or null.
            comp.setToolTipText((String) value);
            return comp;
        }
        return component;
    }
}
