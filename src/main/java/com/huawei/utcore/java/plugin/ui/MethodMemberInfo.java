/*
 * Table row for a class member. For a method, the display name becomes the method name followed by
 * its parameter types in parentheses; any other member keeps the name MemberInfo gives it.
 */
package com.huawei.utcore.java.plugin.ui;

import com.intellij.psi.PsiMember;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiParameter;
import com.intellij.refactoring.util.classMembers.MemberInfo;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Method row of a selection table, shown as its name and parameter types, e.g. "add(int, int)".
 */
public class MethodMemberInfo extends MemberInfo {
    public MethodMemberInfo(PsiMember member) {
        super(member);
        if (member instanceof PsiMethod) {
            PsiMethod method = (PsiMethod) member;
            // Joining with a prefix and suffix still yields the parentheses when there are no
            // parameters, so a method run with no parameters shows as "run()".
            this.displayName = method.getName() + Arrays.stream(method.getParameterList().getParameters())
                    .map(PsiParameter::getType)
                    .map(type -> type.getPresentableText())
                    .collect(Collectors.joining(", ", "(", ")"));
        }
    }
}
