/*
 * Attaches a caret listener to each newly created editor that has a live project and that
 * CodePromptEditorManager reports as available. On every caret move the listener reports a
 * move-caret dotting event, disposes shown inlays unless a word insertion is in progress, and then
 * takes one of two paths. With no selection, if the document listener wants an inlay or the caret
 * just stepped over a closing bracket or quote, it restarts the quick start-stop flow. Otherwise
 * it reports completion-follow acceptance. The listener hangs off a disposable released with its
 * editor.
 */
package com.huawei.snap.code.editor;

import com.huawei.snap.code.action.InsertWordEditorAction;
import com.huawei.snap.code.util.CodeGenerationDottingUtil;
import com.huawei.snap.dotting.model.DottingSceneInfo;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.event.CaretEvent;
import com.intellij.openapi.editor.event.CaretListener;
import com.intellij.openapi.editor.event.EditorFactoryEvent;
import com.intellij.openapi.editor.event.EditorFactoryListener;
import com.intellij.openapi.editor.ex.util.EditorUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Editor Listener.
 *
 */
public class SpiritEditorListener implements EditorFactoryListener {

    /**
     * Closing characters checked just before the caret by isOverMatchPair.
     */
    private static final Set<String> matchPairRight = Set.of(")", "]", "}", ">", "'", "\"");

    /**
     * override editorCreated.
     *
     * @param event EditorFactoryEvent
     */
    @Override
    public void editorCreated(@NotNull EditorFactoryEvent event) {
        Editor editor = event.getEditor();
        Project project = editor.getProject();
        if (project == null || project.isDisposed() || !CodePromptEditorManager.getInstance().isAvailable(editor)) {
            return;
        }
        // Tying the disposable to the editor removes the caret listener when the editor is
        // released; without it the listener would outlive the editor.
        Disposable editorDisposable = Disposer.newDisposable("copilotEditorListener");
        EditorUtil.disposeWithEditor(editor, editorDisposable);
        editor.getCaretModel().addCaretListener(new SpiritCaretListener(editor), editorDisposable);
    }

    private static final class SpiritCaretListener implements CaretListener {

        @NotNull
        private final Editor editor;

        public SpiritCaretListener(@NotNull Editor editor) {
            this.editor = editor;
        }

        /**
         * Disposes shown inlays on caret move and may trigger a new completion.
         *
         * @param event CaretEvent
         */
        @Override
        public void caretPositionChanged(@NotNull CaretEvent event) {
            Project project = editor.getProject();
            if (project == null || project.isDisposed()) {
                return;
            }
            CodeGenerationDottingUtil.dottingRequest(editor, DottingSceneInfo.MOVE_CARET.getSceneInfo());
            // While an insert-word action is running, its inlays are kept so the move it causes
            // does not erase them.
            if (!InsertWordEditorAction.inProgress) {
                CodePromptEditorManager.getInstance().disposeInlays(editor, true);
            }
            Caret caret = event.getCaret();
            // Both the inlay request and the closing-pair step are ignored when a selection exists
            // or the caret is null.
            if ((EditorDocumentListener.isNeedInlay() || isOverMatchPair(event)) &&
                    caret != null && !caret.hasSelection()) {
                EditorDocumentListener.processQuickStartStop(editor);
                // Returning here means a restarted start-stop flow never also reports
                // completion-follow acceptance for the same move.
                return;
            }
            CodeGenerationDottingUtil.completionFollowDottingAccept(editor);
        }

        /**
         * True only for a one-column step right on the same line whose passed character is a
         * closing pair, e.g. the caret moves from column 4 to 5 over ")". The offset >= 1 guard
         * keeps the substring from starting at -1 at the document start.
         */
        private boolean isOverMatchPair(CaretEvent event) {
            if ((event.getOldPosition().line == event.getNewPosition().line)
                    && (event.getOldPosition().column == event.getNewPosition().column - 1)) {
                int offset = event.getCaret().getOffset();
                if (offset >= 1) {
                    String changedText = editor.getDocument().getText().substring(offset - 1, offset);
                    return matchPairRight.contains(changedText);
                }
            }

            return false;
        }
    }
}
