/* Stand-in for the IntelliJ Platform's InlayPresentation (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.codeInsight.hints.presentation;

import com.intellij.openapi.editor.markup.TextAttributes;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;

/** A piece of an inlay's picture that can be painted and clicked. */
public interface InlayPresentation extends InputHandler {
    int getWidth();

    int getHeight();

    void paint(Graphics2D g, TextAttributes attributes);

    @Override
    default void mouseClicked(MouseEvent event, Point translated) {
    }

    @Override
    default void mouseMoved(MouseEvent event, Point translated) {
    }

    @Override
    default void mouseExited() {
    }
}
