/* Stand-in for the IntelliJ Platform's inlay InputHandler (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.codeInsight.hints.presentation;

import java.awt.Point;
import java.awt.event.MouseEvent;

/** Mouse input given to an inlay, in coordinates relative to it. */
public interface InputHandler {
    default void mouseClicked(MouseEvent event, Point translated) {
    }

    default void mouseMoved(MouseEvent event, Point translated) {
    }

    default void mouseExited() {
    }
}
