/*
 * Stand-in for the ArkTS language plug-in's JavaScriptElementGenerator: makes PSI elements from text with the
 * stand-in parser.
 */
package com.huawei.ace.language.postfix;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.util.PsiTreeUtil;

public final class JavaScriptElementGenerator {
    private final Project project;

    private JavaScriptElementGenerator(Project project) {
        this.project = project;
    }

    public static JavaScriptElementGenerator getInstance(Project project) {
        return new JavaScriptElementGenerator(project);
    }

    /** Parses the text as a file of the language and gives its first element of the type (null if none). */
    public <T extends PsiElement> T createFromText(Class<T> type, Language language, String text) {
        PsiFile file = PsiFileFactory.getInstance(project).createFileFromText("generated", language, text);
        return PsiTreeUtil.findChildOfType(file, type);
    }
}
