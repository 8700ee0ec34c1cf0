/*
 * Stand-in for the IDE's FilenameIndex: instead of an index, the project content is walked for files of the name.
 */
package com.intellij.psi.search;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import java.util.ArrayList;
import java.util.List;

public final class FilenameIndex {
    private FilenameIndex() {
    }

    public static PsiFile[] getFilesByName(Project project, String name, GlobalSearchScope scope) {
        List<PsiFile> files = new ArrayList<>();
        ProjectFileIndex.getInstance(project).iterateContent(file -> {
            if (!file.isDirectory() && file.getName().equals(name) && scope.contains(file)) {
                PsiFile psiFile = PsiManager.getInstance(project).findFile(file);
                if (psiFile != null) {
                    files.add(psiFile);
                }
            }
            return true;
        });
        return files.toArray(PsiFile.EMPTY_ARRAY);
    }
}
