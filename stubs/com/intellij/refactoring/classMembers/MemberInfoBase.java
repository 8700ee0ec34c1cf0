/* Stand-in for the IntelliJ Platform's MemberInfoBase (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.refactoring.classMembers;

import com.intellij.psi.PsiElement;

/** A member shown in a member table: the member, its display name and whether it is checked. */
public abstract class MemberInfoBase<T extends PsiElement> {
    protected final T myMember;

    protected String displayName;

    private boolean isChecked;

    protected MemberInfoBase(T member) {
        this.myMember = member;
    }

    public T getMember() {
        return myMember;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }
}
