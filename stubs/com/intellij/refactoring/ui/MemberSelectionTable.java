/* Stand-in for the IntelliJ Platform's MemberSelectionTable (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.refactoring.ui;

import com.intellij.refactoring.util.classMembers.MemberInfo;
import com.intellij.util.ui.StatusText;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/** Table of members: column 0 is the check box (the member info's checked state), column 1 the display name. */
public class MemberSelectionTable extends JTable {
    protected List<MemberInfo> myMemberInfos;

    private final StatusText emptyText = new StatusText();

    /**
     * The abstract column header is ignored in this stub, which shows only the check box and name
     * columns; the IDE's table adds a third column with this header when it is not null.
     */
    public MemberSelectionTable(List<MemberInfo> memberInfos, String abstractColumnHeader) {
        myMemberInfos = new ArrayList<>(memberInfos);
        setModel(new Model());
    }

    public void setMemberInfos(Collection<MemberInfo> memberInfos) {
        myMemberInfos = new ArrayList<>(memberInfos);
        ((AbstractTableModel) getModel()).fireTableDataChanged();
    }

    public Collection<MemberInfo> getSelectedMemberInfos() {
        List<MemberInfo> selected = new ArrayList<>();
        for (MemberInfo info : myMemberInfos) {
            if (info.isChecked()) {
                selected.add(info);
            }
        }
        return selected;
    }

    public StatusText getEmptyText() {
        return emptyText;
    }

    private final class Model extends AbstractTableModel {
        @Override
        public int getRowCount() {
            return myMemberInfos == null ? 0 : myMemberInfos.size();
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public Class<?> getColumnClass(int column) {
            return column == 0 ? Boolean.class : String.class;
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return column == 0;
        }

        @Override
        public Object getValueAt(int row, int column) {
            MemberInfo info = myMemberInfos.get(row);
            return column == 0 ? Boolean.valueOf(info.isChecked()) : info.getDisplayName();
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            if (column == 0 && value instanceof Boolean) {
                myMemberInfos.get(row).setChecked((Boolean) value);
                fireTableRowsUpdated(row, row);
            }
        }
    }
}
