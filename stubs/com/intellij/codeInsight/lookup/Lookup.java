/* Stand-in for the IntelliJ Platform's Lookup (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.codeInsight.lookup;

import com.intellij.openapi.editor.Editor;

/** The code completion popup of an editor. */
public interface Lookup {
    Editor getEditor();

    void addLookupListener(LookupListener listener);
}
