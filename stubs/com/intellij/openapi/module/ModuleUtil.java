/* Stand-in for the IntelliJ Platform's ModuleUtil (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.module;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

/** The host's project has no modules. */
public class ModuleUtil {
    public static Module findModuleForPsiElement(PsiElement element) {
        return null;
    }

    public static Module findModuleForFile(PsiFile file) {
        return null;
    }

    public static Module findModuleForFile(VirtualFile file, Project project) {
        return null;
    }
}
