package com.huawei.utcore.go.agent.util;

import com.goide.psi.GoFile;
import com.goide.psi.GoFunctionDeclaration;
import com.goide.psi.GoFunctionOrMethodDeclaration;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.editor.ScrollingModel;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * 调用IDE 原生能力，进行文件打开，IDE滚动等操作
 *
 */
public class EditorUtils {
    private static final Logger LOG = Logger.getInstance(FileUtils.class);

    /**
     * 自动打开文件
     *
     * @param project  project
     * @param filePath file path
     */
    public static void openFileAutomatically(Project project, String filePath) {
        // The path is turned into a file URL first because the lookup is by URL; if nothing is
        // found there is nothing to open.
        VirtualFile virtualFile = VirtualFileManager.getInstance().findFileByUrl(VirtualFileManager.constructUrl("file", filePath));
        if (virtualFile == null) {
            return;
        }
        openFileAutomatically(project, virtualFile);
    }

    /**
     * 自动打开文件
     *
     * @param project     project
     * @param virtualFile {@link VirtualFile} virtualFile
     */
    public static Editor openFileAutomatically(Project project, VirtualFile virtualFile) {
        FileEditorManager fileEditorManager = FileEditorManager.getInstance(project);
        // Offset 0 places the caret at the start of the file once it opens; true asks the editor
        // to take focus.
        OpenFileDescriptor descriptor = new OpenFileDescriptor(project, virtualFile, 0);
        return fileEditorManager.openTextEditor(descriptor, true);
    }

    /**
     * navigate Cursor To Method
     *
     * @param project  project
     * @param funcName function name
     * @param filePath file path
     * @return isLocated
     */
    public static boolean navigateCursorToFunction(Project project, String funcName, String filePath) {
        VirtualFile virtualFile = VirtualFileManager.getInstance().findFileByUrl(VirtualFileManager.constructUrl("file", filePath));
        if (virtualFile == null) {
            return false;
        }
        return navigateCursorToFunction(project, funcName, virtualFile);
    }

    /**
     * navigate Cursor To Method
     *
     * @param project     project
     * @param funcName    function name
     * @param virtualFile {@link VirtualFile}virtualFile
     * @return isLocated
     */
    public static boolean navigateCursorToFunction(Project project, String funcName, VirtualFile virtualFile) {
        // If the file is not a Go file, goFile stays null and the search below finds no functions,
        // so the result is false.
        PsiFile psiFile = PsiManager.getInstance(project).findFile(virtualFile);
        GoFile goFile = null;
        if (psiFile instanceof GoFile) {
            goFile = (GoFile) psiFile;
        }
        boolean isLocated = false;

        Collection<GoFunctionDeclaration> functions = PsiTreeUtil
                .findChildrenOfType(goFile, GoFunctionDeclaration.class);
        // Every function with a matching name is navigated to, so with duplicate names the caret
        // ends on the last one.
        for (GoFunctionDeclaration function : functions) {
            if (funcName.equals(function.getName())) {
                isLocated = true;
                function.navigate(true);
            }
        }
        return isLocated;
    }

    /**
     * Refresh the virtual file system synchronously
     */
    public static void refreshFileSystemState() {
        // Synchronize the VFS with the file system
        LocalFileSystem.getInstance().refresh(false);
    }

    /**
     * Insert content into the file at the given offset and save it
     *
     * @param project     project
     * @param virtualFile virtualFile
     * @param endOffset   endOffset
     * @param content     content
     */
    public static void writeContentToIdeFile(Project project, VirtualFile virtualFile, int endOffset, String content) {
        PsiDocumentManager psiDocumentManager = PsiDocumentManager.getInstance(project);
        final Document document = FileDocumentManager.getInstance().getDocument(virtualFile);
        // Committing before the write brings the PSI up to date with any earlier document edits.
        psiDocumentManager.commitDocument(document);
        // The insert, commit and save run as one undoable write command, so the file on disk
        // matches the document afterwards.
        WriteCommandAction.runWriteCommandAction(project, () -> {
            document.replaceString(endOffset, endOffset, content);
            psiDocumentManager.commitDocument(document);
            FileDocumentManager.getInstance().saveDocument(document);
        });
    }

    /**
     * Insert content into the document at the given offset, later on the EDT
     *
     * @param project  project
     * @param document {@link Document}
     * @param offset   offset
     * @param content  content
     */
    public static void writeContentToIdeFile(Project project, Document document, int offset, String content) {
        PsiDocumentManager psiDocumentManager = PsiDocumentManager.getInstance(project);
        // The write is queued on the UI thread and this method returns before the insert happens;
        // the offset must still be valid when it runs.
        ApplicationManager.getApplication().invokeLater(
                () -> WriteCommandAction.runWriteCommandAction(project, () -> {
                    document.replaceString(offset, offset, content);
                    psiDocumentManager.commitDocument(document);
                })
        );
    }

