/* Stand-in for the IntelliJ Platform's MemberInfo (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.refactoring.util.classMembers;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiMember;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiSubstitutor;
import com.intellij.psi.util.PsiFormatUtil;
import com.intellij.psi.util.PsiFormatUtilBase;
import com.intellij.refactoring.classMembers.MemberInfoBase;

/** A Java member with the IDE's display name: "name(params):type" for methods, "name:type" for fields. */
public class MemberInfo extends MemberInfoBase<PsiMember> {
    public MemberInfo(PsiMember member) {
        super(member);
        if (member instanceof PsiMethod) {
            displayName = PsiFormatUtil.formatMethod((PsiMethod) member, PsiSubstitutor.EMPTY,
                PsiFormatUtilBase.SHOW_NAME | PsiFormatUtilBase.SHOW_TYPE | PsiFormatUtilBase.TYPE_AFTER
                    | PsiFormatUtilBase.SHOW_PARAMETERS, PsiFormatUtilBase.SHOW_TYPE);
        } else if (member instanceof PsiField) {
            displayName = PsiFormatUtil.formatVariable((PsiField) member,
                PsiFormatUtilBase.SHOW_NAME | PsiFormatUtilBase.SHOW_TYPE | PsiFormatUtilBase.TYPE_AFTER,
                PsiSubstitutor.EMPTY);
        } else if (member instanceof PsiClass) {
            displayName = member.getName();
        } else {
            displayName = String.valueOf(member.getName());
        }
    }
}
