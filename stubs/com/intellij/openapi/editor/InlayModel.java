/* Stand-in for the IntelliJ Platform's InlayModel (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.editor;

import java.awt.Point;
import java.util.List;

/** The inlays of one editor. */
public interface InlayModel {
    <T extends EditorCustomElementRenderer> Inlay<T> addInlineElement(int offset, InlayProperties properties,
        T renderer);

    default <T extends EditorCustomElementRenderer> Inlay<T> addInlineElement(int offset,
        boolean relatesToPrecedingText, T renderer) {
        return addInlineElement(offset, new InlayProperties().relatesToPrecedingText(relatesToPrecedingText), renderer);
    }

    /** An inlay after the end of the offset's line. */
    <T extends EditorCustomElementRenderer> Inlay<T> addAfterLineEndElement(int offset, InlayProperties properties,
        T renderer);

    <T extends EditorCustomElementRenderer> Inlay<T> addBlockElement(int offset, InlayProperties properties,
        T renderer);

    List<Inlay<?>> getInlineElementsInRange(int startOffset, int endOffset);

    List<Inlay<?>> getBlockElementsInRange(int startOffset, int endOffset);

    /** The after-line-end inlays of the lines the range touches. */
    List<Inlay<?>> getAfterLineEndElementsInRange(int startOffset, int endOffset);

    /** The inlay drawn at the point of the editor's content component, or null. */
    Inlay<?> getElementAt(Point point);
}
