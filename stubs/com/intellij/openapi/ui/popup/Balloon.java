/*
 * Stand-in for the IDE's balloon popup (com.intellij.openapi.ui.popup.Balloon), missing from the core jar; the host
 * shows no balloons (notifications are printed).
 */
package com.intellij.openapi.ui.popup;

public interface Balloon {
    enum Position {
        below, above, atLeft, atRight
    }

    boolean isDisposed();

    void hide(boolean ok);
}
