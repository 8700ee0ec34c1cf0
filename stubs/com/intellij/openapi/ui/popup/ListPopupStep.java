/* Stand-in for the IntelliJ Platform's ListPopupStep (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.ui.popup;

import java.util.List;

/** A popup level that lists values. */
public interface ListPopupStep<T> extends PopupStep<T> {
    List<T> getValues();

    String getTextFor(T value);
}
