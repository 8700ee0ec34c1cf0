/*
 * Reserves a fixed-size inlay slot in the editor, paints through its own copy of the graphics
 * context shifted right by the head gap, and logs mouse clicks, exits and moves at debug level.
 * Its width comes from a gap chosen once from the global editor font size when the renderer is
 * built, so later font changes do not resize it. The inlay reference is stored by setInlay and
 * returned by getInlay.
 */
package com.huawei.snap.code.editor;

import com.huawei.snap.code.completions.PromptCompletionType;
import com.intellij.codeInsight.hints.presentation.InputHandler;
import com.intellij.ide.ui.UISettings;
import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.markup.TextAttributes;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.List;
import java.util.Objects;

import javax.imageio.ImageIO;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShowEmptyInlayRenderer implements PromptInlayRenderer, InputHandler {

    private static final Logger log = LoggerFactory.getLogger(ShowEmptyInlayRenderer.class);

    private static final int ICON_WIDTH = 24;

    private static final int HEAD_GAP = 30;

    private final int iconGap;

    private Inlay<PromptInlayRenderer> inlay;

    public ShowEmptyInlayRenderer() {
        // icon间隙
        int editorFontSize = EditorColorsManager.getInstance().getGlobalScheme().getEditorFontSize();
        // Gap steps with the font size: size 22 gives 220, size 16 gives 128, and anything under
        // 15, e.g. 12, falls back to a flat 100.
        if (editorFontSize >= 20) {
            iconGap = editorFontSize * 10;
        } else if (editorFontSize >= 15) {
            iconGap = editorFontSize * 8;
        } else {
            iconGap = 100;
        }
    }

    /**
     * set to three icons in the same row
     */
    @Override
    public int calcWidthInPixels(@NotNull Inlay inlay) {
        // Head gap plus three icon-and-gap slots, minus 25; with the default gap of 100 that is 30
        // + 124 * 3 - 25 = 377 pixels, and with a gap of 128 it is 461.
        return HEAD_GAP + (ICON_WIDTH + this.iconGap) * 3 - 25;
    }

    /**
     * set the height of the icon
     */
    @Override
    public int calcHeightInPixels(@NotNull Inlay inlay) {
        // One row of icons, so the inlay is exactly one icon width (24 px) tall.
        return ICON_WIDTH;
    }

    @Override
    public void paint(
            @NotNull Inlay inlay,
            @NotNull Graphics2D graph,
            @NotNull Rectangle2D region,
            @NotNull TextAttributes textAttributes) {
        // Drawing on a copy keeps the translate, stroke and colour changes from leaking into the
        // editor's own Graphics2D; the copy is released by dispose at the end.
        Graphics2D g2 = (Graphics2D) graph.create();
        UISettings.setupAntialiasing(g2);
        // create a transparent head
        g2.translate(region.getX() + HEAD_GAP, region.getY());
        g2.setColor(new Color(60, 63, 65));
        float strokeWidth = 4;
        g2.setStroke(new BasicStroke(strokeWidth));
        g2.setColor(new Color(255, 255, 255));
        g2.drawString("", 0f, 14.5f);
        g2.dispose();
    }

    /**
     * Must be called with the inlay this renderer was added to, otherwise getInlay returns null.
     */
    public void setInlay(Inlay<PromptInlayRenderer> inlay) {
        this.inlay = inlay;
    }

    @Override
    @NotNull
    public List<String> getContentLines() {
        return null;
    }

    @Override
    public Inlay<PromptInlayRenderer> getInlay() {
        return this.inlay;
    }

    @Override
    @NotNull
    public PromptCompletionType getType() {
        return null;
    }

    @Override
    public void mouseClicked(@NotNull MouseEvent mouseEvent, @NotNull Point point) {
        log.debug("ShowEmptyInlayRenderer mouseClicked");
    }

    @Override
    public void mouseExited() {
        log.debug("ShowEmptyInlayRenderer mouseExited");
    }

    @Override
    public void mouseMoved(@NotNull MouseEvent mouseEvent, @NotNull Point point) {
        log.debug("ShowEmptyInlayRenderer mouseMoved");
    }

    @SneakyThrows
    private static BufferedImage loadIcon(String path) {
        // The path is resolved through the class loader, so it is relative to the resource root; a
        // missing resource makes requireNonNull throw, and @SneakyThrows lets the IOException from
        // ImageIO.read escape unchecked.
        URL imageUrl = ShowEmptyInlayRenderer.class.getClassLoader().getResource(path);
        Objects.requireNonNull(imageUrl);
        return ImageIO.read(imageUrl);
    }
}
