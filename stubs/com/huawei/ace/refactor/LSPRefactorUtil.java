/*
 * Stand-in for the ArkTS language plug-in's LSPRefactorUtil (go to definition through its language server): resolves a
 * name by its text to the declaration of that name in the same file (class, struct, interface, enum, type alias,
 * namespace, function, method, field, variable). Returns the name token of the declaration, or null.
 */
package com.huawei.ace.refactor;

import com.huawei.ace.language.psi.JavaScriptIdentifierName;
import com.huawei.ace.language.psi.JavaScriptNamedElement;
import com.huawei.ace.language.psi.query.JavaScriptFunction;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;

public final class LSPRefactorUtil {
    private LSPRefactorUtil() {
    }

    public static PsiElement getDefinitionElement(PsiElement element) {
        if (element == null || element.getContainingFile() == null) {
            return null;
        }
        String name = element.getText().trim();
        if (!name.matches("[A-Za-z_$][\\w$]*")) {
            JavaScriptIdentifierName identifier = element instanceof JavaScriptIdentifierName
                ? (JavaScriptIdentifierName) element
                : PsiTreeUtil.findChildOfType(element, JavaScriptIdentifierName.class);
            if (identifier == null) {
                return null;
            }
            name = identifier.getText();
        }
        PsiFile file = element.getContainingFile();
        for (JavaScriptIdentifierName candidate : PsiTreeUtil.findChildrenOfType(file, JavaScriptIdentifierName.class)) {
            PsiElement owner = candidate.getParent();
            boolean declares = owner instanceof JavaScriptNamedElement || owner instanceof JavaScriptFunction;
            if (declares && name.equals(candidate.getText())
                && PsiTreeUtil.getChildOfType(owner, JavaScriptIdentifierName.class) == candidate) {
                return candidate.getFirstChild();
            }
        }
        return null;
    }
}
