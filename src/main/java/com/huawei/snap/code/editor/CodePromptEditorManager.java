/*
 * Declares the application service contract for showing code completions as editor inlays:
 * checking an editor, counting, collecting, inserting, applying and disposing inlays, and reacting
 * to edits. getInstance looks the implementation up in the application's service container, so
 * callers share the registered instance. Most methods carry @RequiresEdt and must run on the event
 * dispatch thread. The two insert methods and isIgnoredKeyboardEvent carry no such mark. Extending
 * Disposable lets the platform dispose the service.
 */
package com.huawei.snap.code.editor;

import com.huawei.codeelf.common.TriggerPoint;
import com.huawei.snap.code.completions.EditorRequest;
import com.huawei.snap.code.completions.ReformatCompletion;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.util.concurrency.annotations.RequiresEdt;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface CodePromptEditorManager extends Disposable {

    @NotNull
    static CodePromptEditorManager getInstance() {
        return ApplicationManager.getApplication().getService(CodePromptEditorManager.class);
    }

    @RequiresEdt
    boolean isAvailable(@NotNull final Editor editor);

    @RequiresEdt
    long countCompletionInlays(@NotNull final Editor editor, @NotNull TextRange range);

    @RequiresEdt
    void applyCompletion(@NotNull final Project project, @NotNull final Editor editor);

    @RequiresEdt
    void disposeInlays(@NotNull final Editor editor, final boolean exactMatch);

    /**
     * The TriggerPoint taken here is the imported common class, not the completions.trigger one,
     * so the two cannot be passed in place of each other.
     */
    @RequiresEdt
    void editorModified(@NotNull final Editor editor, final TriggerPoint triggerPoint, final boolean isAboveTextChanged,
                        final boolean isFollowingTextChanged, final boolean isSameOffset, final boolean isNewLine, final String mode);

    void insertInlays(@NotNull final ReformatCompletion reformatCompletion, @NotNull final EditorRequest editorRequest,
                      @NotNull final Editor editor, final boolean isSameLine, final boolean needNewLine, final boolean isSameOffset, final boolean isNewLine);

    /**
     * Unlike insertInlays, it takes no ReformatCompletion and no isNewLine flag.
     */
    void insertInlaysNew(@NotNull final EditorRequest editorRequest,
                         @NotNull final Editor editor, final boolean isSameLine, final boolean needNewLine, final boolean isSameOffset);

    @NotNull
    @RequiresEdt
    List<PromptInlayRenderer> collectInlays(@NotNull final Editor editor, final int beginIndex, int endIndex);

    boolean isIgnoredKeyboardEvent(@NotNull final Editor editor);
}
