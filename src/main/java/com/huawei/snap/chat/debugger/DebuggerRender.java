/*
 * Editor inlay renderer and input handler. It sizes and paints a rounded light-gray box holding
 * the localized debug label in the editor's plain font. On a click it submits a pool task that
 * builds a CodeDebugModel from the editor and the stored offset, then passes it with the project
 * to DebugCodeAction. Width and painting use the same font and PADDING, so the label sits PADDING
 * pixels from the left edge of the box.
 */
package com.huawei.snap.chat.debugger;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.snap.chat.action.DebugCodeAction;
import com.huawei.snap.chat.model.CodeDebugModel;
import com.intellij.codeInsight.hints.presentation.InputHandler;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorCustomElementRenderer;
import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.editor.colors.EditorFontType;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.project.Project;
import com.intellij.util.concurrency.AppExecutorUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Console inlay after an exception name: a small "debug" button. A click builds the debug model from the console
 * text at the exception (its trace and the project method it points at) and sends it to the chat as a debug card.
 */
public class DebuggerRender implements EditorCustomElementRenderer, InputHandler {
    private static final Logger log = LoggerFactory.getLogger(DebuggerRender.class);

    /**
     * Pixels of space on each side of the label; also used as the corner arc size of the painted
     * box.
     */
    private static final int PADDING = 4;

    private final Editor editor;

    private final Project project;

    /**
     * Document offset the model is built from; it is kept exactly as given at construction.
     */
    private final int startOffset;

    public DebuggerRender(Editor editor, Project project, int startOffset) {
        this.editor = editor;
        this.project = project;
        this.startOffset = startOffset;
    }

    private static String getText() {
        return I18nBundle.message("debug.code.action.text");
    }

    private Font getFont() {
        return editor.getColorsScheme().getFont(EditorFontType.PLAIN);
    }

    @Override
    public int calcWidthInPixels(@NotNull Inlay inlay) {
        FontMetrics metrics = editor.getContentComponent().getFontMetrics(getFont());
        // Label width plus PADDING on both sides; for example, a 40-pixel label gives a 48-pixel
        // inlay.
        return metrics.stringWidth(getText()) + PADDING * 2;
    }

    @Override
    public void paint(@NotNull Inlay inlay, @NotNull Graphics2D g, @NotNull Rectangle2D targetRegion,
        @NotNull TextAttributes textAttributes) {
        Rectangle region = targetRegion.getBounds();
        g.setColor(Color.LIGHT_GRAY);
        g.fillRoundRect(region.x, region.y, region.width, region.height, PADDING, PADDING);
        g.setColor(Color.BLACK);
        g.setFont(getFont());
        FontMetrics metrics = g.getFontMetrics();
        // Drawing the baseline at the top plus the ascent puts the top of the text at the region's
        // top edge.
        g.drawString(getText(), region.x + PADDING, region.y + metrics.getAscent());
    }

    @Override
    public void mouseClicked(@NotNull MouseEvent event, @NotNull Point translated) {
        // The model search waits on the file index, so it runs off the UI thread.
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            try {
                CodeDebugModel model = JavaDebuggerCodeDebugFilter.CreateExceptionBreakpointResult
                    .createCodeDebugModel(editor, startOffset);
                DebugCodeAction.sendDebugCodeMessage(project, model);
            } catch (RuntimeException e) {
                // Runtime failures in building or sending are only logged, because the task runs
                // on a pool thread with no caller to receive them.
                log.error("Build code debug model failed", e);
            }
        });
    }

    public int getStartOffset() {
        return startOffset;
    }
}