    /**
     * Insert content into the document at the given offset and wait until it is done
     *
     * @param project  project
     * @param document {@link Document}
     * @param offset   offset
     * @param content  content
     */
    public static void writeContentToIdeFileSync(Project project, Document document, int offset, String content) {
        PsiDocumentManager psiDocumentManager = PsiDocumentManager.getInstance(project);
        // Unlike the variant above, this blocks the calling thread until the insert and commit
        // have finished.
        ApplicationManager.getApplication().invokeAndWait(
                () -> WriteCommandAction.runWriteCommandAction(project, () -> {
                    document.replaceString(offset, offset, content);
                    psiDocumentManager.commitDocument(document);
                }), ModalityState.defaultModalityState()
        );
    }

    /**
     * Remove the doc comment directly above the function
     *
     * @param project  project
     * @param function the function declaration
     */
    public static void removeFunctionComments(Project project, GoFunctionOrMethodDeclaration function) {
        PsiFile file = function.getContainingFile();
        Document document = PsiDocumentManager.getInstance(project).getDocument(file);
        PsiComment comment = null;
        TextRange commentRange = null;
        // Walks backwards over whitespace and comments only; any other sibling ends the search
        // with nothing removed.
        PsiElement element = function.getPrevSibling();
        while (element instanceof PsiComment || element instanceof PsiWhiteSpace) {
            if (element instanceof PsiComment) {
                if (element.getText().startsWith("/**")) {
                    comment = PsiComment.class.cast(element);
                    commentRange = element.getTextRange();
                }
                break;
            }
            String text = element.getText();
            // 不能直接使用function.getPrevSibling().getText()，中间会有换行
            if (text.contains("\n\n")) {
                break;
            }
            element = element.getPrevSibling();
        }
        if (comment == null || commentRange == null) {
            return;
        }
        removeTextRange(project, document, commentRange);
    }

    /**
     * Delete the given text range from the document
     *
     * @param project   project
     * @param document  document
     * @param textRange textRange
     */
    public static void removeTextRange(Project project, Document document, TextRange textRange) {
        // 保证线程安全
        WriteCommandAction.runWriteCommandAction(project, () -> {
            // Deletes from start inclusive to end exclusive, inside a write command so the edit is
            // undoable and allowed off the read thread.
            document.replaceString(textRange.getStartOffset(), textRange.getEndOffset(), "");
            PsiDocumentManager.getInstance(project).commitDocument(document);
        });
    }

    /**
     * Removes unit test content within a function declaration.
     *
     * @param project   The project containing the file where content is to be removed.
     * @param psiMethod The GoFunctionOrMethodDeclaration from which content will be removed.
     */
    public static void removeUnitTestContent(Project project, GoFunctionOrMethodDeclaration psiMethod) {
        PsiFile file = psiMethod.getContainingFile();
        Document document = PsiDocumentManager.getInstance(project).getDocument(file);
        if (document == null) {
            return; // Return if the document is not found.
        }
        String fullText = psiMethod.getText();
        // The first '{' and the last '}' of the declaration text bound the body, even if braces
        // also appear in the signature or in strings.
        int startBraceIndex = fullText.indexOf('{');
        int endBraceIndex = fullText.lastIndexOf('}');

        // Return if the positions of curly braces are not valid. For example, '}' appears before '{'.
        if (startBraceIndex == -1 || endBraceIndex == -1 || startBraceIndex >= endBraceIndex) {
            return;
        }
        TextRange textRange = psiMethod.getTextRange();
        // Offsets are converted from declaration-relative to file-relative; e.g. a declaration at
        // 100 with '{' at 20 and '}' at 50 removes 121 to 150, keeping both braces.
        int globalStart = textRange.getStartOffset() + startBraceIndex + 1;
        int globalEnd = textRange.getStartOffset() + endBraceIndex;
        if (globalEnd <= globalStart) {
            return; // 如果没有内容或内容为空，直接返回
        }
        removeTextRange(project, document, TextRange.create(globalStart, globalEnd));
    }

    /**
     * get Editor By GO File
     *
     * @param goFile go file
     * @return {@link Editor}
     */
    public static Editor getEditorByGoFile(GoFile goFile) {
        VirtualFile virtualFile = goFile.getVirtualFile();
        if (virtualFile == null || !virtualFile.isValid()) {
            return null;
        }
        FileEditorManager fileEditorManager = FileEditorManager.getInstance(goFile.getProject());
        // Returns the first text editor among those open for the file, or null when the file is
        // not open in one.
        FileEditor[] editors = fileEditorManager.getEditors(virtualFile);
        for (FileEditor fileEditor : editors) {
            if (fileEditor instanceof TextEditor) {
                return ((TextEditor) fileEditor).getEditor();
            }
        }
        return null;
    }

