/*
 * Shared helpers for inline chat: resource keys and escaped placeholder patterns for its HTML
 * view, a marker highlighter on a dedicated layer that remembers the chosen code, and the
 * replacement of that code. addInlineSelection writes the marker and getInlineSelection reads it
 * back. getSelectedInlineTextDetail and insertText both take their range from that marker, so
 * nothing is described or replaced until a selection has been marked. insertText swaps the range
 * inside a write command, re-marks the new text and can reformat it, committing the document to
 * PSI before and after. removeDiff clears the diff-layer highlighters and renderer inlays.
 */
package com.huawei.snap.chat.inline;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.model.TextDetail;
import com.huawei.codeelf.common.model.TextPosition;
import com.huawei.codeelf.common.util.LanguageMapUtil;
import com.huawei.snap.chat.inline.diff.inlays.InlayUtil;
import com.huawei.snap.chat.inline.diff.inlays.PresentationRenderer;
import com.huawei.snap.chat.util.Threads;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.colors.EditorColors;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.ex.util.EditorUtil;
import com.intellij.openapi.editor.markup.HighlighterTargetArea;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.ui.ColorUtil;
import com.intellij.ui.JBColor;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ResourceUtil;

import java.awt.Color;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Share the code of inline
 */
public class InlineChatHtml {
    private static final Logger log = LoggerFactory.getLogger(InlineChatHtml.class);

    /**
     * RangeHighlighters id when the selected code appears highlighted.
     */
    public static final int INLINE_SELECTION_LAYER = 88888;

    /**
     * RangeHighlighters layer used for the diff highlights.
     */
    public static final int DIFF_LAYER = 99999;

    /**
     * Prepended to each key before the bundle lookup, so "accept" is resolved as
     * "chat.inline.accept".
     */
    public static final String STRING_RESOURCE_PREFIX = "chat.inline.";

    /**
     * Keys of the localized texts, each readable through getStringResource and matched in markup
     * through getStringResourceTemplate.
     */
    public static final List<String> INLINE_CHAT_STRINGS = List.of("accept", "codeComment", "codeFix",
        "codeGenerate", "furtherEdit", "regenerate", "stopGenerate", "codeCommentPrompt", "codeFixPrompt",
        "codeGeneratePrompt",
        "inputPrompt", "submit", "like", "dislike", "like.cancel", "dislike.cancel", "close");

    /**
     * Base names of icons; getImageResource loads each as inline_chat/<name>.svg text.
     */
    public static final List<String> INLINE_CHAT_IMAGES = List.of("activeIcon",
        "closeIcon", "inactiveIcon", "regenerateIcon", "stopIcon",
        "thumbDownFillIcon", "thumbDownIcon", "thumbUpFillIcon", "thumbUpIcon");

    /**
     * Same literals that getTheme returns for dark and light.
     */
    public static final String VSCODE_DARK_STYLE = "vscode-dark";
    public static final String VSCODE_LIGHT_STYLE = "vscode-light";

    /**
     * Backslashes escape $ and { so the result works as a regular expression matching the literal
     * placeholder, e.g. "submit" gives a pattern for ${htmlShowTextInfo.submit}.
     */
    public static String getStringResourceTemplate(String resource) {
        return "\\$\\{htmlShowTextInfo\\." + resource + "\\}";
    }

    public static String getImageResourceTemplate(String resource) {
        return getBasicResourceTemplate(resource);
    }

    public static String getBasicResourceTemplate(String resource) {
        return "\\$\\{" + resource + "\\}";
    }

    public static String getStringResource(String resource) {
        return I18nBundle.message(STRING_RESOURCE_PREFIX + resource);
    }

    /**
     * Reads the SVG markup through this class's class loader; an IOException yields an empty
     * string instead of failing.
     */
    public static String getImageResource(String image) {
        try {
            return ResourceUtil.loadText(ResourceUtil.getResourceAsStream(InlineChatHtml.class.getClassLoader(),
                "inline_chat", image + ".svg"));
        } catch (IOException ignored) {
            return "";
        }
    }

    public static String getTheme(boolean isDark) {
        return isDark ? "vscode-dark" : "vscode-light";
    }

