/*
 * Shows a class by its qualified name in the table; ClassSelectDialog later finds the class again
 * by reading that name from column 1.
 */
package com.huawei.utcore.java.plugin.ui;

import com.intellij.psi.PsiClass;
import com.intellij.refactoring.util.classMembers.MemberInfo;

/**
 * ClassMemberInfo to display ClassName correctly in MemberSelectionTable
 */
public class ClassMemberInfo extends MemberInfo {
    public ClassMemberInfo(PsiClass member) {
        super(member);
        this.displayName = member.getQualifiedName();
    }
}
