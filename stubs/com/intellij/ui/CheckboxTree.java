/* Stand-in for the IntelliJ Platform's CheckboxTree (not in the kotlin-compiler jar): a Swing tree whose CheckedTreeNode rows carry checkboxes; a click on a row's checkbox toggles it and tells the listeners. */
package com.intellij.ui;

import com.intellij.ui.treeStructure.Tree;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

public class CheckboxTree extends Tree {
    private final List<CheckboxTreeListener> listeners = new CopyOnWriteArrayList<>();

    public CheckboxTree() {
        super(new DefaultTreeModel(null));
        // Only mouse clicks toggle a box in this stub, while the IDE's tree also toggles the
        // selected rows with the space key.
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                TreePath path = getPathForLocation(event.getX(), event.getY());
                if (path == null || !(path.getLastPathComponent() instanceof CheckedTreeNode node)) {
                    return;
                }
                if (event.getClickCount() == 2) {
                    listeners.forEach(listener -> listener.mouseDoubleClicked(node));
                    return;
                }
                Rectangle bounds = getPathBounds(path);
                int checkboxWidth = new JCheckBox().getPreferredSize().width;
                if (bounds != null && event.getX() < bounds.x + checkboxWidth && node.isEnabled()) {
                    setNodeState(node, !node.isChecked());
                }
            }
        });
    }

    public void addCheckboxTreeListener(CheckboxTreeListener listener) {
        listeners.add(listener);
    }

    /** Sets a node's check state and tells the listeners. */
    public void setNodeState(CheckedTreeNode node, boolean checked) {
        // Only this node changes in this stub; under its default check policy the IDE's tree also
        // sets the node's children and updates its parents.
        node.setChecked(checked);
        listeners.forEach(listener -> listener.nodeStateChanged(node));
        if (getModel() instanceof DefaultTreeModel model) {
            model.nodeChanged(node);
        }
        repaint();
    }

    /** Draws a checkbox for a checked node and the text its {@link #customizeRenderer} appends. */
    public static class CheckboxTreeCellRenderer extends JPanel implements TreeCellRenderer {
        private final JCheckBox checkbox = new JCheckBox();

        private final ColoredTreeCellRenderer textRenderer = new ColoredTreeCellRenderer() {
            @Override
            public void customizeCellRenderer(JTree tree, Object value, boolean selected, boolean expanded,
                boolean leaf, int row, boolean hasFocus) {
            }
        };

        public CheckboxTreeCellRenderer() {
            super(new BorderLayout());
            checkbox.setOpaque(false);
            add(checkbox, BorderLayout.WEST);
            add(textRenderer, BorderLayout.CENTER);
            setOpaque(false);
        }

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
            boolean leaf, int row, boolean hasFocus) {
            textRenderer.clear();
            boolean checkable = value instanceof CheckedTreeNode;
            checkbox.setVisible(checkable);
            if (checkable) {
                CheckedTreeNode node = (CheckedTreeNode) value;
                checkbox.setSelected(node.isChecked());
                checkbox.setEnabled(node.isEnabled());
            }
            customizeRenderer(tree, value, selected, expanded, leaf, row, hasFocus);
            return this;
        }

        public void customizeRenderer(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf,
            int row, boolean hasFocus) {
        }

        public ColoredTreeCellRenderer getTextRenderer() {
            return textRenderer;
        }

        public JCheckBox getCheckbox() {
            return checkbox;
        }
    }
}