    /**
     * Paints whole lines (LINES_IN_RANGE) with the scheme's selection foreground and gray at 30%
     * alpha as background.
     */
    public static void addInlineSelection(Editor editor, TextRange selection) {
        EditorColorsScheme scheme = EditorColorsManager.getInstance().getSchemeForCurrentUITheme();
        Color foreground = scheme.getColor(EditorColors.SELECTION_FOREGROUND_COLOR);
        // 透明化背景色
        Color color = ColorUtil.withAlpha(JBColor.gray, 0.3f);
        // The core's TextAttributes has no setters, so the two colours are given by overriding.
        TextAttributes attributes = new TextAttributes() {
            @Override
            public Color getForegroundColor() {
                return foreground;
            }

            @Override
            public Color getBackgroundColor() {
                return color;
            }
        };

        // Highlighters already on the selection layer are removed first, so this method leaves
        // exactly one marker on that layer.
        Arrays.stream(editor.getMarkupModel().getAllHighlighters())
            .filter(h -> h.getLayer() == INLINE_SELECTION_LAYER)
            .forEach(editor.getMarkupModel()::removeHighlighter);

        editor.getMarkupModel()
            .addRangeHighlighter(selection.getStartOffset(), selection
                    .getEndOffset(), INLINE_SELECTION_LAYER, attributes,
                HighlighterTargetArea.LINES_IN_RANGE);
    }

    @NotNull
    public static TextRange getInlineSelection(Editor editor, DocumentEvent event) {
        Optional<RangeHighlighter> found = Arrays.stream(editor.getMarkupModel().getAllHighlighters())
            .filter(h -> h.getLayer() == INLINE_SELECTION_LAYER).findAny();

        if (found.isEmpty()) {
            return TextRange.EMPTY_RANGE;
        }

        int startOffset = found.get().getStartOffset();
        int endOffset = found.get().getEndOffset();
        // A zero-width marker is widened by the length the event inserted, e.g. marker 40..40 with
        // new length 25 gives 40..65; without an event the zero-width range is returned as is.
        if (startOffset == endOffset && event != null) {
            endOffset = startOffset + event.getNewLength();
        }

        return TextRange.create(startOffset, endOffset);
    }

    /**
     * 获取选中内容
     */
    @NotNull
    public static TextRange getInlineSelection(Editor editor) {
        return getInlineSelection(editor, null);
    }

    public static final String ABORT_MESSAGE = "abortFinish";
    public static final String TURN_TO_QUERY = "turnToQuery";
    public static final String TEXT = "text";
    public static final String ADD_TO_EDIT_MESSAGE = "addToEdit";

    public static final String GENERATE_FINISH = "generateFinish";
    public static final String CHANGE_VOTE_ICON = "changeVoteIcon";
    public static final String STATUS_INPUT = "input";
    public static final String UPDATE_INPUT_LIMIT = "updateInputLimit";
    public static final String SHOW_PAGINATION = "showPagination";

    /**
     * 单次允许选择的代码块最大（字符）
     */
    public static final int MAX_SELECTION_DEFAULT_LENGTH = 20000;

    /**
     * 单次允许选择的代码块最大（字符）
     */
    public static int MAX_SELECTION_LENGTH = MAX_SELECTION_DEFAULT_LENGTH;

    /**
     * Returns null when the editor is not a real file editor, its document has no file, or the
     * marked text is empty or only whitespace.
     */
    public static TextDetail getSelectedInlineTextDetail(@Nullable Editor editor, DocumentEvent event) {
        if (!EditorUtil.isRealFileEditor(editor)) {
            return null;
        }

        Document document = editor.getDocument();
        VirtualFile virtualFile = FileDocumentManager.getInstance().getFile(document);
        if (virtualFile == null) {
            return null;
        }

        TextRange selection = getInlineSelection(editor, event);
        int selectionStart = selection.getStartOffset();
        int selectionEnd = selection.getEndOffset();
        int startLine = document.getLineNumber(selectionStart);
        int endLine = document.getLineNumber(selectionEnd);
        // The marked text is cut from the document; with no marker the range is empty, so the
        // blank check below returns null.
        String selectedText = new TextRange(selectionStart, selectionEnd).substring(document.getText());
        // Columns are offsets minus their line's start: in "ab\ncdef\n" with range 4..6, both
        // lines are 1, columns are 1 and 3, and the text is "de".
        int startColumn = selectionStart - document.getLineStartOffset(startLine);
        int endColumn = selectionEnd - document.getLineStartOffset(endLine);
        if (StringUtil.isEmptyOrSpaces(selectedText)) {
            return null;
        }

        // Widens to whole lines, from the start of the first line to the end of the last, so the
        // example above gives "cdef".
        String completeText = new TextRange(document.getLineStartOffset(startLine),
            document.getLineEndOffset(endLine)).substring(document.getText());

        TextPosition position = new TextPosition(virtualFile, startLine, startColumn, endLine, endColumn,
            selectionStart, selectionEnd);
        // Language is looked up from the file extension only, not from the file's content.
        String language = LanguageMapUtil.getLanguageFromExt(virtualFile.getExtension());
        return new TextDetail(selectedText, completeText, position, language);
    }

