package com.huawei.utcore.java.plugin.ui;

import com.intellij.psi.PsiMethod;
import com.intellij.refactoring.util.classMembers.MemberInfo;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Method table of the create-test dialog: every listed method, with the uncovered ones checked.
 */
public class MethodSelectionPanel extends BaseSelectionTableWithToolBar {
    public MethodSelectionPanel(List<MemberInfo> allMember, List<MemberInfo> uncoveredMember,
            Runnable selectedChangeCallback) {
        super(allMember, uncoveredMember, selectedChangeCallback);
        // The table checked the uncovered rows itself; the toolbar takes that selection over.
        toolBar.refreshSelected();
    }

    /**
     * Only checked rows that are methods; other checked members are dropped.
     */
    public List<PsiMethod> getSelectedMethod() {
        return getSelectedMembers().stream()
                .filter(member -> member instanceof PsiMethod)
                .map(member -> (PsiMethod) member)
                .collect(Collectors.toList());
    }

    /**
     * Every listed method, checked or not, in table order.
     */
    public List<PsiMethod> getAllMethods() {
        return allMemberInfos.stream()
                .map(MemberInfo::getMember)
                .filter(member -> member instanceof PsiMethod)
                .map(member -> (PsiMethod) member)
                .collect(Collectors.toList());
    }

    public void setSelectedChangeCallbacks(List<Runnable> selectedChangeCallbacks) {
        toolBar.setSelectedChangeCallbacks(selectedChangeCallbacks);
    }
}
