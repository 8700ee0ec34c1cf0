/* Stand-in for the IntelliJ Platform's EditorCustomElementRenderer (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.markup.TextAttributes;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

/** Draws an inlay: its size and its painting. */
public interface EditorCustomElementRenderer {
    int calcWidthInPixels(Inlay inlay);

    default int calcHeightInPixels(Inlay inlay) {
        return inlay.getEditor().getLineHeight();
    }

    default void paint(Inlay inlay, Graphics g, Rectangle targetRegion, TextAttributes textAttributes) {
    }

    /** Paints into the region rounded to whole pixels through the Graphics overload. */
    /** By default paints as the integer-bounds paint does. */
    default void paint(Inlay inlay, Graphics2D g, Rectangle2D targetRegion, TextAttributes textAttributes) {
        paint(inlay, (Graphics) g, targetRegion.getBounds(), textAttributes);
    }
}