    /**
     * 获取选中内容及其所在的完整行
     */
    public static TextDetail getSelectedInlineTextDetail(@Nullable Editor editor) {
        return getSelectedInlineTextDetail(editor, null);
    }

    /**
     * Clears both parts of a diff display: highlighters on DIFF_LAYER and inlays drawn by
     * PresentationRenderer.
     */
    public static void removeDiff(Editor editor) {
        Arrays.stream(editor.getMarkupModel().getAllHighlighters())
            .filter(h -> h.getLayer() == DIFF_LAYER)
            .forEach(editor.getMarkupModel()::removeHighlighter);

        // 移除差异显示
        InlayUtil.removeInlays(editor, PresentationRenderer.class);
    }

    /**
     * Blank text is skipped here, since force is false.
     */
    public static void insertTextFormatted(String text, Project project) {
        insertTextFormatted(text, project, false);
    }

    /**
     * Always formats the inserted text; force decides whether blank text may replace the range.
     */
    public static void insertTextFormatted(String text, Project project, boolean force) {
        insertText(text, project, force, true);
    }

    /**
     * 替换选中内容，formatted为true时格式化
     */
    public static void insertText(String text, Project project, boolean force,
        boolean formatted) {
        // Unless forced, empty or whitespace-only text ends the call, so a blank result never
        // overwrites the code.
        if (!force && (text.isEmpty() || text.trim().isEmpty())) {
            // 保护生成的结果不为空
            return;
        }

        InlineChatService service =
            InlineChatService.getInstance(project);
        Editor editor = FileEditorManager.getInstance(project)
            .getSelectedTextEditor();
        PsiDocumentManager documentManager = PsiDocumentManager.getInstance(project);
        if (editor == null) {
            // 替换时编辑器关闭直接忽略
            return;
        }

        // PSI lookup runs in a read action; without a PSI file the reformat below could not run,
        // so the call ends.
        PsiFile file = Threads.readAction(()
            -> documentManager.getPsiFile(editor.getDocument()));
        if (file == null) {
            // 文件关闭退出整个流程
            return;
        }

        TextRange selection = InlineChatHtml.getInlineSelection(editor);

        Document document = editor.getDocument();
        // A marker reaching past the current document length is rejected, so replaceString never
        // gets offsets outside the text.
        TextRange documentRange = TextRange.create(0, document.getTextLength());
        if (!documentRange.contains(selection)) {
            return;
        }

        // The service's replacing flag is true for the span of this edit and reset to false once
        // it ends normally.
        Threads.writeCommand(project, () -> {
            // 标记替换中
            service.setReplacing(true);

            // 代码片段替换逻辑
            document.replaceString(selection.getStartOffset(), selection.getEndOffset(), text);
            // Committing makes PSI match the new text before it is re-marked and reformatted.
            documentManager.commitDocument(document);

            // 代码片段替换后重新设置选中代码
            addInlineSelection(editor,
                TextRange.create(selection.getStartOffset(), selection.getStartOffset() + text.length()));

            // 使用格式化需要重新获取代码选中区域
            TextRange newSelection = getInlineSelection(editor);
            // The true argument lets reformatRange change whitespace only; a failure is logged and
            // the text stays unformatted.
            if (formatted) {
                CodeStyleManager codeStyleManager = CodeStyleManager.getInstance(project);
                try {
                    codeStyleManager.reformatRange(file, newSelection.getStartOffset(),
                        newSelection.getEndOffset(), true);
                } catch (IncorrectOperationException e) {
                    log.error("Failed to reformat the code, {}", e.getMessage());
                }
            }
            // Committed again so document and PSI agree after formatting.
            documentManager.commitDocument(document);

            service.setReplacing(false);
        });
    }
}
