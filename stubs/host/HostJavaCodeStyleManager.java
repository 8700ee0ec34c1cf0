/*
 * Part of the host stand-in: the IDE's import optimizer for Java files (the core's code style manager leaves imports as
 * they are). It removes the imports nothing in the file goes through and the repeated ones, and puts the package
 * statement, each import and the first class on lines of their own (the core's PSI adds put no line break there).
 * A single-type or single-static import is used by a reference of its name outside the import list; an on-demand one
 * when such a reference, named by no single import, resolves to a class or member of its package or class, or, as the
 * IDE keeps it, when its package or class is not found and such a reference resolves to nothing.
 */
package host;

import com.intellij.core.CoreJavaCodeStyleManager;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.JavaResolveResult;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiImportList;
import com.intellij.psi.PsiImportStatementBase;
import com.intellij.psi.PsiJavaCodeReferenceElement;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiMember;
import com.intellij.psi.PsiPackageStatement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.TokenType;
import com.intellij.psi.impl.source.tree.CompositeElement;
import com.intellij.psi.impl.source.tree.LeafElement;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class HostJavaCodeStyleManager extends CoreJavaCodeStyleManager {
    @Override
    public void optimizeImports(PsiFile file) {
        if (file instanceof PsiJavaFile java) {
            removeRedundantImports(java);
        }
    }

    /**
     * Imports keep their order and form here. The IDE's optimizer also sorts them by the code
     * style's import layout, and merges them into on-demand imports once they pass its class
     * count.
     */
    @Override
    public void removeRedundantImports(PsiJavaFile file) {
        PsiImportList list = file.getImportList();
        if (list == null) {
            return;
        }
        List<PsiJavaCodeReferenceElement> references = new ArrayList<>();
        for (PsiJavaCodeReferenceElement reference : PsiTreeUtil.collectElementsOfType(file,
            PsiJavaCodeReferenceElement.class)) {
            if (!reference.isQualified() && PsiTreeUtil.getParentOfType(reference, PsiImportList.class,
                PsiPackageStatement.class) == null) {
                references.add(reference);
            }
        }
        Set<String> named = new HashSet<>();
        for (PsiImportStatementBase statement : list.getAllImportStatements()) {
            if (!statement.isOnDemand() && statement.getImportReference() != null) {
                named.add(statement.getImportReference().getReferenceName());
            }
        }
        Set<String> seen = new HashSet<>();
        for (PsiImportStatementBase statement : list.getAllImportStatements()) {
            PsiJavaCodeReferenceElement imported = statement.getImportReference();
            String key = statement.getText().replaceAll("\\s", "");
            if (imported == null || !seen.add(key) || !used(statement, imported, references, named)) {
                statement.delete();
            }
        }
        List<PsiElement> lines = new ArrayList<>(List.of(list.getAllImportStatements()));
        PsiClass[] classes = file.getClasses();
        if (classes.length > 0) {
            lines.add(classes[0]);
        }
        for (PsiElement element : lines) {
            startLine(element);
        }
    }

    private static boolean used(PsiImportStatementBase statement, PsiJavaCodeReferenceElement imported,
        List<PsiJavaCodeReferenceElement> references, Set<String> named) {
        boolean unresolved = statement.isOnDemand() && imported.multiResolve(false).length == 0;
        String target = imported.getQualifiedName();
        for (PsiJavaCodeReferenceElement reference : references) {
            String name = reference.getReferenceName();
            if (!statement.isOnDemand()) {
                if (name != null && name.equals(imported.getReferenceName())) {
                    return true;
                }
                continue;
            }
            if (named.contains(name)) {
                continue;
            }
            JavaResolveResult[] results = reference.multiResolve(false);
            if (unresolved && results.length == 0) {
                return true;
            }
            for (JavaResolveResult result : results) {
                if (target != null && target.equals(container(result.getElement()))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The package or class a class or member is imported from on demand. */
    private static String container(PsiElement element) {
        if (element instanceof PsiClass aClass && aClass.getQualifiedName() != null) {
            return StringUtil.getPackageName(aClass.getQualifiedName());
        }
        if (element instanceof PsiMember member && member.getContainingClass() != null) {
            return member.getContainingClass().getQualifiedName();
        }
        return null;
    }

    /**
     * Puts a line break before the element where text of the file stands before it on its line: one between two
     * imports, a blank line before the first import (after the package statement) and before the class.
     */
    private static void startLine(PsiElement element) {
        PsiElement before = PsiTreeUtil.prevLeaf(element);
        if (before == null || before instanceof PsiWhiteSpace && before.getText().contains("\n")) {
            return;
        }
        PsiElement anchor = element;
        while (anchor.getPrevSibling() == null && !(anchor.getParent() instanceof PsiFile)) {
            anchor = anchor.getParent();
        }
        String lineBreak = anchor == element && element instanceof PsiImportStatementBase ? "\n" : "\n\n";
        if (before instanceof PsiWhiteSpace) {
            ((LeafElement) before.getNode()).replaceWithText(lineBreak);
        } else {
            CompositeElement parent = (CompositeElement) anchor.getParent().getNode();
            parent.addLeaf(TokenType.WHITE_SPACE, lineBreak, anchor.getNode());
        }
    }
}
