/* Stand-in for the IntelliJ Platform's CommonRefactoringUtil (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.refactoring.util;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

public class CommonRefactoringUtil {
    /** True when the element's file may be changed. */
    public static boolean checkReadOnlyStatus(Project project, PsiElement element) {
        return element.isWritable();
    }
}
