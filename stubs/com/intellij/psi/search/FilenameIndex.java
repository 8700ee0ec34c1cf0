/* Stand-in for the IntelliJ Platform's FilenameIndex (not in the kotlin-compiler jar): only the members the plug-in calls; walks the project folder instead of an index. */
package com.intellij.psi.search;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public final class FilenameIndex {
    private FilenameIndex() {
    }

    /** The files of the project folder with that exact name that lie in the scope. */
    public static Collection<VirtualFile> getVirtualFilesByName(String name, GlobalSearchScope scope) {
        return getVirtualFilesByName(scope.getProject(), name, scope);
    }

    private static Collection<VirtualFile> getVirtualFilesByName(Project project, String name,
        GlobalSearchScope scope) {
        List<VirtualFile> result = new ArrayList<>();
        if (project == null || project.getBasePath() == null) {
            return result;
        }
        VirtualFile root = LocalFileSystem.getInstance().findFileByPath(project.getBasePath());
        if (root == null) {
            return result;
        }
        VfsUtilCore.iterateChildrenRecursively(root, file -> !file.isDirectory() || !file.getName().startsWith("."),
            file -> {
                if (file != root && file.getName().equals(name) && scope.contains(file)) {
                    result.add(file);
                }
                return true;
            });
        return result;
    }

    public static PsiFile[] getFilesByName(Project project, String name, GlobalSearchScope scope) {
        PsiManager manager = PsiManager.getInstance(project);
        // the project's folder, also for a scope that names no project (the core's all scope)
        return getVirtualFilesByName(project, name, scope).stream()
            .map(manager::findFile)
            .filter(Objects::nonNull)
            .toArray(PsiFile[]::new);
    }

    /** Hands the names of the project folder's files in the scope to the processor until it returns false. */
    public static boolean processAllFileNames(com.intellij.util.Processor<? super String> processor,
        GlobalSearchScope scope, com.intellij.util.indexing.IdFilter filter) {
        // The IdFilter is ignored here, unlike the IDE, which uses it to limit the files.
        Project project = scope.getProject();
        VirtualFile root = project == null || project.getBasePath() == null ? null
            : LocalFileSystem.getInstance().findFileByPath(project.getBasePath());
        if (root == null) {
            return true;
        }
        java.util.Set<String> names = new java.util.LinkedHashSet<>();
        VfsUtilCore.iterateChildrenRecursively(root, file -> !file.isDirectory() || !file.getName().startsWith("."),
            file -> {
                if (file != root && scope.contains(file)) {
                    names.add(file.getName());
                }
                return true;
            });
        for (String name : names) {
            if (!processor.process(name)) {
                return false;
            }
        }
        return true;
    }
}
