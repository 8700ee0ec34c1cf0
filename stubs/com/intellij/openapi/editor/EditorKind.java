/* Stand-in for the IntelliJ Platform's EditorKind (not in the kotlin-compiler jar). */
package com.intellij.openapi.editor;

public enum EditorKind {
    UNTYPED, DIFF, CONSOLE, PREVIEW, MAIN_EDITOR
}
