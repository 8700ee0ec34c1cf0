/* Stand-in for the IntelliJ Platform's ColoredTreeCellRenderer (not in the kotlin-compiler jar): a Swing label that shows the appended text fragments (as HTML with their colours). */
package com.intellij.ui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;

/** Renders a tree cell as the text fragments {@link #customizeCellRenderer} appends. */
public abstract class ColoredTreeCellRenderer extends JLabel implements TreeCellRenderer {
    private final StringBuilder fragments = new StringBuilder();

    public void append(String fragment) {
        append(fragment, SimpleTextAttributes.REGULAR_ATTRIBUTES);
    }

    public void append(String fragment, SimpleTextAttributes attributes) {
        String escaped = fragment.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        Color color = attributes.getFgColor();
        if (color != null) {
            escaped = String.format("<font color=\"#%06x\">%s</font>", color.getRGB() & 0xFFFFFF, escaped);
        }
        // Only the underline bit is drawn; the platform renderer also draws bold, italic and the
        // other styles.
        if ((attributes.getStyle() & SimpleTextAttributes.STYLE_UNDERLINE) != 0) {
            escaped = "<u>" + escaped + "</u>";
        }
        fragments.append(escaped);
        setText("<html>" + fragments + "</html>");
    }

    public void clear() {
        fragments.setLength(0);
        setText("");
    }

    public abstract void customizeCellRenderer(JTree tree, Object value, boolean selected, boolean expanded,
        boolean leaf, int row, boolean hasFocus);

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
        boolean leaf, int row, boolean hasFocus) {
        clear();
        customizeCellRenderer(tree, value, selected, expanded, leaf, row, hasFocus);
        return this;
    }
}
