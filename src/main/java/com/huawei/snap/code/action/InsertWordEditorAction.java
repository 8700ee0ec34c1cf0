/*
 * Accepts a shown completion one word at a time. When completion inlays exist, swapAction takes
 * the current solution's text and finds the next word start in it. It inserts that prefix at the
 * caret in a write command and moves the caret past it. It then either re-renders the remainder as
 * new inlays or, when the whole text was inserted, disposes the inlays and initialises
 * NextEditComponentManager. isEnabled ties the feature to the "accept.by.word" bundle value.
 */
package com.huawei.snap.code.action;

import com.huawei.codeelf.common.CommonBundle;
import com.huawei.codemate.localcore.cache.CacheService;
import com.huawei.snap.chat.util.Threads;
import com.huawei.snap.code.completions.ReformatCompletion;
import com.huawei.snap.code.editor.CodePromptEditorManager;
import com.huawei.snap.code.editor.EditorRequestResult;
import com.huawei.snap.code.editor.EditorStatusService;
import com.huawei.snap.code.editor.PromptInlayRenderer;
import com.huawei.snap.nes.NextEditComponentManager;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * InsertWordEditorAction
 *
 */
public class InsertWordEditorAction extends SwapAction {
    /**
     * log
     */
    private static final Logger log = LoggerFactory.getLogger(InsertWordEditorAction.class);

    /**
     * Raised only across the caret move after a partial insert and lowered right after. Because it
     * is static and public, all instances share it.
     */
    public static boolean inProgress = false;

    /**
     * InsertWordEditorAction
     *
     * @param actionId actionId
     */
    public InsertWordEditorAction(String actionId) {
        super(actionId);
    }

    @Override
    public boolean swapCondition(@NotNull Editor editor, @NotNull Project project, @Nullable Caret caret, DataContext dataContext) {
        CodePromptEditorManager service = CodePromptEditorManager.getInstance();
        List<PromptInlayRenderer> inlayRenderers = service.collectInlays(editor, 0, Integer.MAX_VALUE);
        // Any completion inlay anywhere in the document is enough to take over.
        return !inlayRenderers.isEmpty();
    }

    @Override
    public void swapAction(@NotNull Editor editor, @NotNull Project project, @Nullable Caret caret, DataContext dataContext) {
        int editorOffset = editor.getCaretModel().getOffset();
        int promptOffset = 0;
        Optional<EditorRequestResult> requestResult = EditorStatusService.getInstance().getRequestResult(editor);
        if (requestResult.isPresent()) {
            EditorRequestResult editorRequestResult = requestResult.get();
            ReformatCompletion completion = editorRequestResult.getCurrentSolution();
            PsiDocumentManager documentManager = PsiDocumentManager.getInstance(project);
            // Completion lines are joined with newlines so that one word search can span them.
            String text = String.join("\n", completion.getTexts());
            if (text.isEmpty()) {
                return;
            }
            // Character checks use the completion text, while token boundaries come from the
            // editor highlighter positioned at the caret. Example: text "foo bar" gives 4, so "foo
            // " is inserted and "bar" remains; when no stop is found, the full length is returned
            // and the whole text is inserted.
            int nextWordStopOffset = EditorActionUtil.getNextWordStopOffset(text
                    , EditorActionUtil.WordBoundary.START
                    , editor.getHighlighter().createIterator(editorOffset)
                    , promptOffset
                    , text.length()
                    , false);
            Threads.writeCommand(project, () -> {
                String word = text.substring(0, nextWordStopOffset);
                editor.getDocument().replaceString(editorOffset, editorOffset, word);
                documentManager.commitDocument(editor.getDocument());
                // word is a prefix of text, so equality means the whole completion was inserted.
                if (!text.equals(word)) {
                    inProgress = true;
                }
                editor.getCaretModel().moveToOffset(editorOffset + nextWordStopOffset);
                inProgress = false;
                if (text.equals(word)) {
                    // The quick-trigger flag is cleared only around disposeInlays and then
                    // restored to its earlier value.
                    boolean duringQuickTrigger = CacheService.isDuringQuickTrigger();
                    CacheService.setQuickTrigger(false);
                    CodePromptEditorManager.getInstance().disposeInlays(editor, true);
                    CacheService.setQuickTrigger(duringQuickTrigger);
                    NextEditComponentManager.getInstance(project).init(editor);
                    return;
                }
                String fixedText = text.substring(nextWordStopOffset);
                // String.split drops trailing empty strings, so a remainder ending in newlines
                // loses those empty lines; for example, "bar\n" becomes ["bar"].
                @NotNull List<@NotNull String> newCompletionTexts = Arrays.stream(fixedText.split("\n")).collect(Collectors.toList());
                completion.setTexts(newCompletionTexts);
                completion.updateInlayMessages();
                CodePromptEditorManager.getInstance().insertInlays(completion, editorRequestResult.getRequest(), editor, true, true, true, false);
            });
        }
    }

    @Override
    public boolean isEnabled() {
        // Any bundle value other than "true", ignoring case, disables the action.
        return Boolean.parseBoolean(CommonBundle.message("accept.by.word"));
    }
}
