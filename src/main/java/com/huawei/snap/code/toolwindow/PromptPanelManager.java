package com.huawei.snap.code.toolwindow;

import com.huawei.snap.code.action.ProactivelyTriggerCodeRegeneration;
import com.huawei.snap.code.completions.ReformatCompletion;
import com.huawei.snap.code.editor.CodePromptEditorManager;
import com.huawei.snap.code.editor.EditorRequestResult;
import com.huawei.snap.code.editor.EditorStatusService;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.ui.playback.commands.ActionCommand;

import java.awt.event.InputEvent;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class helps prompt panel to interact with the inlays in editor
 */
public class PromptPanelManager {
    /**
     * Application-level service: one instance is shared by every project and editor, so per-editor
     * state lives in EditorStatusService, not here.
     */
    private static final Logger log = LoggerFactory.getLogger(PromptPanelManager.class);

    @NotNull
    public static PromptPanelManager getInstance() {
        return ApplicationManager.getApplication().getService(PromptPanelManager.class);
    }

    /**
     * To show the previous inlay set in editor
     * 1. get result from EditorRequestResult by using Editor
     * 2. check if there is any previous solution
     * 3. get the previous solution
     * 4. show the previous completion
     *
     * @param editor current editor
     */
    public void showPrevInlaySet(@NotNull Editor editor) {
        // No stored request result means no completion was shown in this editor, so there is
        // nothing to page through and the call is a no-op.
        Optional<EditorRequestResult> requestResult = EditorStatusService.getInstance().getRequestResult(editor);
        if (requestResult.isEmpty()) {
            return;
        }
        EditorRequestResult editorRequestResult = requestResult.get();
        if (editorRequestResult.hasPrevSolution()) {
            // getPrevSolution takes the editor, so the solution it returns is the one inserted
            // below; hasPrevSolution is checked first so this is never called at the first
            // solution.
            ReformatCompletion prevSolution = editorRequestResult.getPrevSolution(editor);
            CodePromptEditorManager.getInstance()
                    .insertInlays(prevSolution, editorRequestResult.getRequest(), editor, true, true, true, false);
        }
    }

    /**
     * To show the next inlay set in editor
     * 1. get result from EditorRequestResult by using Editor
     * 2. check if there is any next solution
     * 3. get the next solution
     * 4. show the next completion
     *
     * @param editor current editor
     */
    public void showNextInlaySet(@NotNull Editor editor) {
        Optional<EditorRequestResult> requestResult = EditorStatusService.getInstance().getRequestResult(editor);
        if (requestResult.isEmpty()) {
            return;
        }
        EditorRequestResult editorRequestResult = requestResult.get();
        if (editorRequestResult.hasNextSolution()) {
            // Mirrors showPrevInlaySet; hasNextSolution guards against stepping past the last
            // solution.
            ReformatCompletion nextSolution = editorRequestResult.getNextSolution(editor);
            CodePromptEditorManager.getInstance()
                    .insertInlays(nextSolution, editorRequestResult.getRequest(), editor, true, true, true, false);
        }
    }

    /**
     * To regenerate code
     * 1. get EditorRequestResult by editor
     * 2. hand the stored result over to the regeneration action
     * 3. call regenerate()
     *
     * @param editor current editor
     */
    public void regenerateCode(@NotNull Editor editor) {
        // Without a stored result there is no request to regenerate from, so the action is never
        // fired.
        Optional<EditorRequestResult> requestResult = EditorStatusService.getInstance().getRequestResult(editor);
        if (requestResult.isEmpty()) {
            return;
        }
        // get the stored result
        EditorRequestResult editorRequestResult = requestResult.get();
        // set regeneration request data
        ProactivelyTriggerCodeRegeneration.setEditorRequestResult(editorRequestResult);
        // regenerate code
        regenerate();
    }

    // regenerate code
    private void regenerate() {
        // The id must match the registered action id exactly; a mismatch is only logged, and
        // regeneration silently does nothing.
        String CodeRegenerationActionId = "codespirit.regenerate";
        AnAction action = ActionManager.getInstance().getAction(CodeRegenerationActionId);
        if (action == null) {
            log.error("Action not found for actionId: {}", CodeRegenerationActionId);
            return;
        }
        // The event is built before the invokeLater so the deferred call reuses it.
        InputEvent inputEvent = ActionCommand.getInputEvent(CodeRegenerationActionId);
        // Deferred to the event dispatch thread; tryToExecute runs the action there, and the
        // result set just before is read by the action at that later time.
        ApplicationManager.getApplication().invokeLater(
                () -> ActionManager.getInstance().tryToExecute(action, inputEvent, null, null, true));
    }
}
