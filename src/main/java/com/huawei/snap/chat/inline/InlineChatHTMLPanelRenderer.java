/*
 * Renders a fixed-width block inlay that reserves room in the editor for the inline chat panel
 * and, on each paint, moves the panel's Swing component to the inlay's vertical position. The
 * panel is looked up through InlineChatService for the editor's project, and its current height
 * decides the inlay height. The offset is only stored here; InlineChatHTMLPanel.updatePosition
 * sets it to the selection start.
 */
package com.huawei.snap.chat.inline;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorCustomElementRenderer;
import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.editor.markup.TextAttributes;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

/**
 * 内联对话框的渲染
 */
public class InlineChatHTMLPanelRenderer implements EditorCustomElementRenderer {
    private final Editor editor;
    private int offset;
    public static final int CHAT_WIDTH = 610;
    public static final int CHAT_HEIGHT = 104;

    public InlineChatHTMLPanelRenderer(Editor ed) {
        this.editor = ed;
    }

    @Override
    public int calcWidthInPixels(@NotNull Inlay inlay) {
        return CHAT_WIDTH;
    }

    @Override
    public int calcHeightInPixels(@NotNull Inlay inlay) {
        // requireNonNull throws when the editor has no project; the height follows the panel
        // component, so the reserved space matches it.
        InlineChatHTMLPanel panel = InlineChatService.getInstance(Objects.requireNonNull(editor.getProject())).getPanel();
        return panel.getComponent().getHeight();
    }

    /**
     * Runs only when some chat inlay exists and has bounds; the panel keeps its own size, is
     * pinned to x 0, and takes the inlay's y.
     */
    private void update(Editor editor) {
        if (editor == null) {
            return;
        }
        Optional<Inlay<?>> inlay = getInlineChatInlay(editor);
        if (inlay.isPresent()) {
            Inlay<?> realInlay = inlay.get();
            Rectangle bounds = realInlay.getBounds();
            InlineChatHTMLPanel panel = InlineChatService.getInstance(Objects.requireNonNull(editor.getProject())).getPanel();
            if (bounds != null) {
                // 主要调整这里的x和y坐标
                Rectangle rectangle = new Rectangle(0, bounds. y, panel.getComponent().getWidth(), panel.getComponent().getHeight());
                panel.getComponent().setBounds(Objects.requireNonNull(rectangle));
                panel.getComponent().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            }
        }
    }

    @Override
    public void paint(@NotNull Inlay inlay, @NotNull Graphics g, @NotNull Rectangle targetRegion,
                      @NotNull TextAttributes textAttributes) {
        // Both paint overloads draw nothing on g and only reposition the panel.
        update(editor);
    }

    @Override
    public void paint(@NotNull Inlay inlay, @NotNull Graphics2D g, @NotNull Rectangle2D targetRegion,
                      @NotNull TextAttributes textAttributes) {
        update(editor);
    }

    public static Optional<Inlay<?>> getInlineChatInlay(Editor editor) {
        // Scans block inlays over the whole document; with several chat inlays, findAny may return
        // any of them.
        List<Inlay<?>> list = editor.getInlayModel().getBlockElementsInRange(0, Integer.MAX_VALUE);
        return list.stream().filter(i -> i.getRenderer() instanceof InlineChatHTMLPanelRenderer).findAny();
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }
}
