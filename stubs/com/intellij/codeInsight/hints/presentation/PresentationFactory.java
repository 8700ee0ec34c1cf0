/* Stand-in for the IntelliJ Platform's inlay PresentationFactory (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.codeInsight.hints.presentation;

import com.intellij.openapi.editor.Editor;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/** Builds presentations for the inlays of one editor. */
public class PresentationFactory {
    private final Editor editor;

    public PresentationFactory(Editor editor) {
        this.editor = editor;
    }

    public InlayPresentation seq(InlayPresentation... presentations) {
        return new SequencePresentation(List.of(presentations));
    }

    public InlayPresentation onClick(InlayPresentation base, MouseButton button,
        Function2<? super MouseEvent, ? super Point, Unit> onClick) {
        return new OnClickPresentation(base, (event, point) -> {
            MouseButton pressed = MouseButton.fromEvent(event);
            // Unlike the platform, clicks with no known button also fire.
            if (pressed == null || pressed == button) {
                onClick.invoke(event, point);
            }
        });
    }
}
