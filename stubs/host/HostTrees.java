/*
 * Part of the host stand-in: the user's clicks on the expand handles of a tree in a settings page (script command
 * "tree [ROW]"); the tree's rows are printed as [tree] lines, indented by depth, checked nodes with [x] or [ ].
 */
package host;

import com.intellij.ui.CheckedTreeNode;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

final class HostTrees {
    private HostTrees() {
    }

    /** With a row's text, expands that row when collapsed and collapses it when expanded; then prints the rows. */
    static void tree(Component page, String row) throws Exception {
        JTree tree = find(page);
        if (tree == null) {
            Host.print("tree", "no tree on the page");
            return;
        }
        SwingUtilities.invokeAndWait(() -> {
            for (int i = 0; !row.isEmpty() && i < tree.getRowCount(); i++) {
                // Rows are matched by the node's toString, not by the text the tree's renderer
                // shows.
                if (tree.getPathForRow(i).getLastPathComponent().toString().equals(row)) {
                    if (tree.isExpanded(i)) {
                        tree.collapseRow(i);
                    } else {
                        tree.expandRow(i);
                    }
                    return;
                }
            }
        });
        SwingUtilities.invokeAndWait(() -> {
            for (int i = 0; i < tree.getRowCount(); i++) {
                TreePath path = tree.getPathForRow(i);
                Object node = path.getLastPathComponent();
                String check = node instanceof CheckedTreeNode checked ? (checked.isChecked() ? "[x] " : "[ ] ") : "";
                Host.print("tree", "  ".repeat(path.getPathCount() - 1) + check + node);
            }
        });
    }

    private static JTree find(Component component) {
        if (component instanceof JTree tree) {
            return tree;
        }
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                JTree tree = find(child);
                if (tree != null) {
                    return tree;
                }
            }
        }
        return null;
    }
}
