/*
 * Shared base for inline chat editor actions. The static shouldBeAvailable checks require a
 * project and a real file editor over a writable local file that the IDE allows writing to, with
 * the inline chat feature enabled. The default update also requires the chat to be shown and
 * focused. actionPerformed stops for untrusted or invalid projects and resolves an editor. It then
 * fetches a TextDetail through the overridable getTextDetail and passes everything to
 * actionPerformedImpl.
 */
package com.huawei.snap.chat.action;

import com.huawei.codeelf.common.action.MyAnAction;
import com.huawei.codeelf.common.model.TextDetail;
import com.huawei.codeelf.common.model.TextPosition;
import com.huawei.codeelf.common.util.LanguageMapUtil;
import com.huawei.codeelf.common.util.ProjectUtils;
import com.huawei.snap.chat.inline.InlineChatHtml;
import com.huawei.snap.chat.inline.InlineChatService;
import com.intellij.ide.impl.TrustedProjects;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ex.util.EditorUtil;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.impl.NonProjectFileWritingAccessProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class InlineChatBaseAction extends MyAnAction {
    public InlineChatBaseAction(String title) {
        super(title);
    }

    public Project getProject(@NotNull AnActionEvent event) {
        return getEventProject(event);
    }

    /**
     * With no project the result is false; otherwise it defers to the editor check with the
     * event's editor, which may be null.
     */
    public static boolean shouldBeAvailable(final AnActionEvent event) {
        if (event.getProject() == null) {
            return false;
        }
        Editor editor = CommonDataKeys.EDITOR.getData(event.getDataContext());
        return shouldBeAvailable(editor);
    }

    public static boolean shouldBeAvailable(@Nullable final Editor editor) {
        // This check comes first because the steps below dereference the editor and its document.
        if (!EditorUtil.isRealFileEditor(editor)) {
            return false;
        }
        VirtualFile virtualFile = FileDocumentManager.getInstance()
                .getFile(editor.getDocument());
        // Rejects documents with no backing file, files outside the local file system, and
        // non-project files the IDE denies writing to.
        if (virtualFile == null || !virtualFile.isInLocalFileSystem()
                || !NonProjectFileWritingAccessProvider.isWriteAccessAllowed(virtualFile, editor.getProject())) {
            return false;
        }
        if (!editor.getDocument().isWritable()) {
            return false;
        }
        return InlineChatService.isEnabled();
    }


    /**
     * Both conditions must hold, so subclasses keeping the default update are hidden while the
     * chat is open but unfocused.
     */
    public static boolean isShownAndFocused(AnActionEvent event) {
        Project project = event.getProject();
        if (project == null) {
            return false;
        }
        InlineChatService inlineChatService = InlineChatService.getInstance(project);
        return inlineChatService.isInlineChatShown() && inlineChatService.isInlineChatFocused();
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        e.getPresentation().setEnabledAndVisible(shouldBeAvailable(e) && isShownAndFocused(e));
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        var project = getProject(e);
        if (!TrustedProjects.isTrusted(project)) {
            return;
        }
        if (ProjectUtils.isInvalidProject(project)) {
            return;
        }
        Editor editor = CommonDataKeys.EDITOR.getData(e.getDataContext());
        // Falls back to the project's selected text editor when the event carries no editor data.
        if (editor == null) {
            editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
        }
        if (editor == null) {
            return;
        }
        // Subclasses choose the detail source by overriding getTextDetail; the result may be null
        // and is passed on as is.
        TextDetail textDetail = getTextDetail(editor);
        actionPerformedImpl(project, editor, textDetail, e);
    }

    @Nullable
    public TextDetail getTextDetail(Editor editor) {
        return InlineChatHtml.getSelectedInlineTextDetail(editor);
    }

    public abstract void actionPerformedImpl(Project project, Editor editor, TextDetail myTextDetail, AnActionEvent e);

    public static TextDetail emptyTextDetail(Editor editor) {
        int cursorLine = editor.getDocument().getLineNumber(editor.getSelectionModel().getSelectionEnd());
        Document document = editor.getDocument();
        String completeText = "";
        VirtualFile virtualFile = FileDocumentManager.getInstance().getFile(document);
        String language = LanguageMapUtil.getLanguageFromExt(virtualFile.getExtension());
        return new TextDetail(completeText, completeText, new TextPosition(virtualFile, cursorLine, 0, cursorLine, 0, editor.getSelectionModel().getSelectionEnd(), editor.getSelectionModel().getSelectionEnd()), language);
    }
}
