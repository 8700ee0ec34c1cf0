/* Stand-in for the IntelliJ Platform's GotoDeclarationHandler (not in the kotlin-compiler jar): its extension point and lookup. */
package com.intellij.codeInsight.navigation.actions;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiElement;

public interface GotoDeclarationHandler {
    ExtensionPointName<GotoDeclarationHandler> EP_NAME = ExtensionPointName.create("com.intellij.gotoDeclarationHandler");

    PsiElement[] getGotoDeclarationTargets(PsiElement sourceElement, int offset, Editor editor);
}
