/*
 * Wraps a class member for member-selection lists and records a lookup name once, at construction:
 * the qualified name for classes and the plain name for other members.
 */
package com.huawei.utcore.java.utils;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMember;
import com.intellij.refactoring.util.classMembers.MemberInfo;

public class PsiMemberInfo extends MemberInfo {
    private String qualifiedName;

    public PsiMemberInfo(PsiMember member) {
        super(member);
        // Anonymous or local classes can yield a null qualified name here.
        if (member instanceof PsiClass) {
            qualifiedName = ((PsiClass) member).getQualifiedName();
        } else {
            qualifiedName = member.getName();
        }
    }

    public String getQualifiedName() {
        return qualifiedName;
    }

    public void setDisplayName(String name) {
        // Replaces only the inherited display name; the stored qualified name stays as set by the
        // constructor.
        displayName = name;
    }
}
