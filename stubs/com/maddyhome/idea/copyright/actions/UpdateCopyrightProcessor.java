/* Stand-in for the Copyright plug-in's UpdateCopyrightProcessor (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.maddyhome.idea.copyright.actions;

import com.intellij.copyright.CopyrightManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.maddyhome.idea.copyright.CopyrightProfile;

/** Puts the project's copyright notice as a block comment at the top of a file that does not start with it. */
public class UpdateCopyrightProcessor {
    private final Project project;

    private final PsiFile file;

    public UpdateCopyrightProcessor(Project project, Module module, PsiFile file) {
        this.project = project;
        this.file = file;
    }

    public void run() {
        CopyrightProfile profile = CopyrightManager.getInstance(project).getCopyrightOptions(file);
        Document document = PsiDocumentManager.getInstance(project).getDocument(file);
        if (profile == null || document == null) {
            return;
        }
        String comment = "/*\n * " + profile.getNotice().replace("\n", "\n * ") + "\n */\n";
        if (!document.getText().startsWith(comment)) {
            document.replaceString(0, 0, comment);
            PsiDocumentManager.getInstance(project).commitDocument(document);
        }
    }
}
