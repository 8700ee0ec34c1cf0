/* Stand-in for the IntelliJ Platform's SequencePresentation (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.codeInsight.hints.presentation;

import com.intellij.openapi.editor.markup.TextAttributes;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.List;

/** Presentations laid out left to right; a click goes to the one under the point. */
public class SequencePresentation extends BasePresentation {
    private final List<InlayPresentation> presentations;

    public SequencePresentation(List<InlayPresentation> presentations) {
        this.presentations = presentations;
    }

    public List<InlayPresentation> getPresentations() {
        return presentations;
    }

    @Override
    public int getWidth() {
        return presentations.stream().mapToInt(InlayPresentation::getWidth).sum();
    }

    @Override
    public int getHeight() {
        return presentations.stream().mapToInt(InlayPresentation::getHeight).max().orElse(0);
    }

    @Override
    public void paint(Graphics2D g, TextAttributes attributes) {
        int x = 0;
        for (InlayPresentation presentation : presentations) {
            Graphics2D child = (Graphics2D) g.create();
            child.translate(x, 0);
            presentation.paint(child, attributes);
            child.dispose();
            x += presentation.getWidth();
        }
    }

    /**
     * Only clicks reach the part under the point; moves and exits fall to the interface's empty
     * defaults, unlike the platform's sequence, which passes them to the part under the cursor.
     */
    @Override
    public void mouseClicked(MouseEvent event, Point translated) {
        int x = 0;
        for (InlayPresentation presentation : presentations) {
            if (translated.x >= x && translated.x < x + presentation.getWidth()) {
                presentation.mouseClicked(event, new Point(translated.x - x, translated.y));
                return;
            }
            x += presentation.getWidth();
        }
    }
}
