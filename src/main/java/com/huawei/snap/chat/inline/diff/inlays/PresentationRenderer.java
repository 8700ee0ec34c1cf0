/*
 * Adapts an inlay presentation to the editor's custom element renderer and input handler
 * interfaces, so one object both draws an inlay and receives its mouse events. Size queries and
 * mouse callbacks are forwarded to the wrapped presentation, and painting moves the graphics
 * origin to the inlay's region, or to a fixed x offset, before handing over.
 */
package com.huawei.snap.chat.inline.diff.inlays;

import com.intellij.codeInsight.hints.LinearOrderInlayRenderer;
import com.intellij.codeInsight.hints.presentation.InlayPresentation;
import com.intellij.codeInsight.hints.presentation.InputHandler;
import com.intellij.openapi.editor.EditorCustomElementRenderer;
import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.editor.markup.TextAttributes;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;

import org.jetbrains.annotations.NotNull;

public class PresentationRenderer implements EditorCustomElementRenderer, InputHandler {
    private int dx;
    private InlayPresentation presentation;

    /**
     * PresentationRenderer
     * <p>
     *
     * @param presentation presentation
     */
    public PresentationRenderer(InlayPresentation presentation) {
        // Passes -1, so painting follows the target region's x.
        this(presentation, -1);
    }

    public PresentationRenderer(InlayPresentation presentation, int dx) {
        this.presentation = presentation;
        this.dx = dx;
    }

    public int calcHeightInPixels(@NotNull Inlay inlay) {
        return presentation.getHeight();
    }

    public int calcWidthInPixels(@NotNull Inlay inlay) {
        return presentation.getWidth();
    }

    public void paint(
            @NotNull Inlay inlay,
            @NotNull Graphics2D g,
            @NotNull Rectangle2D targetRegion,
            @NotNull TextAttributes textAttributes) {
        // Paints on a copy of the graphics so the translation does not leak into the caller's
        // context; the copy is disposed afterwards.
        Graphics2D graphics = (Graphics2D) g.create();
        // dx of -1 means: use the x position of the target region
        graphics.translate(
                dx == -1 ? targetRegion.getBounds().getX() : dx,
                targetRegion.getBounds2D().getY());
        presentation.paint(
                graphics,
                LinearOrderInlayRenderer.Companion.effectsIn(textAttributes));
        graphics.dispose();
        // Asks the editor to re-measure the inlay after each paint, so sizes computed from
        // suppliers, such as widths tied to the component width, take effect.
        inlay.update();
    }

    public void mouseClicked(@NotNull MouseEvent mouseEvent, @NotNull Point point) {
        // Mouse events are forwarded to the presentation unchanged.
        presentation.mouseClicked(mouseEvent, point);
    }

    public void mouseMoved(@NotNull MouseEvent mouseEvent, @NotNull Point point) {
        presentation.mouseMoved(mouseEvent, point);
    }

    public void mouseExited() {
        presentation.mouseExited();
    }

    public int getDx() {
        return dx;
    }

    public void setDx(int dx) {
        this.dx = dx;
    }

    public InlayPresentation getPresentation() {
        return presentation;
    }

    public void setPresentation(InlayPresentation presentation) {
        this.presentation = presentation;
    }
}
