/* Stand-in for the IntelliJ Platform's PopupStep (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.ui.popup;

/** One level of a popup: a title and what choosing an item does (a next level, or null when done). */
public interface PopupStep<T> {
    PopupStep FINAL_CHOICE = null;

    String getTitle();

    PopupStep<?> onChosen(T selectedValue, boolean finalChoice);

    default Runnable getFinalRunnable() {
        return null;
    }
}
