/*
 * Part of the C/C++ language stand-in: name resolution without an index. A name is looked up in the enclosing
 * function's parameters and locals declared before it, then in the file and the files it includes ("x.h" beside the
 * file or anywhere under the project), then in the source file beside a header (x.h -> x.cpp).
 */
package com.jetbrains.cidr.lang.psi.impl;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.cidr.lang.psi.*;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class OCResolver {
    /** What a name in a given place can stand for. */
    public enum Kind {
        ANY, FUNCTION, MEMBER, MEMBER_FUNCTION, TYPE, MACRO
    }

    private OCResolver() {
    }

    public static PsiElement resolve(PsiElement place, String name, Kind kind) {
        if (kind == Kind.ANY || kind == Kind.MEMBER) {
            PsiElement local = resolveLocal(place, name);
            if (local != null) {
                return local;
            }
        }
        PsiFile file = place.getContainingFile();
        if (file == null) {
            return null;
        }
        PsiElement best = null;
        int bestRank = Integer.MAX_VALUE;
        for (PsiFile visible : visibleFiles(file)) {
            for (OCElementBase candidate : PsiTreeUtil.findChildrenOfType(visible, OCElementBase.class)) {
                int rank = rank(candidate, name, kind);
                if (rank < bestRank) {
                    best = candidate;
                    bestRank = rank;
                }
            }
        }
        return best;
    }

    /** Lower is better; MAX_VALUE: not a match. */
    private static int rank(OCElementBase candidate, String name, Kind kind) {
        if (candidate instanceof OCDefineDirective) {
            return kind == Kind.MACRO && name.equals(candidate.getName()) ? 0 : Integer.MAX_VALUE;
        }
        if (kind == Kind.MACRO) {
            return Integer.MAX_VALUE;
        }
        if (candidate instanceof OCStructImpl || candidate instanceof OCEnumImpl
            || candidate instanceof OCElements.Namespace) {
            if (!name.equals(candidate.getName())) {
                return Integer.MAX_VALUE;
            }
            return kind == Kind.TYPE ? 0 : 5;
        }
        if (kind == Kind.TYPE || !(candidate instanceof OCDeclaratorImpl) || !name.equals(candidate.getName())) {
            return Integer.MAX_VALUE;
        }
        PsiElement parent = candidate.getParent();
        boolean function = parent instanceof OCFunctionDeclaration;
        boolean member = parent != null && parent.getParent() instanceof OCStruct;
        if (parent instanceof OCParameterDeclarationImpl || PsiTreeUtil.getParentOfType(candidate,
            OCBlockStatement.class) != null) {
            return Integer.MAX_VALUE; // locals of other functions
        }
        int rank = function && !(parent instanceof OCFunctionDefinition) ? 1 : function ? 2 : 3;
        if ((kind == Kind.FUNCTION || kind == Kind.MEMBER_FUNCTION) && !function) {
            rank += 3;
        }
        if ((kind == Kind.MEMBER || kind == Kind.MEMBER_FUNCTION) && !member) {
            rank += 1;
        }
        return rank;
    }

    private static PsiElement resolveLocal(PsiElement place, String name) {
        OCFunctionDeclaration function = PsiTreeUtil.getParentOfType(place, OCFunctionDeclaration.class);
        if (function == null) {
            return null;
        }
        PsiElement found = null;
        for (OCDeclaratorImpl declarator : PsiTreeUtil.findChildrenOfType(function, OCDeclaratorImpl.class)) {
            if (declarator.getParent() != function && name.equals(declarator.getName())
                && declarator.getTextOffset() < place.getTextOffset()) {
                found = declarator;
            }
        }
        return found;
    }

    /** The file, the files it includes (transitively) and, for a header, its source file. */
    public static List<PsiFile> visibleFiles(PsiFile file) {
        Set<PsiFile> files = new LinkedHashSet<>();
        collect(file, files, 0);
        VirtualFile virtualFile = file.getVirtualFile();
        if (virtualFile != null && virtualFile.getParent() != null && virtualFile.getName().matches(".*\\.(h|hpp|hh)")) {
            for (String extension : new String[] {"cpp", "cc", "c", "cxx"}) {
                VirtualFile source = virtualFile.getParent().findChild(virtualFile.getNameWithoutExtension() + "." + extension);
                PsiFile psi = source == null ? null : PsiManager.getInstance(file.getProject()).findFile(source);
                if (psi != null) {
                    collect(psi, files, 0);
                }
            }
        }
        return new ArrayList<>(files);
    }

    private static void collect(PsiFile file, Set<PsiFile> files, int depth) {
        if (file == null || !files.add(file) || depth > 4) {
            return;
        }
        for (OCIncludeDirective include : PsiTreeUtil.findChildrenOfType(file, OCIncludeDirective.class)) {
            collect(include.getIncludedFile(), files, depth + 1);
        }
    }

    /** "x.h" or "dir/x.h" beside the including file, else the one project file of that name. */
    public static PsiFile findInclude(PsiFile from, String name) {
        if (from == null || name == null || name.isEmpty()) {
            return null;
        }
        PsiFile original = from.getOriginalFile();
        VirtualFile virtualFile = original.getVirtualFile();
        if (virtualFile != null && virtualFile.getParent() != null) {
            VirtualFile found = virtualFile.getParent().findFileByRelativePath(name);
            if (found != null && !found.isDirectory()) {
                return PsiManager.getInstance(from.getProject()).findFile(found);
            }
        }
        if (from.getProject().getBasePath() == null) {
            return null;
        }
        String fileName = name.substring(name.lastIndexOf('/') + 1);
        for (PsiFile candidate : FilenameIndex.getFilesByName(from.getProject(), fileName,
            GlobalSearchScope.allScope(from.getProject()))) {
            VirtualFile candidateFile = candidate.getVirtualFile();
            if (candidateFile != null && candidateFile.getPath().endsWith("/" + name)) {
                return candidate;
            }
        }
        return null;
    }
}
