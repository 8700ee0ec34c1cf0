/*
 * Renders a code completion suggestion as an editor inlay: it draws the suggestion's lines in a
 * scheme colour and reports the size the editor uses for layout. The constructor joins the lines
 * into one newline-separated content string. Height and width are computed on first request and
 * kept in cache fields, which change afterwards only through the setters. paint chooses inline or
 * block drawing by completion type. The static helper replaceLeadingTabsByIde joins the text above
 * the trigger with the completion and passes both to GoLanguageSupport.
 */
package com.huawei.snap.code.editor;

import com.huawei.code.spirit.language.GoLanguageSupport;
import com.huawei.snap.code.completions.EditorRequest;
import com.huawei.snap.code.completions.PromptCompletionType;
import com.intellij.openapi.editor.DefaultLanguageHighlighterColors;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultPromptInlayRenderer implements PromptInlayRenderer {
    private static final Logger log = LoggerFactory.getLogger(DefaultPromptInlayRenderer.class);

    // 补全内容
    @NotNull
    private final List<String> lines;
    @NotNull
    private final String content;
    // 补全类型
    @NotNull
    private final PromptCompletionType type;
    /**
     * Stays null until setInlay is called.
     */
    @Nullable
    private Inlay<PromptInlayRenderer> inlay;

    /**
     * -1 marks the width as not yet measured; calcWidthInPixels fills it on first use.
     */
    private int cachedWidth = -1;

    /**
     * -1 marks the height as not yet measured; calcHeightInPixels fills it on first use.
     */
    private int cachedHeight = -1;

    DefaultPromptInlayRenderer(@NotNull final EditorRequest completionRequest, @NotNull final PromptCompletionType type,
                               @NotNull final List<String> lines) {

        this.lines = replaceLeadingTabs(lines, completionRequest);
        this.type = type;
        // content is joined from the lines argument, not from this.lines; the two match because
        // replaceLeadingTabs returns its input.
        this.content = StringUtils.join(lines, "\n");
    }

    @Override
    @NotNull
    public Inlay<PromptInlayRenderer> getInlay() {
        return this.inlay;
    }

    public void setInlay(@NotNull final Inlay<PromptInlayRenderer> inlay) {
        this.inlay = inlay;
    }

    @Override
    @NotNull
    public PromptCompletionType getType() {
        return this.type;
    }

    @Override
    @NotNull
    public List<String> getContentLines() {
        return this.lines;
    }


    @Override
    public int calcHeightInPixels(@SuppressWarnings("rawtypes") @NotNull Inlay inlay) {
        // Height is line height times line count, so 3 lines at 17 px give 51. It is computed once
        // and keeps that value until setCachedHeight resets it.
        if (this.cachedHeight < 0) {
            this.cachedHeight = inlay.getEditor().getLineHeight() * this.lines.size();
        }
        return this.cachedHeight;
    }

    @Override
    public int calcWidthInPixels(@SuppressWarnings("rawtypes") @NotNull Inlay inlay) {
        if (this.cachedWidth < 0) {
            final int width = InlayRendering.calculateWidth(inlay.getEditor(), this.content, this.lines);
            // Clamped to at least 1, so an empty completion still gets a positive width, and the
            // stored value stays above -1 so later calls reuse it.
            this.cachedWidth = Math.max(1, width);
            return this.cachedWidth;
        } else {
            return this.cachedWidth;
        }
    }

    @Override
    public void paint(@SuppressWarnings("rawtypes") @NotNull Inlay inlay, @NotNull Graphics2D graph, @NotNull Rectangle2D region, @NotNull TextAttributes textAttributes) {
        final Editor editor = inlay.getEditor();
        if (editor.isDisposed()) {
            return;
        }

        // INLINE and AFTER_LINE_END both draw through renderCodeInline. Only BLOCK uses
        // renderCodeBlock, and any other type draws nothing.
        switch (this.type) {
            case INLINE:
                InlayRendering.renderCodeInline(
                        editor, this.content, this.lines, graph, region, getTextColor(editor, textAttributes)
                );
                break;
            case BLOCK:
                InlayRendering.renderCodeBlock(
                        editor, this.content, this.lines, graph, region, getTextColor(editor, textAttributes)
                );
                break;
            case AFTER_LINE_END:
                InlayRendering.renderCodeInline(
                        editor, this.content, this.lines, graph, region, getTextColor(editor, textAttributes)
                );
                break;
            default:
                break;
        }
    }

    /**
     * Returns the same list it is given, so the renderer shares the caller's list and later
     * changes to it show in getContentLines.
     */
    public static List<String> replaceLeadingTabs(@NotNull final List<String> rawLines,
                                                  @NotNull final EditorRequest editorRequest) {
        return rawLines;
    }

    /**
     * Returns null when the request project has no selected editor or that editor is not a text
     * editor. The editor is found through editorRequest.getProject(), while the project parameter
     * is only passed on to GoLanguageSupport.
     */
    public static List<String> replaceLeadingTabsByIde(String completion,
                                                       @NotNull final EditorRequest editorRequest,
                                                       Project project) {
        FileEditorManager fileEditorManager = FileEditorManager.getInstance(editorRequest.getProject());
        FileEditor fileEditor = fileEditorManager.getSelectedEditor();
        if (Objects.isNull(fileEditor) || !(fileEditor instanceof TextEditor)) {
            return null;
        }

        Editor editor = ((TextEditor) fileEditor).getEditor();
        // tempCode is the text above followed by the completion, and start is where the completion
        // begins in it; 40 characters of above text give start 40.
        String tempCode = editorRequest.getAboveText() + completion;
        int start = editorRequest.getAboveText().length();
        boolean checkValue = determineWhetherHavaValue(editorRequest, editor);
        // Applies only to a proactive trigger on a line that is blank before the trigger offset.
        // The completion is right-trimmed, trailing spaces are cut from the above text, and start
        // becomes one past the start of the document line containing the old start.
        if (!(checkValue) && (editorRequest.getProactivelyTrigger())) {
            start = editor.getDocument().getLineStartOffset(editor.getDocument().getLineNumber(start)) + 1;
            completion = rightTrim(completion);
            tempCode = trimRightWhiteSpace(editorRequest.getAboveText()) + completion;
        }
        int lineInfo = editor.getDocument().getLineNumber(editor.getCaretModel().getOffset());
        int lineStart = editor.getDocument().getLineStartOffset(lineInfo);
        int whiteSpace = editor.getCaretModel().getOffset() - lineStart;
        return GoLanguageSupport.getInstance().replaceLeadingTabsByIdea(completion, project,
                tempCode, start, editorRequest.getProactivelyTrigger());
    }

    /**
     * Returns true when the trigger line has any non-whitespace text between its start and the
     * action tip offset, so "    foo" gives true and "    " gives false. An offset outside the
     * document throws IndexOutOfBoundsException, which is logged and treated as false.
     */
    private static boolean determineWhetherHavaValue(EditorRequest editorRequest, Editor editor) {
        try {
            int triggerOffset = editorRequest.getActionTipOffset();
            int lineStartOffset = editor.getDocument().getLineStartOffset(
                    editor.getDocument().getLineNumber(triggerOffset));
            String LineString = new TextRange(lineStartOffset, triggerOffset).substring(editor.getDocument().getText());
            return !(LineString.trim().equals(""));
        } catch (IndexOutOfBoundsException e) {
            log.error("determineWhetherHavaValue");
            return false;
        }
    }

    /**
     * Takes the foreground from the scheme's STATIC_FIELD attributes. It falls back to the passed
     * attributes when the scheme has no such attributes or no foreground.
     */
    private static Color getTextColor(@NotNull final Editor editor, @NotNull final TextAttributes contextAttributes) {
        TextAttributes laf = editor.getColorsScheme().
                getAttributes(DefaultLanguageHighlighterColors.STATIC_FIELD);
        if (laf == null || laf.getForegroundColor() == null) {
            laf = contextAttributes;
        }
        return laf.getForegroundColor();
    }

    private static String trimRightWhiteSpace(String s) {
        if (s == null || s.equals("")) {
            return s;
        }
        // Strips only trailing ASCII spaces and ideographic spaces (U+3000), so "x\t  " becomes
        // "x\t" and tabs or newlines before them stay. Null and empty input is returned as is.
        return s.replaceAll("[　 ]+$", "");
    }

    public static String rightTrim(String s) {
        if (s == null) {
            return null;
        }
        // Removes all trailing whitespace, newlines included, so "foo();\n\n  " becomes "foo();".
        // Null input returns null.
        return s.replaceAll("(\\s+|\n+)$", "");
    }

    public @NotNull List<String> getLines() {
        return this.lines;
    }

    public @NotNull String getContent() {
        return this.content;
    }

    public int getCachedWidth() {
        return this.cachedWidth;
    }

    public int getCachedHeight() {
        return this.cachedHeight;
    }

    /**
     * A value of 0 or more is returned as is by calcWidthInPixels; setting -1 forces a new
     * measurement on the next call.
     */
    public void setCachedWidth(int width) {
        this.cachedWidth = width;
    }

    /**
     * A value of 0 or more is returned as is by calcHeightInPixels; -1 forces a new measurement on
     * the next call.
     */
    public void setCachedHeight(int height) {
        this.cachedHeight = height;
    }
}
