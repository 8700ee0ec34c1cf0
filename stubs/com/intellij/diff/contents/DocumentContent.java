/* Stand-in for the IntelliJ Platform's DocumentContent (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.diff.contents;

import com.intellij.openapi.editor.Document;

/** A diff side backed by a document. */
public interface DocumentContent extends DiffContent {
    Document getDocument();
}
