/*
 * Backs the toolbar's expand-all and collapse-all actions for a single tree; both actions are
 * always reported as available.
 */
package com.huawei.codeelf.common.statusbar.actions.ui;

import com.intellij.ide.TreeExpander;
import com.intellij.util.ui.tree.TreeUtil;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

/**
 * 展开折叠
 */
public class MyTreeExpander implements TreeExpander {
    private final JTree tree;

    public MyTreeExpander(JTree tree) {
        this.tree = tree;
    }

    @Override
    public void expandAll() {
        // The selection and the lead path are captured first so they can be restored once every
        // row has been expanded.
        final TreePath[] selectionPaths = tree.getSelectionPaths();
        final TreePath leadSelectionPath = tree.getLeadSelectionPath();

        // getRowCount() is re-read on every pass, so rows revealed by an expansion are reached
        // too: two collapsed file rows, the first holding 3 problems, become 5 rows after row 0
        // opens, and the second file is then at row 4.
        for (int row = 0; row < tree.getRowCount(); row++) {
            tree.expandRow(row);
        }

        if (selectionPaths != null) {
            tree.setSelectionPaths(selectionPaths);
        }

        if (leadSelectionPath != null) {
            // Scrolls the view back to the lead path, because expansion can push it out of view.
            tree.scrollPathToVisible(leadSelectionPath);
        }
    }

    @Override
    public boolean canExpand() {
        return true;
    }

    @Override
    public void collapseAll() {
        TreeUtil.collapseAll(tree, 0);
    }

    @Override
    public boolean canCollapse() {
        return true;
    }
}
