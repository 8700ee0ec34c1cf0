/* Stand-in for the IntelliJ Platform's ModuleUtilCore (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.module;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;

import host.HostModule;

import java.util.Set;

public class ModuleUtilCore {
    public static Module findModuleForFile(PsiFile file) {
        return file == null ? null : findModuleForFile(file.getViewProvider().getVirtualFile(), file.getProject());
    }

    public static Module findModuleForFile(VirtualFile file, Project project) {
        return HostModule.forFile(project, file);
    }

    /** A file-system item with no containing file (a directory) is looked up by its own virtual file. */
    public static Module findModuleForPsiElement(PsiElement element) {
        if (element instanceof PsiFileSystemItem item && element.getContainingFile() == null) {
            return findModuleForFile(item.getVirtualFile(), item.getProject());
        }
        return element == null ? null : findModuleForFile(element.getContainingFile());
    }

    /** Adds the module and every module depending on it; host modules depend on no other module. */
    public static void collectModulesDependsOn(Module module, Set<Module> result) {
        result.add(module);
    }

    /** The host's project content is its folder (no libraries in it): a file outside the local file system is not. */
    public static boolean projectContainsFile(Project project, VirtualFile file, boolean isLibraryElement) {
        if (project == null || file == null || isLibraryElement || project.getBasePath() == null
            || !file.isInLocalFileSystem()) {
            return false;
        }
        VirtualFile base = file.getFileSystem().findFileByPath(project.getBasePath());
        return base != null && VfsUtilCore.isAncestor(base, file, false);
    }

    public static String getModuleDirPath(Module module) {
        return ((HostModule) module).getRoot().toString();
    }
}
