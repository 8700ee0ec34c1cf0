/*
 * Inserts text into the selected editor inside one undoable write command, then reformats only the
 * inserted range and records it for telemetry. For the two unit-test menu tasks, it first makes
 * sure the target test file and its folders exist, opens that file, and switches the insertion
 * target to its editor. In that file the caret goes to offset 0 when the file is empty, or onto
 * the last closing brace otherwise. The caret line decides whether a newline is put in front of
 * the text. The inserted text is then selected, and that selection both limits the reformat and
 * supplies the content sent to the telemetry service.
 */
package com.huawei.snap.chat.util;

import com.huawei.codeelf.common.util.ProjectUtils;
import com.huawei.snap.chat.ui.PopupUiManager;
import com.huawei.snap.code.service.CodeHubTelemetryAcceptService;
import com.intellij.codeInsight.actions.FileInEditorProcessor;
import com.intellij.codeInsight.actions.LastRunReformatCodeOptionsProvider;
import com.intellij.codeInsight.actions.ReformatCodeRunOptions;
import com.intellij.codeInsight.actions.TextRangeType;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorModificationUtil;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.impl.NonProjectFileWritingAccessProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for insert and format text to the active editor.
 *
 */
public class EditorUtils {
    private static final Logger log = LoggerFactory.getLogger(EditorUtils.class);

    /**
     * Only static helpers; the private constructor keeps the class from being instantiated.
     */
    private EditorUtils() {
    }

