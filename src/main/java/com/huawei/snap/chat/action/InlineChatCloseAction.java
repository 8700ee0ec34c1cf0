/*
 * Closes the inline chat session, optionally restoring the original code. A static closing flag
 * makes repeated calls return while earlier work is still queued. The close itself runs later on
 * the UI thread, where it stops any generating answer, removes the chat inlay, and may rebuild and
 * insert the original text with the accepted diffs reapplied. It then records the user's choice,
 * tears down the diff and panel state and refocuses the editor.
 */
package com.huawei.snap.chat.action;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.model.TextDetail;
import com.huawei.snap.chat.components.ChatMessageService;
import com.huawei.snap.chat.inline.InlineChatHTMLPanel;
import com.huawei.snap.chat.inline.InlineChatHTMLPanelRenderer;
import com.huawei.snap.chat.inline.InlineChatHtml;
import com.huawei.snap.chat.inline.InlineChatQuestionType;
import com.huawei.snap.chat.inline.InlineChatService;
import com.huawei.snap.chat.inline.diff.DiffInfo;
import com.intellij.diff.tools.util.text.LineOffsets;
import com.intellij.diff.tools.util.text.LineOffsetsUtil;
import com.intellij.diff.util.DiffUtil;
import com.intellij.diff.util.Range;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class InlineChatCloseAction extends InlineChatBaseAction {
    /**
     * The flag is set on entry to performClose and cleared at both returns of the queued task;
     * while it is true, further close requests return immediately.
     */
    private static boolean closing = false;

    public InlineChatCloseAction() {
        super(I18nBundle.message("chat.inline.close"));
        getTemplatePresentation().setText(I18nBundle.message("chat.inline.close.keymap"));
    }


    @Override
    public void actionPerformedImpl(Project project, Editor editor, TextDetail myTextDetail, @NotNull AnActionEvent e) {
        // Restoration is attempted only when the document is writable; the accept action passes
        // false instead.
        performClose(project, editor, myTextDetail, e, editor.getDocument().isWritable());
    }

    public static void performClose(Project project, Editor editor, TextDetail myTextDetail, AnActionEvent e, boolean insertInitialText) {
        if (isClosing()) {
            return;
        }
        setClosing(true);
        ApplicationManager.getApplication().invokeLater(
            () -> {
                InlineChatService service = InlineChatService.getInstance(project);
                // The question type is reset to EditSelection first, even when the panel turns out
                // to be unavailable.
                service.setQuestionType(InlineChatQuestionType.EditSelection.getType());
                if (service.isInlineChatGenerating()) {
                    ChatMessageService.getInstance().stopAnswer(project, true);
                }
                // With no panel there is nothing to tear down, but the flag must still be cleared
                // or every later close would be ignored.
                if (!service.isPanelAvailable()) {
                    setClosing(false);
                    return;
                }
                InlineChatHTMLPanel panel = service.getPanel();
                Optional<Inlay<?>> inlineChatInlay = InlineChatHTMLPanelRenderer.getInlineChatInlay(editor);
                if (inlineChatInlay.isPresent()) {
                    inlineChatInlay.ifPresent(Disposable::dispose);
                }
                service.setLastChatOwnerFile(null);
                String patched = "";
                if (insertInitialText) {
                    String completeText = service.getInitialText().getCompleteText();
                    // Accepted diffs are converted to Range objects and sorted by their start line
                    // on the original side (side 1).
                    List<Range> ranges = service.getLastAcceptedDiffs()
                        .stream()
                        .map(DiffInfo::getLineFragment)
                        .map(it -> new Range(it.getStartLine1(), it.getEndLine1(),
                            it.getStartLine2(), it.getEndLine2()))
                        .sorted(Comparator.comparingInt(o -> o.start1))
                        .collect(Collectors.toList());

                    // The editor text inside the inline selection serves as the modified side of
                    // the diff.
                    @NotNull TextRange selection = InlineChatHtml.getInlineSelection(editor, null);
                    String insertedAndFormattedText = editor.getDocument()
                        .getText()
                        .substring(selection.getStartOffset(), selection.getEndOffset());
                    LineOffsets lineOffsets1 = LineOffsetsUtil.create(completeText);
                    LineOffsets lineOffsets2 = LineOffsetsUtil.create(insertedAndFormattedText);
                    try {
                        patched = DiffUtil.applyModification(completeText, lineOffsets1, insertedAndFormattedText,
                            lineOffsets2, ranges);
                    } catch (Throwable ignored) {
                    }
                    // Any failure while patching, or an empty result, falls back to the untouched
                    // original text.
                    if (StringUtils.isEmpty(patched)) {
                        patched = completeText;
                    }
                    InlineChatHtml.insertText(
                        patched,
                        project,
                        true,
                        false);
                }
                // When restoring, the patched text is recorded; otherwise the panel editor's
                // inline selection is recorded, if there is one.
                if (insertInitialText) {

                    service.recordUserBehavior(true, patched);
                } else {
                    TextDetail textDetail = InlineChatHtml.getSelectedInlineTextDetail(panel.getEditor());
                    if (textDetail != null) {
                        service.recordUserBehavior(false, textDetail.getCompleteText());
                    }
                }
                // Editor highlights and the diff are cleared before the panel is detached, reset
                // and switched back to query mode. After that, cached diffs, the pending insert
                // and regenerations are dropped, with the index set to -1 and pagination set to
                // (false, 0, -1).
                editor.getMarkupModel().removeAllHighlighters();
                InlineChatHtml.removeDiff(editor);
                panel.removeFromEditor(editor);
                panel.postMessage("text", "");
                panel.postMessage("turnToQuery");
                service.clearDiffCache();
                service.setLastTextToInsert(null);
                service.getRegenerates().clear();
                service.setSelectedRegenIndex(-1);
                panel.updatePagination(false, 0, -1);
                editor.getContentComponent().requestFocus();

                setClosing(false);
            });
    }

    public static boolean isClosing() {
        return closing;
    }

    public static void setClosing(boolean closing) {
        InlineChatCloseAction.closing = closing;
    }
}
