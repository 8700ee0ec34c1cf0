/* Stand-in for the IntelliJ Platform's EditorFontType (not in the kotlin-compiler jar). */
package com.intellij.openapi.editor.colors;

public enum EditorFontType {
    PLAIN, BOLD, ITALIC, BOLD_ITALIC
}
