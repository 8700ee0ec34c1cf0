/*
 * Adds a SelectMemberTableToolBar above the table, sharing the member list, the table and the
 * selectedMembers list with it. It replaces the base toggle listener with one that also asks the
 * toolbar to refresh its selection after each toggle.
 */
package com.huawei.utcore.java.plugin.ui;

import com.intellij.psi.PsiMember;
import com.intellij.refactoring.util.classMembers.MemberInfo;

import java.awt.BorderLayout;
import java.awt.event.MouseEvent;
import java.util.List;

public class BaseSelectionTableWithToolBar extends BaseSelectionTable {
    protected SelectMemberTableToolBar toolBar;

    public BaseSelectionTableWithToolBar(List<MemberInfo> allMemberInfos, List<MemberInfo> uncovered,
                                         Runnable selectedChangeCallback) {
        super(allMemberInfos, uncovered);
        toolBar = new SelectMemberTableToolBar(this.allMemberInfos, myTable, selectedMembers);
        toolBar.setSelectedChangeCallback(selectedChangeCallback);
        add(toolBar, BorderLayout.NORTH);
        // The base listener must be removed first; otherwise both listeners flip the same cell on
        // one press and the checkbox ends up unchanged.
        removeMouseClickListener();
        mouseListener = new TableMouseListener() {
            @Override
            public void mousePressed(MouseEvent event) {
                int rowIdx = myTable.rowAtPoint(event.getPoint());
                if (rowIdx < 0) {
                    return;
                }
                Boolean isCheck = false;
                if (myTable.getValueAt(rowIdx, 0) instanceof Boolean) {
                    isCheck = (Boolean) myTable.getValueAt(rowIdx, 0);
                }
                myTable.setValueAt(!isCheck, rowIdx, 0);
                toolBar.refreshSelected();
            }
        };
        myTable.addMouseListener(mouseListener);
    }

    /**
     * Delegates to the toolbar rather than reading the table, so callers get the toolbar's view of
     * the selection.
     */
    public List<PsiMember> getSelectedMembers() {
        return this.toolBar.getSelectedMember();
    }

    public SelectMemberTableToolBar getToolBar() {
        return toolBar;
    }
}
