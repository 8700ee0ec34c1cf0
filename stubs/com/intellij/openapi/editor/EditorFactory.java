/* Stand-in for the IntelliJ Platform's EditorFactory (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.impl.DocumentImpl;

public class EditorFactory {
    private static final EditorFactory INSTANCE = new EditorFactory();

    public static EditorFactory getInstance() {
        return INSTANCE;
    }

    public Document createDocument(CharSequence text) {
        return new DocumentImpl(text);
    }
}
