/* Stand-in for the IntelliJ Platform's inlay MouseButton (not in the kotlin-compiler jar). */
package com.intellij.codeInsight.hints.presentation;

import java.awt.event.MouseEvent;

public enum MouseButton {
    Left, Middle, Right;

    /** The button of a mouse event, or null for none. */
    public static MouseButton fromEvent(MouseEvent event) {
        switch (event.getButton()) {
            case MouseEvent.BUTTON1:
                return Left;
            case MouseEvent.BUTTON2:
                return Middle;
            case MouseEvent.BUTTON3:
                return Right;
            default:
                return null;
        }
    }
}
