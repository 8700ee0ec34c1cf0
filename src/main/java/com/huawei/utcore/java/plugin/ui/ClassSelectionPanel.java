/*
 * Class list with a toolbar that starts with exactly the uncovered classes checked and every other
 * class unchecked.
 */
package com.huawei.utcore.java.plugin.ui;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMember;
import com.intellij.refactoring.classMembers.MemberInfoBase;
import com.intellij.refactoring.util.classMembers.MemberInfo;

import java.util.List;
import java.util.stream.Collectors;

public class ClassSelectionPanel extends BaseSelectionTableWithToolBar {
    public ClassSelectionPanel(List<MemberInfo> allMember, List<MemberInfo> uncoveredMember, Runnable selectedChangeCallback) {
        super(allMember, uncoveredMember, selectedChangeCallback);
        List<PsiMember> psiMembers = uncoveredMember.stream().map(MemberInfoBase::getMember).collect(Collectors.toList());
        // Preselection runs after the base constructors have built the table and toolbar, which
        // selectAll needs.
        selectAll(psiMembers);
    }

    public List<PsiClass> getSelectedClasses() {
        return getSelectedMembers().stream()
                .filter(en -> en instanceof PsiClass)
                .map(en -> (PsiClass) en)
                .collect(Collectors.toList());
    }

    private void selectAll(List<PsiMember> uncoveredClasses) {
        for (int i = 0; i < allMemberInfos.size(); i++) {
            // Row i is set from allMemberInfos entry i, and membership is a linear equals scan
            // over the uncovered members.
            if (uncoveredClasses.contains(allMemberInfos.get(i).getMember())) {
                myTable.setValueAt(true, i, 0);
            } else {
                myTable.setValueAt(false, i, 0);
            }
        }
        // One refresh after all rows are set, rather than one per row.
        toolBar.refreshSelected();
    }
}
