/* Stand-in for the IntelliJ Platform's GotoSymbolModel2 (not in the kotlin-compiler jar): walks the PSI of the project folder's files for named declarations instead of the symbol index. */
package com.intellij.ide.util.gotoByName;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiRecursiveElementWalkingVisitor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GotoSymbolModel2 implements ChooseByNameModel {
    private final Project project;

    /**
     * This map is filled on first use and never rebuilt, so declarations added, renamed or removed
     * later are not reflected; the IDE's model asks its contributors and index on every call.
     */
    private Map<String, List<PsiElement>> symbols;

    public GotoSymbolModel2(Project project) {
        this.project = project;
    }

    /**
     * The checkBoxState argument is ignored here, whereas in the IDE it widens the search to
     * symbols outside the project.
     */
    @Override
    public String[] getNames(boolean checkBoxState) {
        return symbols().keySet().toArray(new String[0]);
    }

    @Override
    public Object[] getElementsByName(String name, boolean checkBoxState, String pattern) {
        return symbols().getOrDefault(name, List.of()).toArray();
    }

    private Map<String, List<PsiElement>> symbols() {
        if (symbols != null) {
            return symbols;
        }
        symbols = new LinkedHashMap<>();
        VirtualFile root = project.getBasePath() == null ? null
            : LocalFileSystem.getInstance().findFileByPath(project.getBasePath());
        if (root == null) {
            return symbols;
        }
        PsiManager manager = PsiManager.getInstance(project);
        VfsUtilCore.iterateChildrenRecursively(root, file -> !file.isDirectory() || !file.getName().startsWith("."),
            file -> {
                PsiFile psiFile = file.isDirectory() ? null : manager.findFile(file);
                if (psiFile != null) {
                    psiFile.accept(new PsiRecursiveElementWalkingVisitor() {
                        @Override
                        public void visitElement(PsiElement element) {
                            if (element instanceof PsiNamedElement && !(element instanceof PsiFile)
                                && ((PsiNamedElement) element).getName() != null) {
                                symbols.computeIfAbsent(((PsiNamedElement) element).getName(), k -> new ArrayList<>())
                                    .add(element);
                            }
                            super.visitElement(element);
                        }
                    });
                }
                return true;
            });
        return symbols;
    }
}