    /**
     * Insert text into the active editor and format it.
     *
     * @param project the project to which the editor belongs
     * @param text the text to insert
     */
    public static void insertAndFormatText(Project project, @NotNull String text,
                                           @Nullable String utFilePath, @Nullable String menuTask, String requestId) {
        // Returns silently for a project that ProjectUtils reports invalid, before any write
        // command starts.
        if (ProjectUtils.isInvalidProject(project)) {
            return;
        }
        // File creation, editor switching, insertion and reformatting all run inside this single
        // write command, so document writes are allowed and the whole edit undoes as one step.
        WriteCommandAction.runWriteCommandAction(project, (Runnable) () -> {
            // Works on the currently selected text editor; with none selected nothing is inserted
            // and no test file is created.
            Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
            if (editor == null) {
                return;
            }
            PsiFile psiFile = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());

            // Stops without any change when the document has no PSI file, when writing outside the
            // project is refused, or when the document is read-only; these checks apply to the
            // editor that was active before any test file is opened.
            if (psiFile == null || !NonProjectFileWritingAccessProvider.isWriteAccessAllowed(psiFile.getVirtualFile(),
                    project) || !editor.getDocument().isWritable()) {
                return;
            }
            // Only the two unit-test menu tasks with a non-empty path redirect the insertion into
            // a test file; any other menuTask, or a null or empty path, inserts at the current
            // caret of the active editor.
            if (menuTask != null && (menuTask.equals("ut-generate") || menuTask.equals("ut-QA-show")) &&
                    StringUtil.isNotEmpty(utFilePath)) {
                Path basePath = Paths.get(utFilePath).getParent();
                // Missing parent folders are created first; if that fails, the unchecked exception
                // ends the whole write command and nothing is inserted.
                if (!Files.exists(basePath)) {
                    try {
                        Files.createDirectories(basePath);
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
                File testFile = new File(utFilePath);
                try {
                    // An existing test file is reused as it is; a failure to create it is only
                    // logged, and the flow still continues to the lookup below.
                    if (!testFile.exists() && !testFile.createNewFile()) {
                        log.error("Test file {} created failed.", utFilePath);
                    }
                } catch (IOException e) {
                    log.error(e.getMessage());
                }
                // The new file is opened within this write command, so the text below goes into
                // the test file when it could be opened.
                {
                    // refreshAndFindFileByPath makes the virtual file system notice a file that
                    // was just created on disk, which a plain lookup could miss.
                    VirtualFile virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(utFilePath);
                    if (virtualFile != null) {
                        // Opens the file without requesting focus; the file just opened is then
                        // read back as the selected text editor.
                        FileEditorManager.getInstance(project).openFile(virtualFile, false);
                        Editor openedEditor = FileEditorManager.getInstance(project).getSelectedTextEditor();
                        if (openedEditor != null) {
                            PsiFile openedPsiFile =
                                    PsiDocumentManager.getInstance(project).getPsiFile(openedEditor.getDocument());
                            if (openedPsiFile != null) {
                                // The insertion target switches to the test file only when its PSI
                                // file exists; otherwise the caret still moves in the opened
                                // editor, but the text goes to the original editor.
                                editor = openedEditor;
                                psiFile = openedPsiFile;
                            }
                            CaretModel caretModel = openedEditor.getCaretModel();
                            // An empty test file receives the text at offset 0; otherwise the
                            // caret sits on the last '}', so the text lands just before that
                            // closing brace, inside the outermost block.
                            if (virtualFile.getLength() == 0) {
                                caretModel.moveToOffset(0);
                            } else {
                                Document document = openedEditor.getDocument();
                                int lastBracePosition = document.getText().lastIndexOf("}");
                                caretModel.moveToOffset(lastBracePosition);
                            }
                        }
                    } else {
                        // When the file cannot be found after the refresh, this is only logged and
                        // the insertion goes to the original editor.
                        log.error("Test file {} created failed.", utFilePath);
                    }

                }
            }
            int offset = editor.getCaretModel().getOffset();
            int length = text.length();
            int endOffset = offset + length;
            String textStr = "";
            // A newline goes in front of the text when the caret line ends with ';' or is a //
            // comment, so the insert starts on its own line instead of joining that statement or
            // comment.
            if (checkLineContent(editor, project)) {
                textStr = "\n" + text;
            } else {
                textStr = text;
            }
            SelectionModel selectionModel = editor.getSelectionModel();
            // The selection start is read before inserting; with no selection it equals the caret
            // offset. For example, caret 40 and 12 inserted characters select 40 to 52, which is
            // exactly the inserted text.
            int selectionStart = selectionModel.getSelectionStart();
            EditorModificationUtil.insertStringAtCaret(editor, textStr);
            selectionModel.setSelection(selectionStart, selectionStart + textStr.length());

            // Commits the document so the PSI tree contains the inserted text before the reformat
            // reads it.
            PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());
            LastRunReformatCodeOptionsProvider provider =
                    new LastRunReformatCodeOptionsProvider(PropertiesComponent.getInstance());
            // Reuses the user's last reformat options but narrows the scope to the selected text,
            // so only the inserted block is reformatted.
            ReformatCodeRunOptions currentRunOptions = provider.getLastRunOptions(psiFile);
            currentRunOptions.setProcessingScope(TextRangeType.SELECTED_TEXT);
            PopupUiManager.getInstance().setFromFormatSelection(true);
            new FileInEditorProcessor(psiFile, editor, currentRunOptions).processCode();
            // Whatever text is selected after the reformat is recorded as the accepted content for
            // requestId, together with the file it went into.
            CodeHubTelemetryAcceptService.getInstance(project).addAcceptContent(requestId, selectionModel.getSelectedText(), psiFile.getVirtualFile(),null);
        });
    }

    /**
     * Reads the full text of the caret's logical line. It returns true when the line ends with ';'
     * (trailing spaces count, so "x;  " gives false) or, once trimmed, starts with "//". An empty
     * line gives false.
     */
    private static boolean checkLineContent(Editor editor, Project project) {
        int lineNumber = getCursorLine(editor);
        Document document = editor.getDocument();
        int prevLineStartOffset = document.getLineStartOffset(lineNumber);
        int prevLineEndOffset = document.getLineEndOffset(lineNumber);
        String prevLineText = new TextRange(prevLineStartOffset, prevLineEndOffset).substring(document.getText());
        if (!prevLineText.endsWith(";") && !prevLineText.trim().startsWith("//")) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Zero-based logical line of the primary caret; soft wraps do not change it.
     */
    public static int getCursorLine(Editor editor) {
        return editor.getCaretModel().getLogicalPosition().line;
    }
}
