/*
 * Stand-in for the Go language plug-in's PSI file of a Go source.
 */
package com.goide.psi;

import com.goide.GoFileType;
import com.goide.GoLanguage;
import com.intellij.extapi.psi.PsiFileBase;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;

public class GoFile extends PsiFileBase {
    public GoFile(FileViewProvider viewProvider) {
        super(viewProvider, GoLanguage.INSTANCE);
    }

    @Override
    public FileType getFileType() {
        return GoFileType.INSTANCE;
    }

    @Override
    public boolean isWritable() {
        return true;
    }

    /** The name in the package clause. */
    public String getPackageName() {
        for (PsiElement child = getFirstChild(); child != null; child = child.getNextSibling()) {
            String text = child.getText().trim();
            // Reads the name from the raw text of a top-level child starting with "package ", not
            // from a parsed package clause element as the plug-in does.
            if (text.startsWith("package ")) {
                return text.substring("package ".length()).trim();
            }
        }
        return null;
    }

    public List<GoImportSpec> getImports() {
        return new java.util.ArrayList<>(PsiTreeUtil.findChildrenOfType(this, GoImportSpec.class));
    }

    public List<GoFunctionDeclaration> getFunctions() {
        return PsiTreeUtil.getChildrenOfTypeAsList(this, GoFunctionDeclaration.class);
    }

    public List<GoMethodDeclaration> getMethods() {
        return PsiTreeUtil.getChildrenOfTypeAsList(this, GoMethodDeclaration.class);
    }
}
