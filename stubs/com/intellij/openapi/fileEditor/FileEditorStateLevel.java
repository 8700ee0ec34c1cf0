/* Stand-in for the IntelliJ Platform's FileEditorStateLevel (not in the kotlin-compiler jar). */
package com.intellij.openapi.fileEditor;

public enum FileEditorStateLevel {
    FULL, UNDO, NAVIGATION
}
