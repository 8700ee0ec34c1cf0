/* Stand-in for the IntelliJ Platform's AbstractBaseJavaLocalInspectionTool (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.codeInspection;

import com.intellij.psi.PsiElementVisitor;

/** A Java inspection: a visitor that reports problems to a holder. */
public abstract class AbstractBaseJavaLocalInspectionTool {
    public PsiElementVisitor buildVisitor(ProblemsHolder holder, boolean isOnTheFly) {
        return PsiElementVisitor.EMPTY_VISITOR;
    }
}
