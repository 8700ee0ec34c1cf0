package com.huawei.snap.code.editor;

import com.huawei.snap.code.completions.EditorRequest;
import com.huawei.snap.code.request.BigModelEditorRequest;
import com.huawei.snap.code.request.LineInfo;
import com.intellij.application.options.CodeStyle;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Editor helpers of inline completion: building a completion request from the editor, and whether an editor is
 * the one the user works in.
 */
public final class PromptEditorUtil {
    private PromptEditorUtil() {
    }

    /**
     * Whether the editor is the selected editor of its project (completions are shown only there).
     *
     * @param editor editor
     * @return true when it is
     */
    public static boolean isFocusedEditor(Editor editor) {
        // Disposal is checked first, so services of a disposed project are never looked up.
        // Editors that are not the selected text editor, such as those in dialogs, give false.
        Project project = editor.getProject();
        return project != null && !project.isDisposed()
            && FileEditorManager.getInstance(project).getSelectedTextEditor() == editor;
    }

    /**
     * A completion request for the editor's document at an offset.
     *
     * @return the request, null when the editor has no project or file
     */
    @Nullable
    public static EditorRequest createEditorRequest(Editor editor, int preLineEndOffset, int offset,
        String commentDoc, String signature, String whiteSpaceBeforeMethod, String retrievedContext,
        boolean proactivelyTrigger, String mode, String aboveText, String followingText,
        String userDefinedPromptTemplate, boolean isRemoteCodeSnippetSearchEnabled, boolean isRetrievalOnlyEnabled,
        boolean isLocalCodeSearchEnabled, boolean isAutoFixEnabled, boolean isAutoReformatEnabled,
        List<String> xlContextExtractionParas, String triggerType) {
        Project project = editor.getProject();
        if (project == null || project.isDisposed()) {
            return null;
        }
        // A document without a PSI file, such as a non-file editor, gets no request.
        PsiFile file = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
        if (file == null) {
            return null;
        }
        // Taken without a file type, so the project's general indent options are used, not the
        // options of the file's language.
        CommonCodeStyleSettings.IndentOptions indent = CodeStyle.getSettings(project).getIndentOptions();
        // The constructor takes many adjacent String and boolean parameters, so swapped arguments
        // still compile; keep this order in step with it. LineInfo uses the same document and
        // offset as the text.
        return new BigModelEditorRequest(project, file, editor.getDocument().getText(), preLineEndOffset, offset,
            LineInfo.create(editor.getDocument(), offset), indent.USE_TAB_CHARACTER, indent.TAB_SIZE, commentDoc,
            signature, whiteSpaceBeforeMethod, retrievedContext, proactivelyTrigger, mode, aboveText, followingText,
            userDefinedPromptTemplate, isRemoteCodeSnippetSearchEnabled, isRetrievalOnlyEnabled,
            isLocalCodeSearchEnabled, isAutoFixEnabled, isAutoReformatEnabled, xlContextExtractionParas, triggerType);
    }
}
