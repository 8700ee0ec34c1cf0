/* Stand-in for the IntelliJ Platform's RenameProcessor (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.refactoring.rename;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Renames a file on disk (the core has no reference search, so references to it are not updated); the host
 * prints the rename.
 */
public class RenameProcessor {
    private final PsiElement element;

    private final String newName;

    public RenameProcessor(Project project, PsiElement element, String newName, boolean searchInComments,
        boolean searchTextOccurrences) {
        this.element = element;
        this.newName = newName;
    }

    public void run() {
        // Elements other than files on disk stay unchanged, while the platform renames them as
        // well.
        if (!(element instanceof PsiFile) || ((PsiFile) element).getVirtualFile() == null) {
            return;
        }
        Path from = Path.of(((PsiFile) element).getVirtualFile().getPath());
        try {
            Files.move(from, from.resolveSibling(newName));
            host.Host.print("rename", from + " -> " + newName);
        } catch (IOException e) {
            host.Host.print("error", "rename " + from + ": " + e.getMessage());
        }
    }
}
