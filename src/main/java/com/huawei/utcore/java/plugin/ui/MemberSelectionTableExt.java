package com.huawei.utcore.java.plugin.ui;

import com.intellij.psi.PsiMember;
import com.intellij.refactoring.classMembers.MemberInfoBase;
import com.intellij.refactoring.ui.MemberSelectionTable;
import com.intellij.refactoring.util.classMembers.MemberInfo;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Member table whose rows start checked for the uncovered members (those without a test yet). In
 * the model-based (LLM) mode rows shown again after a search are not checked by that rule.
 */
public class MemberSelectionTableExt extends MemberSelectionTable {
    private final Set<PsiMember> uncoveredMembers;

    private boolean isLLM;

    public MemberSelectionTableExt(List<MemberInfo> memberInfos, List<MemberInfo> uncovered) {
        super(memberInfos, null);
        this.uncoveredMembers = uncovered.stream().map(MemberInfoBase::getMember).collect(Collectors.toSet());
        // The initial check always runs, because isLLM is still false at this point.
        checkUncovered(myMemberInfos);
    }

    public void setLLM(boolean isLLM) {
        this.isLLM = isLLM;
    }

    @Override
    public void setMemberInfos(Collection<MemberInfo> memberInfos) {
        // In LLM mode a replaced list, such as rows shown again after a search, keeps whatever
        // checked state each row already has.
        if (!isLLM) {
            // Checks are set before the table takes the list, so the table shows them.
            checkUncovered(memberInfos);
        }
        super.setMemberInfos(memberInfos);
    }

    private void checkUncovered(Collection<MemberInfo> memberInfos) {
        for (MemberInfo memberInfo : memberInfos) {
            // This both sets and clears: a covered row ends up unchecked even if it was checked
            // before.
            memberInfo.setChecked(uncoveredMembers.contains(memberInfo.getMember()));
        }
    }
}
