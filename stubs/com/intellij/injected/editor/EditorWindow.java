/* Stand-in for the IntelliJ Platform's EditorWindow (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.injected.editor;

import com.intellij.openapi.editor.Editor;

/** An editor on a language fragment injected into a host editor's text. */
public interface EditorWindow extends Editor {
    /** The host editor. */
    Editor getDelegate();
}
