package com.huawei.codeelf.common.statusbar.actions.ui;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Renders the problems tree: a file node shows the file name and its problem count, a problem node its line and
 * message.
 */
public class MyTreeCellRenderer extends DefaultTreeCellRenderer {
    private static final long serialVersionUID = 6253517391316253913L;

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
        boolean leaf, int row, boolean hasFocus) {
        // Super goes first because it sets the colours, icon and default text, which the lines
        // below override.
        super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
        if (value instanceof MyClassTreeNode classNode && classNode.getPsiFile() != null) {
            // For example, "Foo.java (3)" for a file node with three children.
            setText(classNode.getPsiFile().getName() + " (" + classNode.getChildCount() + ")");
        } else if (value instanceof ProblemTreeNode problemNode) {
            // The message comes before the line, as in "message :12".
            setText(problemNode.getProblemsWrapper().getMessage() + " :" + problemNode.getLine());
        }
        return this;
    }
}
