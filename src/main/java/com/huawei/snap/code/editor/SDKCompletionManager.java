/*
 * Application-level service that keeps the latest set of completion inlays together with its
 * editor and triggering request, and draws them into the editor when asked. setCompletionInlay has
 * to be called before showInlay can draw anything, and showInlay draws only while the caret is
 * still at the request's offset. It may first add a summary block built from the editor's stored
 * request result, then adds one inlay per stored suggestion at the caret, using the suggestion's
 * type to pick an inline, block or after-line-end element. The check flag is only stored and
 * returned; showInlay never reads it.
 */
package com.huawei.snap.code.editor;

import com.huawei.codeelf.common.settings.CommonSwitchEnum;
import com.huawei.snap.code.completions.EditorRequest;
import com.huawei.snap.code.completions.SpiritEditorInlay;
import com.huawei.snap.code.completions.exception.OperationalException;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.editor.InlayModel;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SDKCompletionManager {

    /**
     * Stays null until setCompletionInlay runs, and showInlay returns early while it is null.
     */
    private List<SpiritEditorInlay> editorInlays;
    private static final Logger log = LoggerFactory.getLogger(SDKCompletionManager.class);
    private Editor editor;

    private EditorRequest request;
    private boolean check = false;

    public static SDKCompletionManager getInstance() {
        return ApplicationManager.getApplication().getService(SDKCompletionManager.class);
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public boolean getCheck() {
        return check;
    }

    public void setCompletionInlay(List<SpiritEditorInlay> editorInlays, Editor editor, EditorRequest request) {
        this.editorInlays = editorInlays;
        this.editor = editor;
        this.request = request;
    }

    /**
     * Replaces only the editor and keeps the inlays and request from the last setCompletionInlay
     * call, so a later showInlay draws those into this editor if the caret offset matches.
     */
    public void SetTipsInlay(Editor editor) {
        this.editor = editor;
    }

    public void showInlay() {
        try {
            if (editor == null || editorInlays == null) {
                return;
            }
            int triggerOffset = request.getOffset();
            int nowOffset = editor.getCaretModel().getOffset();
            // For a request at offset 120 with the caret now at 121, nothing is drawn, so
            // suggestions never appear at a position other than the one they were requested for.
            if (nowOffset != triggerOffset) {
                return;
            }
            InlayModel inlayModel = editor.getInlayModel();
            // index is passed to InlayUtils as the priority offset: 0 for the summary block, then
            // 1, 2 and so on for the suggestions.
            int index = 0;

            // If this editor has no stored request result, nothing is added at all, including the
            // suggestion inlays.
            Optional<EditorRequestResult> requestResult = EditorStatusService.getInstance().getRequestResult(editor);
            if (requestResult.isPresent()) {

                EditorRequestResult editorRequestResult = requestResult.get();
                int countSize = editorRequestResult.getCompletionSize();
                // The completion count goes up by one before it reaches the renderer, so a count
                // of 0 is passed as 1.
                int chooseCount = editorRequestResult.getCompletionCount() + 1;
                String score = editorRequestResult.getScore();

                ShowAllTipsPromptInlayRenderer tipsPromptInlayRenderer = new ShowAllTipsPromptInlayRenderer(countSize,
                        chooseCount, score, editor, false, "");
                int beforeOffset = editor.getCaretModel().getOffset() - 1;
                int renderLineNumber = editor.getDocument().getLineNumber(beforeOffset);

                // 主动触发下需要额外找上一行的起始位置，被动触发不需要
                if (editorRequestResult.getRequest().getProactivelyTrigger() && renderLineNumber > 0) {
                    beforeOffset = editor.getDocument().getLineStartOffset(renderLineNumber - 1);
                }
                Inlay<PromptInlayRenderer> editorInlay = null;
                // The summary block is added only when the stored toolbar-switch setting equals
                // the disable value; otherwise editorInlay is still null when the loop starts.
                if (CommonSwitchEnum.disable.value.equals(PropertiesComponent.getInstance().getValue(
                    "com.huawei.code.spirit.ui.settings.SettingsPanel.codeGenToolbarSwitch"))) {
                    editorInlay =
                        inlayModel.addBlockElement(beforeOffset, InlayUtils.createBlockProperties(index),
                            tipsPromptInlayRenderer);
                    if (editorInlay != null) {
                        tipsPromptInlayRenderer.setInlay(editorInlay);
                    }
                }
                // Suggestion priorities start at index 1 whether or not the summary block was
                // added.
                index = 1;
                for (SpiritEditorInlay inlay : editorInlays) {
                    // newOffset - 1 below is just the current caret offset, so each suggestion
                    // attaches at the caret.
                    int newOffset = editor.getCaretModel().getOffset() + 1;
                    DefaultPromptInlayRenderer renderer =
                            new DefaultPromptInlayRenderer(request, inlay.getType(),
                                    inlay.getLines());
                    switch (inlay.getType()) {
                        case INLINE:
                            editorInlay =
                                    inlayModel.addInlineElement(newOffset - 1,
                                            InlayUtils.createInlineProperties(index),
                                            renderer);
                            break;
                        case BLOCK:
                            editorInlay = inlayModel.addBlockElement(newOffset - 1,
                                    InlayUtils.createBlockProperties(index),
                                    renderer);
                            break;
                        case AFTER_LINE_END:
                            editorInlay =
                                    inlayModel.addAfterLineEndElement(newOffset - 1,
                                            InlayUtils.createAfterLineEndProperties(index),
                                            renderer);
                            break;
                        // Any other type throws; the catch below logs it, and inlays added earlier
                        // in the loop stay in the editor.
                        default:
                            throw new OperationalException("not support inlay type");
                    }
                    // The add methods may return null, in which case the renderer gets no inlay
                    // reference, but index still moves on.
                    if (editorInlay != null) {
                        renderer.setInlay(editorInlay);
                    }
                    index++;
                }
            }
        } catch (Exception ex) {
            // Every failure is logged and swallowed here, so callers such as the lookup listener
            // never see an exception.
            log.error("show inlay failed: ", ex);
        }
    }
}
