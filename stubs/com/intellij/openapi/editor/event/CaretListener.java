/* Stand-in for the IntelliJ Platform's CaretListener (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.editor.event;

public interface CaretListener {
    default void caretPositionChanged(CaretEvent event) {
    }
}
