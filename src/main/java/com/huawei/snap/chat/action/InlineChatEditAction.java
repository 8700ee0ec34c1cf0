/*
 * Opens an inline chat panel above the selected lines of an editor. update hides the action while
 * the panel is already shown in the same editor, and disables it until the project's chat manager
 * reports done. actionPerformedImpl tears down any panel still shown in another editor and checks
 * the browser-backed panel. It then marks the widened selection and inserts a block inlay rendered
 * above its first line. The project's InlineChatService holds the shared state: the panel, the
 * owning file, the diff cache and the regeneration list, which closeExistingInlineChat resets
 * before the panel moves.
 */
package com.huawei.snap.chat.action;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.model.TextDetail;
import com.huawei.codeelf.common.model.TextPosition;
import com.huawei.codeelf.common.util.IdePopupUtil;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.SelectUtil;
import com.huawei.snap.chat.aspect.RequireLogin;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.components.ChatMessageService;
import com.huawei.snap.chat.inline.InlineChatHTMLPanel;
import com.huawei.snap.chat.inline.InlineChatHTMLPanelRenderer;
import com.huawei.snap.chat.inline.InlineChatHtml;
import com.huawei.snap.chat.inline.InlineChatQuestionType;
import com.huawei.snap.chat.inline.InlineChatService;
import com.intellij.ide.impl.TrustedProjects;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.editor.InlayProperties;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InlineChatEditAction extends InlineChatBaseAction {
    private static final Logger log = LoggerFactory.getLogger(InlineChatEditAction.class);

    /**
     * The title is the plugin name, a colon and the localized label.
     */
    public InlineChatEditAction() {
        super(PluginInfoUtils.getPluginName() + ": " + I18nBundle.message("chat.inline.show"));
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        Project project = e.getProject();
        if (project == null) {
            e.getPresentation().setEnabledAndVisible(false);
            return;
        }
        // When the event carries no editor, the project's selected text editor is used instead, so
        // the action also works from places without editor context.
        Editor editor = e.getData(CommonDataKeys.EDITOR);
        if (editor == null) {
            editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
        }
        if (!shouldBeAvailable(editor)) {
            e.getPresentation().setEnabledAndVisible(false);
            return;
        }
        InlineChatService manager = InlineChatService.getInstance(project);
        // hide is true only when a panel is shown and attached to this very editor, so the action
        // cannot reopen a panel already in view there.
        boolean hide = manager.isInlineChatShown() && manager.getPanel() != null &&
                manager.getPanel().getEditor() != null && editor != null &&
                manager.getPanel().getEditor().equals(editor);
        e.getPresentation().setVisible(!hide);
        // Enabling also requires the chat manager to be done, so no new inline chat starts while
        // an answer is still being produced.
        e.getPresentation().setEnabled(!hide && editor != null
                && ChatMessageManager.getInstance(project).isDone());
    }

    @Nullable
    @Override
    public TextDetail getTextDetail(Editor editor) {
        // With no selection detail the method returns null, and the caller falls back to an empty
        // detail.
        TextDetail textDetail = SelectUtil.getSelectedTextDetail(editor);
        if (textDetail == null) {
            return null;
        }
        TextPosition textPosition = textDetail.getPosition();
        textPosition.setSelectionStart(editor.getDocument().getLineStartOffset(textPosition.getStartLine()));
        textPosition.setSelectionEnd(editor.getDocument().getLineEndOffset(textPosition.getEndLine()));
        // The complete text is the document substring over that widened range, not the raw
        // selection.
        textDetail.setCompleteText(new TextRange(textPosition.getSelectionStart(), textPosition.getSelectionEnd()).substring(editor.getDocument().getText()));
        return textDetail;
    }

    @RequireLogin
    @Override
    public void actionPerformedImpl(Project project, Editor editor, TextDetail myTextDetail,
            @NotNull AnActionEvent e) {
        // Untrusted projects get no inline chat at all.
        if (!TrustedProjects.isTrusted(project)) {
            return;
        }

        InlineChatService manager = InlineChatService.getInstance(project);
        // Any panel shown in another editor is closed first, because the single panel is about to
        // move to this editor.
        closeExistingInlineChat(manager, editor);
        if (!manager.isCefBrowserAvailable()) {
            log.info("browser is not available， start to refresh");
            manager.refreshPanel();
        }

        if (!manager.isPanelAvailable()) {
            log.info("panel is not available");
            return;
        }

        // A chat still reported as shown but with no owner file ends the action without attaching
        // the panel again.
        if (manager.isInlineChatShown() && manager.getLastChatOwnerFile() == null) {
            return;
        }

        // The length check uses the live selection model, not the widened whole-line range.
        int length = editor.getSelectionModel().getSelectionEnd() - editor.getSelectionModel().getSelectionStart();
        if (length > InlineChatHtml.MAX_SELECTION_LENGTH) {
            NotificationUtil.warn(project, PluginInfoUtils.getPluginName(),
                    I18nBundle.message("chat.inline.selection.warning"), null);
            return;
        }

        // Popups and existing highlighters are cleared so that only the highlight added by
        // addInlineSelection remains.
        IdePopupUtil.closeAllPopups();
        editor.getMarkupModel().removeAllHighlighters();

        InlineChatHTMLPanelRenderer renderer = new InlineChatHTMLPanelRenderer(editor);
        InlineChatHTMLPanel panel = manager.getPanel();
        InlayProperties inlayProperties = new InlayProperties().showAbove(true);

        // Without a selection, emptyTextDetail supplies the position used for the range and the
        // inlay.
        TextDetail textDetail = myTextDetail != null ? myTextDetail : emptyTextDetail(editor);
        TextPosition textPosition = textDetail.getPosition();
        TextRange textRange = TextRange.create(textPosition.getSelectionStart(), textPosition.getSelectionEnd());
        InlineChatHtml.addInlineSelection(editor, textRange);
        // The editor selection is dropped after marking, so the added highlight replaces it
        // visually.
        editor.getSelectionModel().removeSelection();

        // The inlay is anchored at the start of the widened range, and showAbove places the panel
        // above the first selected line.
        renderer.setOffset(textRange.getStartOffset());
        editor.getInlayModel().addBlockElement(renderer.getOffset(), inlayProperties, renderer);
        panel.addToEditor(editor);
        // The owner file is read from the editor's data context, and the cast requires the editor
        // to be an EditorImpl.
        manager.setLastChatOwnerFile(((EditorImpl) editor).getDataContext().getData(PlatformDataKeys.VIRTUAL_FILE));

        // The initial text is set last, after the panel is attached to the editor.
        manager.setInitialText(textDetail);
    }

    /**
     * Runs only when a chat is shown in an editor other than newEditor; otherwise the current
     * panel is left as it is.
     */
    private void closeExistingInlineChat(InlineChatService manager, Editor newEditor) {
        if (!manager.isInlineChatShown()) {
            return;
        }
        InlineChatHTMLPanel panel = manager.getPanel();
        Editor editor = panel.getEditor();
        if (editor == null || editor == newEditor) {
            return;
        }
        // A running answer is stopped before its panel is removed.
        if (manager.isInlineChatGenerating()) {
            ChatMessageService.getInstance().stopAnswer(manager.getProject(), true);
        }
        // Disposing the inlay, detaching the panel and removing highlights and diff clear every
        // trace from the old editor.
        Optional<Inlay<?>> inlay = InlineChatHTMLPanelRenderer.getInlineChatInlay(editor);
        inlay.ifPresent(Disposable::dispose);
        panel.removeFromEditor(editor);
        editor.getMarkupModel().removeAllHighlighters();
        InlineChatHtml.removeDiff(editor);
        manager.setLastChatOwnerFile(null);
        // Question type, diff cache, pending insertion and regenerations are reset; the index -1
        // and pagination (false, 0, -1) mean no regeneration is selected.
        manager.setQuestionType(InlineChatQuestionType.EditSelection.getType());
        manager.clearDiffCache();

        manager.setLastTextToInsert(null);
        manager.getRegenerates().clear();
        manager.setSelectedRegenIndex(-1);
        panel.updatePagination(false, 0, -1);
        // The webview receives empty text and a turnToQuery message so it returns to the input
        // state.
        panel.postMessage("text", "");
        panel.postMessage("turnToQuery");
    }
}
