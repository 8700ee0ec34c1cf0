/*
 * Part of the host stand-in: the inlays and highlighters of one host editor. Adding (with the text lines it shows, when
 * its renderer tells them) or removing an inlay is printed as
 * [inlay], adding a highlighter as [highlight]. A highlighter's range follows the document's changes (the core's range
 * marker rule), before the plug-in's document listeners hear of them, as the IDE's range highlighters do.
 */
package host;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorCustomElementRenderer;
import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.editor.InlayModel;
import com.intellij.openapi.editor.InlayProperties;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.ex.PrioritizedDocumentListener;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.editor.impl.ManualRangeMarker;
import com.intellij.openapi.editor.markup.HighlighterTargetArea;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.editor.markup.TextAttributes;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class HostInlays implements InlayModel, MarkupModel {
    private enum Kind {
        INLINE, BLOCK, AFTER_LINE_END
    }

    private final Editor editor;

    private final List<HostInlay<?>> inlays = new CopyOnWriteArrayList<>();

    private final List<RangeHighlighter> highlighters = new CopyOnWriteArrayList<>();

    private boolean followsDocument;

    HostInlays(Editor editor) {
        this.editor = editor;
    }

    @Override
    public <T extends EditorCustomElementRenderer> Inlay<T> addInlineElement(int offset, InlayProperties properties,
        T renderer) {
        // InlayProperties is ignored here, as in the other two add methods, unlike the IDE's inlay
        // model, which applies its priority and its relation to the neighbouring text.
        return add(offset, Kind.INLINE, renderer);
    }

    @Override
    public <T extends EditorCustomElementRenderer> Inlay<T> addAfterLineEndElement(int offset,
        InlayProperties properties, T renderer) {
        return add(offset, Kind.AFTER_LINE_END, renderer);
    }

    @Override
    public <T extends EditorCustomElementRenderer> Inlay<T> addBlockElement(int offset, InlayProperties properties,
        T renderer) {
        return add(offset, Kind.BLOCK, renderer);
    }

    private <T extends EditorCustomElementRenderer> Inlay<T> add(int offset, Kind kind, T renderer) {
        HostInlay<T> inlay = new HostInlay<>(offset, kind, renderer);
        inlays.add(inlay);
        Host.print("inlay", "added " + kind.name().toLowerCase(java.util.Locale.ROOT).replace('_', '-') + " at "
            + offset + ": "
            + renderer.getClass().getSimpleName() + shownText(renderer));
        return inlay;
    }

    /**
     * The text lines the renderer paints, when it tells them (getContentLines, or the text of its own
     * getDisplayText, as a next-edit tip has), as one quoted line.
     */
    private static String shownText(Object renderer) {
        try {
            for (java.lang.reflect.Method text : renderer.getClass().getDeclaredMethods()) {
                if (text.getName().equals("getDisplayText") && text.getParameterCount() == 0) {
                    text.setAccessible(true);
                    return " \"" + String.valueOf(text.invoke(renderer)).replace("\n", "\\n") + "\"";
                }
            }
            Object lines = renderer.getClass().getMethod("getContentLines").invoke(renderer);
            if (lines instanceof List<?> list && !list.isEmpty()) {
                return " \"" + list.stream().map(String::valueOf).collect(java.util.stream.Collectors.joining("\\n")) + "\"";
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            return "";
        }
        return "";
    }

    @Override
    public List<Inlay<?>> getInlineElementsInRange(int startOffset, int endOffset) {
        return inRange(startOffset, endOffset, Kind.INLINE);
    }

    @Override
    public List<Inlay<?>> getBlockElementsInRange(int startOffset, int endOffset) {
        return inRange(startOffset, endOffset, Kind.BLOCK);
    }

    @Override
    public List<Inlay<?>> getAfterLineEndElementsInRange(int startOffset, int endOffset) {
        int length = editor.getDocument().getTextLength();
        int lineStart = editor.getDocument().getLineStartOffset(
            editor.getDocument().getLineNumber(Math.max(0, Math.min(startOffset, length))));
        int lineEnd = editor.getDocument().getLineEndOffset(
            editor.getDocument().getLineNumber(Math.max(0, Math.min(endOffset, length))));
        return inRange(lineStart, lineEnd, Kind.AFTER_LINE_END);
    }

    @Override
    public Inlay<?> getElementAt(Point point) {
        for (HostInlay<?> inlay : inlays) {
            if (inlay.getBounds().contains(point)) {
                return inlay;
            }
        }
        return null;
    }

    private List<Inlay<?>> inRange(int startOffset, int endOffset, Kind kind) {
        List<Inlay<?>> result = new ArrayList<>();
        for (HostInlay<?> inlay : inlays) {
            if (inlay.kind == kind && inlay.offset >= startOffset && inlay.offset <= endOffset) {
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
        if (!followsDocument) { // the editor's document is set after its inlays are made: listened to at the first use
            followsDocument = true;
            editor.getDocument().addDocumentListener(new PrioritizedDocumentListener() {
                @Override
                public int getPriority() {
                    return 0;
                }

                @Override
                public void documentChanged(DocumentEvent event) {
                    highlighters.forEach(highlighter -> ((HostHighlighter) highlighter).follow(event));
                }
            });
        }
        // The attributes and target area are not kept here, unlike the IDE's highlighter, which
        // holds both.
        RangeHighlighter highlighter = new HostHighlighter(startOffset, endOffset, layer);
        highlighters.add(highlighter);
        Host.print("highlight", startOffset + ".." + endOffset + " layer " + layer);
        return highlighter;
    }

    @Override
    public void removeHighlighter(RangeHighlighter highlighter) {
        // Only drops the highlighter from the list here, while the IDE's removal also disposes it,
        // after which it is no longer valid.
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

    private static final class HostHighlighter implements RangeHighlighter {
        private final int layer;

        private volatile ManualRangeMarker range;

        private HostHighlighter(int startOffset, int endOffset, int layer) {
            this.layer = layer;
            this.range = new ManualRangeMarker(startOffset, endOffset, false, false, false, null);
        }

        /** The range after the change; a range the change removed keeps its last offsets. */
        private void follow(DocumentEvent event) {
            ManualRangeMarker next = range.getUpdatedRange(event, ((DocumentImpl) event.getDocument()).freeze());
            if (next != null) {
                range = next;
            }
        }

        @Override
        public int getStartOffset() {
            return range.getStartOffset();
        }

        @Override
        public int getEndOffset() {
            return range.getEndOffset();
        }

        @Override
        public int getLayer() {
            return layer;
        }
    }

    private final class HostInlay<T extends EditorCustomElementRenderer> implements Inlay<T> {
        /**
         * The offset is fixed at creation here, while an IDE inlay moves with edits of the
         * document, as a range marker does.
         */
        private final int offset;

        private final Kind kind;

        private final T renderer;

        private boolean valid = true;

        private HostInlay(int offset, Kind kind, T renderer) {
            this.offset = offset;
            this.kind = kind;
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

        /** Inline inlays sit at their offset, after-line-end ones after their line, block ones under their line. */
        @Override
        public Rectangle getBounds() {
            int at = kind == Kind.AFTER_LINE_END ? editor.getDocument().getLineEndOffset(
                editor.getDocument().getLineNumber(Math.min(offset, editor.getDocument().getTextLength()))) : offset;
            Point point = editor.offsetToXY(at);
            if (kind == Kind.BLOCK) {
                return new Rectangle(0, point.y + editor.getLineHeight(), renderer.calcWidthInPixels(this),
                    renderer.calcHeightInPixels(this));
            }
            return new Rectangle(point.x, point.y, renderer.calcWidthInPixels(this), editor.getLineHeight());
        }

        /**
         * Does nothing here; the IDE's update recomputes the inlay's size from its renderer and
         * repaints it.
         */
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
