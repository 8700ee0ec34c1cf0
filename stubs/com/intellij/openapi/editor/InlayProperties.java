/* Stand-in for the IntelliJ Platform's InlayProperties (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.editor;

/** Where an inlay goes relative to its offset. */
public final class InlayProperties {
    private boolean showAbove;

    private boolean relatesToPrecedingText;

    private int priority;

    public InlayProperties showAbove(boolean value) {
        showAbove = value;
        return this;
    }

    public boolean isShownAbove() {
        return showAbove;
    }

    public InlayProperties relatesToPrecedingText(boolean value) {
        relatesToPrecedingText = value;
        return this;
    }

    public boolean isRelatedToPrecedingText() {
        return relatesToPrecedingText;
    }

    /** Orders inlays at one offset (higher first). */
    public InlayProperties priority(int value) {
        priority = value;
        return this;
    }

    public int getPriority() {
        return priority;
    }
}
