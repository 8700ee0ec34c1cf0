/*
 * Builds spacer and background-wrapped presentations through a few convenience overloads, each
 * delegating to a SpacerPresentation or WithBackgroundPresentation constructor.
 */
package com.huawei.snap.chat.inline.diff.inlays;

import com.intellij.codeInsight.hints.presentation.InlayPresentation;

import java.awt.Color;
import java.util.function.IntSupplier;

public class DiffPresentationFactory {
    public SpacerPresentation spacer() {
        return new SpacerPresentation();
    }

    public SpacerPresentation spacer(IntSupplier size) {
        return new SpacerPresentation(size);
    }

    public SpacerPresentation spacer(int size) {
        // Fixes the size once by wrapping the int in a supplier that always returns it.
        return new SpacerPresentation(() -> size);
    }

    public SpacerPresentation spacer(int width, int height) {
        return new SpacerPresentation(width, height);
    }

    public InlayPresentation withBackground(InlayPresentation base, Color backgroindColor) {
        // Defaults to alpha 0.5 and arc 0.
        return withBackground(base, 0.5f, 0, backgroindColor);
    }

    public InlayPresentation withBackground(InlayPresentation base, float alpha, int arc, Color backgroindColor) {
        return new WithBackgroundPresentation(base, alpha, arc, backgroindColor);
    }
}
