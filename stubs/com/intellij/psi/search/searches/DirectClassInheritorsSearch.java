/* Stand-in for the IntelliJ Platform's DirectClassInheritorsSearch (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.psi.search.searches;

import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.CollectionQuery;
import com.intellij.util.Query;

import host.HostModule;

import java.util.ArrayList;
import java.util.List;

/** Classes that extend or implement a class directly, found by walking the project's Java files (the host has no index). */
public class DirectClassInheritorsSearch {
    /**
     * Reads only the .java files under the modules' content roots and skips anything named target,
     * where the platform's search uses its index; all results are collected before the query is
     * returned.
     */
    public static Query<PsiClass> search(PsiClass aClass) {
        List<PsiClass> inheritors = new ArrayList<>();
        PsiManager manager = PsiManager.getInstance(aClass.getProject());
        for (HostModule module : HostModule.modules(aClass.getProject())) {
            VirtualFile root = module.getContentEntry().getFile();
            if (root == null) {
                continue;
            }
            VfsUtilCore.iterateChildrenRecursively(root, file -> !file.getName().equals("target"), file -> {
                if (!file.isDirectory() && "java".equals(file.getExtension())) {
                    PsiFile psiFile = manager.findFile(file);
                    if (psiFile instanceof PsiJavaFile) {
                        for (PsiClass candidate : PsiTreeUtil.findChildrenOfType(psiFile, PsiClass.class)) {
                            for (PsiClass superClass : candidate.getSupers()) {
                                if (manager.areElementsEquivalent(superClass, aClass)) {
                                    inheritors.add(candidate);
                                }
                            }
                        }
                    }
                }
                return true;
            });
        }
        return new CollectionQuery<>(inheritors);
    }
}
