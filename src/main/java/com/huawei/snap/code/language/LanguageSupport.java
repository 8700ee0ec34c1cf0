/*
 * Defines the contract that language plugins register under the com.huawei.code.language extension
 * point. find returns the first registered implementation whose isAvailable accepts a PSI file,
 * and that implementation then decides whether an editor change can trigger a completion and
 * re-indents text for a request.
 */
package com.huawei.snap.code.language;

import com.huawei.codeelf.common.TriggerPoint;
import com.huawei.snap.code.completions.EditorRequest;
import com.intellij.lang.Language;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Supports of different language
 */
public interface LanguageSupport {
    /**
     * When several implementations accept a file, their order in this extension point decides
     * which one find returns.
     */
    ExtensionPointName<LanguageSupport> EP = new ExtensionPointName<>("com.huawei.code.language");

    @Nullable
    static LanguageSupport find(@NotNull PsiFile file) {
        // Returns null when no registered implementation accepts the file.
        return EP.findFirstSafe(support -> support.isAvailable(file));
    }

    boolean isAvailable(@NotNull PsiFile file);

    Language getLanguage();

    Optional<TriggerPoint> canTrigger(Editor editor, int preLineEndOffset, int newLineOffset, boolean proactivelyTrigger);

    boolean canTriggerAPI(Editor editor, DocumentEvent event);

    List<String> replaceLeadingTabsByIdea(String documentText, @NotNull EditorRequest request, Project project);
}
