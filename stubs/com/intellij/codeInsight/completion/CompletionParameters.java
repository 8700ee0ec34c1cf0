/* Stand-in for the IntelliJ Platform's CompletionParameters (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.codeInsight.completion;

import com.intellij.openapi.editor.Editor;

/** Where code completion was called. */
public final class CompletionParameters {
    private final Editor editor;

    public CompletionParameters(Editor editor) {
        this.editor = editor;
    }

    public Editor getEditor() {
        return editor;
    }
}
