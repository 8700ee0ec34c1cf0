/* Stand-in for the IDE's file name index: walks the project's folder (the host keeps no index). */
package com.intellij.psi.search;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.util.Processor;
import com.intellij.util.indexing.IdFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class FilenameIndex {
    private FilenameIndex() {
    }

    public static boolean processAllFileNames(Processor<? super String> processor, GlobalSearchScope scope,
        IdFilter filter) {
        Set<String> names = new LinkedHashSet<>();
        for (VirtualFile file : files(scope)) {
            names.add(file.getName());
        }
        for (String name : names) {
            if (!processor.process(name)) {
                return false;
            }
        }
        return true;
    }

    public static Collection<VirtualFile> getVirtualFilesByName(String name, GlobalSearchScope scope) {
        List<VirtualFile> found = new ArrayList<>();
        for (VirtualFile file : files(scope)) {
            if (file.getName().equals(name)) {
                found.add(file);
            }
        }
        return found;
    }

    private static List<VirtualFile> files(GlobalSearchScope scope) {
        List<VirtualFile> files = new ArrayList<>();
        Project project = scope.getProject();
        VirtualFile base = project == null || project.getBasePath() == null ? null
            : LocalFileSystem.getInstance().findFileByPath(project.getBasePath());
        if (base == null) {
            return files;
        }
        VfsUtilCore.iterateChildrenRecursively(base, file -> !file.getName().startsWith("."), file -> {
            if (file != base && scope.contains(file)) {
                files.add(file);
            }
            return true;
        });
        return files;
    }
}
