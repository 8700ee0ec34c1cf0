/* Stand-in for the IntelliJ Platform's WithCursorOnHoverPresentation (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.codeInsight.hints.presentation;

import com.intellij.openapi.editor.markup.TextAttributes;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;

/** Wraps a presentation that shows a hand cursor on hover; the cursor is the IDE's, so it only passes input on. */
public class WithCursorOnHoverPresentation extends BasePresentation {
    private final InlayPresentation presentation;

    public WithCursorOnHoverPresentation(InlayPresentation presentation) {
        this.presentation = presentation;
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
        presentation.mouseClicked(event, translated);
    }
}