    /**
     * extract test demands from a function
     * function previous comment text as demands
     *
     * @param psiMethod the psi method
     * @return the demands
     */
    public static String extractTestDemand(GoFunctionOrMethodDeclaration psiMethod) {
        PsiComment docComment = findDocCommentAboveFunction(psiMethod);
        if (docComment == null) {
            return "";
        }
        return docComment.getText();
    }

    /**
     * Locate document comments above Go functions.
     *
     * @param function The Go function to locate comments for
     * @return The Go document comment above the function
     */
    private static PsiComment findDocCommentAboveFunction(GoFunctionOrMethodDeclaration function) {
        PsiElement element = function.getPrevSibling();
        while (element != null) {
            // Whitespace is skipped unless it holds a blank line, which separates the comment from
            // the function.
            if (element instanceof PsiWhiteSpace) {
                String text = element.getText();
                // 不能直接使用function.getPrevSibling().getText()，中间会有换行
                if (text.contains("\n\n")) {
                    break;
                }
            } else if (element instanceof PsiComment) {
                String text = element.getText();
                if (text.startsWith("/**")) {
                    return PsiComment.class.cast(element);
                }
                break;
            } else {
                // 既不是空白也不是注释：函数上方没有文档注释
                break;
            }
            element = element.getPrevSibling();
        }
        return null;
    }

    /**
     * Move the cursor to the end of the file.
     *
     * @param project     The current project.
     * @param virtualFile The virtual file to navigate to.
     */
    public static void moveCaretToFileEnd(@NotNull Project project, VirtualFile virtualFile) {
        PsiManager psiManager = PsiManager.getInstance(project);
        PsiFile psiFile = psiManager.findFile(virtualFile);
        if (!(psiFile instanceof GoFile)) {
            return;
        }
        GoFile goFile = (GoFile) psiFile;
        // The editor may be null when the file is not open, in which case there is no caret to
        // move.
        Editor editor = getEditorByGoFile(goFile);
        if (editor == null) {
            return;
        }
        moveCaretToFileEnd(project, editor);
    }

    /**
     * Move the cursor to the end of the file.
     *
     * @param project The current project.
     * @param editor  The editor to navigate in.
     */
    public static void moveCaretToFileEnd(@NotNull Project project, @NotNull Editor editor) {
        Document document = editor.getDocument();
        // Offset equal to the text length is the position just after the last character.
        int offset = document.getTextLength();

        WriteCommandAction.runWriteCommandAction(project, () -> {
            editor.getCaretModel().moveToOffset(offset);
            // Ensure the cursor position is visible in the editor
            editor.getScrollingModel().scrollToCaret(ScrollType.MAKE_VISIBLE);
        });
    }

    public static void appendContentToIdeFile(Project project, VirtualFile virtualFile, String content) {
        PsiDocumentManager psiDocumentManager = PsiDocumentManager.getInstance(project);
        final Document document = FileDocumentManager.getInstance().getDocument(virtualFile);
        psiDocumentManager.commitDocument(document);
        // 寻找根节点函数的 }
        String text = document.getText();
        // The insert goes right after the last '}' in the file, or at the very end if there is
        // none.
        int endOffset = text.lastIndexOf("}");
        if (endOffset == -1) {
            endOffset = document.getTextLength();
        } else {
            ++endOffset;
        }
        int finalEndOffset = endOffset;
        try {
            WriteCommandAction.runWriteCommandAction(project, () -> {
                // The content gets Windows line breaks replaced and a blank line put in front, so
                // the new code is separated from the previous block.
                document.replaceString(finalEndOffset, finalEndOffset, FileUtils.standardizeWindowsLineBreaks(content));
                psiDocumentManager.commitDocument(document);
                FileDocumentManager.getInstance().saveDocument(document);
            });
        } catch (Exception e) {
            LOG.warn(String.format("Fail to create go function, the error is %s", e.getMessage()));
        }
    }


    /**
     * Disable animation and record the current scroll position.
     *
     * @param editor The editor to scroll
     */
    public static int recordScrollPosition(Editor editor) {
        ScrollingModel scrollingModel = editor.getScrollingModel();
        // Animation stays off until restoreScrollPosition is called, so the restore jumps instead
        // of scrolling smoothly.
        scrollingModel.disableAnimation();
        return scrollingModel.getVerticalScrollOffset();
    }

    /**
     * Restore the recorded scroll position and enable animation again.
     *
     * @param editor       The editor to scroll
     * @param scrollOffset scrollOffset
     */
    public static void restoreScrollPosition(Editor editor, int scrollOffset) {
        editor.getScrollingModel().scrollVertically(scrollOffset);
        editor.getScrollingModel().enableAnimation();
    }
}
