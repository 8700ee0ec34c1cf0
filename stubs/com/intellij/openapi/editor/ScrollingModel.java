/* Stand-in for the IntelliJ Platform's ScrollingModel (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.editor;

public interface ScrollingModel {
    void scrollToCaret(ScrollType scrollType);

    /** The host's editors scroll at once, so the action runs now. */
    default void runActionOnScrollingFinished(Runnable action) {
        action.run();
    }

    // The host's editors have no viewport: nothing is scrolled and the offset stays at the top.
    default void scrollVertically(int scrollY) {
    }

    default int getVerticalScrollOffset() {
        return 0;
    }

    /** The host's editors have no viewport: the visible area is empty. */
    default java.awt.Rectangle getVisibleArea() {
        return new java.awt.Rectangle();
    }

    default void disableAnimation() {
    }

    default void enableAnimation() {
    }
}
