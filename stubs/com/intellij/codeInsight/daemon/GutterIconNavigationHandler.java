/* Stand-in for the IntelliJ Platform's GutterIconNavigationHandler (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.codeInsight.daemon;

import com.intellij.psi.PsiElement;

import java.awt.event.MouseEvent;

public interface GutterIconNavigationHandler<T extends PsiElement> {
    void navigate(MouseEvent event, T element);
}
