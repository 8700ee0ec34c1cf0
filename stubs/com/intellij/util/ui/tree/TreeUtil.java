/* Stand-in for the IDE's tree helpers. */
package com.intellij.util.ui.tree;

import javax.swing.JTree;

public final class TreeUtil {
    private TreeUtil() {
    }

    /** Collapses every row deeper than keepLevel (0 collapses all). */
    public static void collapseAll(JTree tree, int keepLevel) {
        for (int row = tree.getRowCount() - 1; row >= 0; row--) {
            if (tree.getPathForRow(row).getPathCount() > keepLevel + 1) {
                tree.collapseRow(row);
            }
        }
    }

    /** Collapses as above; strict collapses the root too; the host keeps no selection to re-show. */
    public static void collapseAll(JTree tree, boolean strict, int keepSelectionLevel) {
        collapseAll(tree, strict ? -1 : keepSelectionLevel);
    }

    /** Expands every row (rows appear as their parents expand). */
    public static void expandAll(JTree tree) {
        for (int row = 0; row < tree.getRowCount(); row++) {
            tree.expandRow(row);
        }
    }
}
