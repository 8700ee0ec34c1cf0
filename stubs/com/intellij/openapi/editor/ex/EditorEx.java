/* Stand-in for the IntelliJ Platform's EditorEx (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.Editor;

public interface EditorEx extends Editor {
    boolean isEmbeddedIntoDialogWrapper();
}
