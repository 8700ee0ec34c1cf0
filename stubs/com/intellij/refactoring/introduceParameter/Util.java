/* Stand-in for the IntelliJ Platform's introduceParameter.Util (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.refactoring.introduceParameter;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.util.PsiTreeUtil;

public class Util {
    public static PsiMethod getContainingMethod(PsiElement expr) {
        return PsiTreeUtil.getParentOfType(expr, PsiMethod.class);
    }
}
