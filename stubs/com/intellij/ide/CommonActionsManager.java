/* Stand-in for the IDE's expand-all / collapse-all actions of a tree. */
package com.intellij.ide;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

import javax.swing.JComponent;

public class CommonActionsManager {
    private static final CommonActionsManager INSTANCE = new CommonActionsManager();

    public static CommonActionsManager getInstance() {
        return INSTANCE;
    }

    /**
     * Both actions here ignore the component and never check canExpand or canCollapse, unlike the
     * platform's.
     */
    public AnAction createExpandAllAction(TreeExpander expander, JComponent component) {
        return new AnAction("Expand All") {
            @Override
            public void actionPerformed(AnActionEvent e) {
                expander.expandAll();
            }
        };
    }

    public AnAction createCollapseAllAction(TreeExpander expander, JComponent component) {
        return new AnAction("Collapse All") {
            @Override
            public void actionPerformed(AnActionEvent e) {
                expander.collapseAll();
            }
        };
    }
}
