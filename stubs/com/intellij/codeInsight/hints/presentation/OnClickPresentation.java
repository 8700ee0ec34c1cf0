/* Stand-in for the IntelliJ Platform's OnClickPresentation (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.codeInsight.hints.presentation;

import com.intellij.openapi.editor.markup.TextAttributes;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.function.BiConsumer;

/** Wraps a presentation and runs a listener when it is clicked. */
public class OnClickPresentation extends BasePresentation {
    private final InlayPresentation presentation;

    private final BiConsumer<MouseEvent, Point> clickListener;

    public OnClickPresentation(InlayPresentation presentation, BiConsumer<MouseEvent, Point> clickListener) {
        this.presentation = presentation;
        this.clickListener = clickListener;
    }

    public InlayPresentation getPresentation() {
        return presentation;
    }

    @Override
    public int getWidth() {
        return presentation.getWidth();
    }

    @Override
    public int getHeight() {
        return presentation.getHeight();
    }

    @Override
    public void paint(Graphics2D g, TextAttributes attributes) {
        presentation.paint(g, attributes);
    }

    @Override
    public void mouseClicked(MouseEvent event, Point translated) {
        clickListener.accept(event, translated);
    }

    @Override
    public void mouseMoved(MouseEvent event, Point translated) {
        presentation.mouseMoved(event, translated);
    }

    @Override
    public void mouseExited() {
        presentation.mouseExited();
    }
}
