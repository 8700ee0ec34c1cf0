/* Stand-in for the IntelliJ Platform's InlayModel (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.editor;

import java.util.List;

/** The inlays of one editor. */
public interface InlayModel {
    <T extends EditorCustomElementRenderer> Inlay<T> addInlineElement(int offset, InlayProperties properties,
        T renderer);

    <T extends EditorCustomElementRenderer> Inlay<T> addBlockElement(int offset, InlayProperties properties,
        T renderer);

    List<Inlay<?>> getInlineElementsInRange(int startOffset, int endOffset);

    List<Inlay<?>> getBlockElementsInRange(int startOffset, int endOffset);
}
