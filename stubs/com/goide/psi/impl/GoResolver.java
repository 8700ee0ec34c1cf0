/*
 * Part of the Go language stand-in: name resolution without an index. An unqualified name is looked up among the
 * top-level declarations of the package (the .go files of the folder); "pkg.Name" in the folder of the project whose
 * path ends with the import's path (or its tail); "value.Name" among the package's methods.
 */
package com.goide.psi.impl;

import com.goide.psi.*;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.List;

public final class GoResolver {
    private GoResolver() {
    }

    public static PsiElement resolve(GoCompositeElement place, String name, boolean type) {
        GoFile file = place.getContainingFile();
        int dot = name.indexOf('.');
        if (dot < 0) {
            return find(packageFiles(file), name, type, false);
        }
        String qualifier = name.substring(0, dot);
        String member = name.substring(dot + 1);
        for (GoImportSpec spec : file.getImports()) {
            if (qualifier.equals(spec.getLocalPackageName())) {
                return find(importedFiles(file, spec.getPath()), member, type, false);
            }
        }
        // A qualifier that names no import resolves to the first method called member anywhere in
        // the package, whatever the value's type, where the plug-in goes by the value's type.
        return type ? null : find(packageFiles(file), member, false, true);
    }

    private static PsiElement find(List<GoFile> files, String name, boolean type, boolean method) {
        for (GoFile goFile : files) {
            for (PsiNamedElement element : PsiTreeUtil.findChildrenOfType(goFile, PsiNamedElement.class)) {
                if (!name.equals(element.getName())) {
                    continue;
                }
                boolean match = type ? element instanceof GoTypeSpec
                    : method ? element instanceof GoMethodDeclaration
                    : element instanceof GoFunctionDeclaration || element instanceof GoConstDefinition
                        || element instanceof GoTypeSpec;
                if (match) {
                    return element;
                }
            }
        }
        return null;
    }

    /** The file and the other .go files of its folder with the same package clause. */
    static List<GoFile> packageFiles(GoFile file) {
        List<GoFile> files = new ArrayList<>();
        files.add(file);
        VirtualFile virtualFile = file.getOriginalFile().getVirtualFile();
        if (virtualFile != null && virtualFile.getParent() != null) {
            for (GoFile other : goFiles(file, virtualFile.getParent())) {
                if (!other.getVirtualFile().equals(virtualFile) && java.util.Objects.equals(other.getPackageName(),
                    file.getPackageName())) {
                    files.add(other);
                }
            }
        }
        return files;
    }

    private static List<GoFile> importedFiles(GoFile from, String importPath) {
        String base = from.getProject().getBasePath();
        VirtualFile root = base == null ? null : LocalFileSystem.getInstance().findFileByPath(base);
        if (root == null) {
            return new ArrayList<>();
        }
        String[] parts = importPath.split("/");
        // Import paths map to project folders by the longest tail found under the project base,
        // for a/b/c trying a/b/c, then b/c, then c, rather than by module or GOPATH lookup.
        for (int start = 0; start < parts.length; start++) {
            String tail = String.join("/", java.util.Arrays.copyOfRange(parts, start, parts.length));
            VirtualFile dir = root.findFileByRelativePath(tail);
            if (dir != null && dir.isDirectory()) {
                return goFiles(from, dir);
            }
        }
        return new ArrayList<>();
    }

    private static List<GoFile> goFiles(PsiElement context, VirtualFile dir) {
        List<GoFile> files = new ArrayList<>();
        for (VirtualFile child : dir.getChildren()) {
            if (!child.isDirectory() && child.getName().endsWith(".go")) {
                PsiFile psi = PsiManager.getInstance(context.getProject()).findFile(child);
                if (psi instanceof GoFile) {
                    files.add((GoFile) psi);
                }
            }
        }
        return files;
    }
}
