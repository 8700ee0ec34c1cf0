/* Stand-in for the IntelliJ Platform's Inlay (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.editor;

import com.intellij.openapi.Disposable;

import java.awt.Rectangle;

/** A custom visual element placed at an offset of an editor. */
public interface Inlay<T extends EditorCustomElementRenderer> extends Disposable {
    Editor getEditor();

    T getRenderer();

    int getOffset();

    Rectangle getBounds();

    void update();

    boolean isValid();
}
