/* Stand-in for the IntelliJ Platform's IntentionAction (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.codeInsight.intention;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

/** An entry of the editor's Alt+Enter menu. */
public interface IntentionAction {
    String getText();

    String getFamilyName();

    boolean isAvailable(Project project, Editor editor, PsiFile file);

    void invoke(Project project, Editor editor, PsiFile file);

    default boolean startInWriteAction() {
        return true;
    }
}
