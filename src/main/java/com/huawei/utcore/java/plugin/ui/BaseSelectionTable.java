/*
 * Displays member infos in a checkbox table with no visible header, and installs a mouse listener
 * that flips the Boolean in column 0 of whichever row is pressed. The listener is kept in the
 * mouseListener field so subclasses can remove it and install their own.
 */
package com.huawei.utcore.java.plugin.ui;

import com.huawei.utcore.common.utils.CommonUtil;
import com.intellij.psi.PsiMember;
import com.intellij.refactoring.classMembers.MemberInfoBase;
import com.intellij.refactoring.util.classMembers.MemberInfo;
import com.intellij.ui.ScrollPaneFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.DefaultTableCellRenderer;

public class BaseSelectionTable extends JPanel {
    protected final MemberSelectionTableExt myTable;

    protected List<MemberInfo> allMemberInfos;
    protected List<PsiMember> selectedMembers = new ArrayList<>();
    protected TableMouseListener mouseListener;

    public BaseSelectionTable(List<MemberInfo> allMemberInfos, List<MemberInfo> uncovered) {
        this.setLayout(new BorderLayout());

        // Entries with the same display name are filtered through CommonUtil.distinctByKey, and
        // the filtered list is what gets stored in allMemberInfos, so code that indexes table rows
        // by position in that list sees the order the table was given.
        final List<MemberInfo> memberInfos = allMemberInfos.stream()
                .filter(CommonUtil.distinctByKey(MemberInfoBase::getDisplayName))
                .collect(Collectors.toList());
        myTable = new MemberSelectionTableExt(memberInfos, uncovered);
        myTable.getTableHeader().setVisible(false);
        DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
        // A zero preferred size on the header renderer keeps the hidden header from taking space.
        renderer.setPreferredSize(new Dimension(0, 0));
        myTable.getTableHeader().setDefaultRenderer(renderer);
        this.allMemberInfos = memberInfos;
        JScrollPane scrollPane = ScrollPaneFactory.createScrollPane(myTable);
        add(scrollPane, BorderLayout.CENTER);
        mouseListener = new TableMouseListener() {
            @Override
            public void mousePressed(MouseEvent event) {
                int rowIdx = myTable.rowAtPoint(event.getPoint());
                Boolean isCheck = false;
                // rowAtPoint returns -1 when the press is below the last row, so nothing is
                // toggled.
                if (rowIdx < 0) {
                    return;
                }
                // A non-Boolean cell counts as unchecked, so pressing it sets true.
                if (myTable.getValueAt(rowIdx, 0) instanceof Boolean) {
                    isCheck = (Boolean) myTable.getValueAt(rowIdx, 0);
                }
                myTable.setValueAt(!isCheck, rowIdx, 0);
            }
        };
        myTable.addMouseListener(mouseListener);
    }

    protected void selectNone() {
        for (int i = 0; i < myTable.getRowCount(); i++) {
            myTable.setValueAt(false, i, 0);
        }
    }

    /**
     * Removes whichever listener mouseListener currently refers to, which is why a subclass must
     * call it before reassigning the field.
     */
    public void removeMouseClickListener() {
        myTable.removeMouseListener(mouseListener);
    }

    public MemberSelectionTableExt getTable() {
        return this.myTable;
    }
}
