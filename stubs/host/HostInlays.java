/*
 * Part of the host stand-in: the inlays and highlighters of one host editor. Adding or removing an inlay is printed as
 * [inlay], adding a highlighter as [highlight].
 */
package host;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorCustomElementRenderer;
import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.editor.InlayModel;
import com.intellij.openapi.editor.InlayProperties;
import com.intellij.openapi.editor.markup.HighlighterTargetArea;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.editor.markup.TextAttributes;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class HostInlays implements InlayModel, MarkupModel {
    private final Editor editor;

    private final List<HostInlay<?>> inlays = new CopyOnWriteArrayList<>();

    private final List<RangeHighlighter> highlighters = new CopyOnWriteArrayList<>();

    HostInlays(Editor editor) {
        this.editor = editor;
    }

    @Override
    public <T extends EditorCustomElementRenderer> Inlay<T> addInlineElement(int offset, InlayProperties properties,
        T renderer) {
        return add(offset, false, renderer);
    }

    @Override
    public <T extends EditorCustomElementRenderer> Inlay<T> addBlockElement(int offset, InlayProperties properties,
        T renderer) {
        return add(offset, true, renderer);
    }

    private <T extends EditorCustomElementRenderer> Inlay<T> add(int offset, boolean block, T renderer) {
        HostInlay<T> inlay = new HostInlay<>(offset, block, renderer);
        inlays.add(inlay);
        Host.print("inlay", "added " + (block ? "block" : "inline") + " at " + offset + ": "
            + renderer.getClass().getSimpleName());
        return inlay;
    }

    @Override
    public List<Inlay<?>> getInlineElementsInRange(int startOffset, int endOffset) {
        return inRange(startOffset, endOffset, false);
    }

    @Override
    public List<Inlay<?>> getBlockElementsInRange(int startOffset, int endOffset) {
        return inRange(startOffset, endOffset, true);
    }

    private List<Inlay<?>> inRange(int startOffset, int endOffset, boolean block) {
        List<Inlay<?>> result = new ArrayList<>();
        for (HostInlay<?> inlay : inlays) {
            if (inlay.block == block && inlay.offset >= startOffset && inlay.offset <= endOffset) {
                result.add(inlay);
            }
        }
        return result;
    }

    @Override
    public RangeHighlighter addLineHighlighter(int line, int layer, TextAttributes attributes) {
        return addRangeHighlighter(editor.getDocument().getLineStartOffset(line),
            editor.getDocument().getLineEndOffset(line), layer, attributes, HighlighterTargetArea.LINES_IN_RANGE);
    }

    @Override
    public RangeHighlighter addRangeHighlighter(int startOffset, int endOffset, int layer, TextAttributes attributes,
        HighlighterTargetArea targetArea) {
        RangeHighlighter highlighter = new RangeHighlighter() {
            @Override
            public int getStartOffset() {
                return startOffset;
            }

            @Override
            public int getEndOffset() {
                return endOffset;
            }

            @Override
            public int getLayer() {
                return layer;
            }
        };
        highlighters.add(highlighter);
        Host.print("highlight", startOffset + ".." + endOffset + " layer " + layer);
        return highlighter;
    }

    @Override
    public void removeHighlighter(RangeHighlighter highlighter) {
        highlighters.remove(highlighter);
    }

    @Override
    public void removeAllHighlighters() {
        highlighters.clear();
    }

    @Override
    public RangeHighlighter[] getAllHighlighters() {
        return highlighters.toArray(new RangeHighlighter[0]);
    }

    private final class HostInlay<T extends EditorCustomElementRenderer> implements Inlay<T> {
        private final int offset;

        private final boolean block;

        private final T renderer;

        private boolean valid = true;

        private HostInlay(int offset, boolean block, T renderer) {
            this.offset = offset;
            this.block = block;
            this.renderer = renderer;
        }

        @Override
        public Editor getEditor() {
            return editor;
        }

        @Override
        public T getRenderer() {
            return renderer;
        }

        @Override
        public int getOffset() {
            return offset;
        }

        @Override
        public Rectangle getBounds() {
            return null;
        }

        @Override
        public void update() {
        }

        @Override
        public boolean isValid() {
            return valid;
        }

        @Override
        public void dispose() {
            if (inlays.remove(this)) {
                valid = false;
                Host.print("inlay", "removed at " + offset + ": " + renderer.getClass().getSimpleName());
            }
        }
    }
}
