/* Stand-in for the IntelliJ Platform's console InlayProvider (not in the kotlin-compiler jar). */
package com.intellij.execution.impl;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorCustomElementRenderer;

/** A console filter result that puts an inlay into the console editor at its offset. */
public interface InlayProvider {
    EditorCustomElementRenderer createInlayRenderer(Editor editor);
}
