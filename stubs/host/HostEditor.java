/*
 * Part of the host stand-in: the IDE's text editor on one open file, with a caret and a selection over the core's
 * Document. When a stand-in interface it implements gains a member, implement it here.
 */
package host;

import com.intellij.application.options.CodeStyle;
import com.intellij.lang.Language;
import com.intellij.lang.LanguageParserDefinitions;
import com.intellij.lang.ParserDefinition;
import com.intellij.lexer.EmptyLexer;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.EditorKind;
import com.intellij.openapi.editor.EditorSettings;
import com.intellij.openapi.editor.FoldRegion;
import com.intellij.openapi.editor.FoldingModel;
import com.intellij.openapi.editor.event.CaretEvent;
import com.intellij.openapi.editor.event.CaretListener;
import com.intellij.openapi.editor.event.EditorMouseEvent;
import com.intellij.openapi.editor.event.EditorMouseListener;
import com.intellij.openapi.editor.event.SelectionEvent;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.openapi.editor.InlayModel;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.editor.VisualPosition;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.colors.EditorFontType;
import com.intellij.openapi.editor.highlighter.EditorHighlighter;
import com.intellij.openapi.editor.highlighter.HighlighterIterator;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.editor.ScrollingModel;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.tree.IElementType;

import javax.swing.JComponent;
import javax.swing.JPanel;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class HostEditor extends EditorImpl implements CaretModel, SelectionModel, ScrollingModel, FoldingModel {
    private final Project project;

    private final VirtualFile file;

    private final Document document;

    private final HostInlays inlays = new HostInlays(this);

    private final JPanel content = new JPanel();

    private final JPanel component = new JPanel();

    private int caret;

    private int selectionStart;

    private int selectionEnd;

    private JComponent header;

    private final List<CaretListener> caretListeners = new CopyOnWriteArrayList<>();

    HostEditor(Project project, VirtualFile file, Document document) {
        this.project = project;
        this.file = file;
        this.document = document;
        component.add(content);
    }

    public VirtualFile getVirtualFile() {
        return file;
    }

    @Override
    public Document getDocument() {
        return document;
    }

    @Override
    public Project getProject() {
        return project;
    }

    @Override
    public CaretModel getCaretModel() {
        return this;
    }

    @Override
    public SelectionModel getSelectionModel() {
        return this;
    }

    @Override
    public ScrollingModel getScrollingModel() {
        return this;
    }

    @Override
    public int getOffset() {
        // The stored caret offset is not shifted when the document is edited. It is only clamped
        // to the text length when read. IntelliJ's caret moves with edits so that it keeps its
        // place.
        return Math.min(caret, document.getTextLength());
    }

    @Override
    public void moveToOffset(int offset) {
        LogicalPosition oldPosition = getLogicalPosition();
        caret = Math.max(0, Math.min(offset, document.getTextLength()));
        LogicalPosition newPosition = getLogicalPosition();
        if (newPosition.line != oldPosition.line || newPosition.column != oldPosition.column) {
            CaretEvent event = new CaretEvent(getCurrentCaret(), oldPosition, newPosition);
            caretListeners.forEach(listener -> listener.caretPositionChanged(event));
        }
    }

    @Override
    public void addCaretListener(CaretListener listener, Disposable parentDisposable) {
        caretListeners.add(listener);
        Disposer.register(parentDisposable, () -> caretListeners.remove(listener));
    }

    @Override
    public int getSelectionStart() {
        return hasSelection() ? selectionStart : getOffset();
    }

    @Override
    public int getSelectionEnd() {
        return hasSelection() ? selectionEnd : getOffset();
    }

    @Override
    public String getSelectedText() {
        return hasSelection() ? document.getText().substring(selectionStart, selectionEnd) : null;
    }

    @Override
    public boolean hasSelection() {
        return selectionEnd > selectionStart && selectionEnd <= document.getTextLength();
    }

    @Override
    public void setSelection(int startOffset, int endOffset) {
        TextRange old = new TextRange(getSelectionStart(), getSelectionEnd());
        selectionStart = Math.min(startOffset, endOffset);
        selectionEnd = Math.max(startOffset, endOffset);
        // This moves the caret to the selection's end. IntelliJ's setSelection leaves the caret
        // where it was.
        caret = selectionEnd;
        // Selection changes are reported only through EditorFactory's selectionChanged, which
        // IntelliJ's EditorFactory does not have. In IntelliJ, the selection model notifies its
        // own selection listeners.
        EditorFactory.getInstance().selectionChanged(new SelectionEvent(this, old, new TextRange(selectionStart, selectionEnd)));
    }

    @Override
    public void removeSelection() {
        TextRange old = new TextRange(getSelectionStart(), getSelectionEnd());
        selectionStart = 0;
        selectionEnd = 0;
        EditorFactory.getInstance().selectionChanged(new SelectionEvent(this, old, new TextRange(caret, caret)));
    }

    /**
     * This does nothing, whereas IntelliJ scrolls the view to bring the caret into sight.
     */
    @Override
    public void scrollToCaret(ScrollType scrollType) {
    }

    @Override
    public InlayModel getInlayModel() {
        return inlays;
    }

    /**
     * The markup model is the same object as the inlay model. IntelliJ keeps markup and inlays in
     * separate models.
     */
    @Override
    public MarkupModel getMarkupModel() {
        return inlays;
    }

    @Override
    public EditorColorsScheme getColorsScheme() {
        return EditorColorsManager.getInstance().getGlobalScheme();
    }

    @Override
    public JComponent getComponent() {
        return component;
    }

    @Override
    public JComponent getContentComponent() {
        return content;
    }

    @Override
    public int getLineHeight() {
        return content.getFontMetrics(getColorsScheme().getFont(EditorFontType.PLAIN)).getHeight();
    }

    @Override
    public LogicalPosition offsetToLogicalPosition(int offset) {
        int line = document.getLineNumber(offset);
        return new LogicalPosition(line, offset - document.getLineStartOffset(line));
    }

    /** The host's editors neither fold nor wrap: the visual position is the logical one. */
    @Override
    public VisualPosition offsetToVisualPosition(int offset) {
        LogicalPosition position = offsetToLogicalPosition(offset);
        return new VisualPosition(position.line, position.column);
    }

    @Override
    public int visualPositionToOffset(VisualPosition pos) {
        int line = Math.max(0, Math.min(pos.line, document.getLineCount() - 1));
        return Math.min(document.getLineStartOffset(line) + pos.column, document.getLineEndOffset(line));
    }

    @Override
    public java.awt.Point logicalPositionToXY(LogicalPosition pos) {
        // Every column counts as one space wide, tabs included. IntelliJ measures the real glyphs
        // and expands tabs to tab stops. offsetToXY below measures the text instead, so the two
        // can give different points for the same place.
        int charWidth = content.getFontMetrics(getColorsScheme().getFont(EditorFontType.PLAIN)).charWidth(' ');
        return new java.awt.Point(pos.column * charWidth, pos.line * getLineHeight());
    }

    @Override
    public LogicalPosition getLogicalPosition() {
        return offsetToLogicalPosition(getOffset());
    }

    @Override
    public void moveToLogicalPosition(LogicalPosition pos) {
        int line = Math.max(0, Math.min(pos.line, document.getLineCount() - 1));
        moveToOffset(Math.min(document.getLineStartOffset(line) + pos.column, document.getLineEndOffset(line)));
    }

    @Override
    public void setHeaderComponent(JComponent header) {
        // This only stores the component and prints a line; nothing is added to the editor's
        // panel. IntelliJ shows the header above the text.
        this.header = header;
        Host.print("editor", "header " + (header == null ? "removed" : "shown") + " in " + file.getName());
    }

    @Override
    public boolean hasHeaderComponent() {
        return header != null;
    }

    @Override
    public boolean isDisposed() {
        // This follows the project's state. An IntelliJ editor is disposed when it is released
        // through EditorFactory, whatever its project's state.
        return project.isDisposed();
    }

    @Override
    public VisualPosition getSelectionStartPosition() {
        LogicalPosition position = offsetToLogicalPosition(selectionStart);
        return new VisualPosition(position.line, position.column);
    }

    @Override
    public VisualPosition getSelectionEndPosition() {
        LogicalPosition position = offsetToLogicalPosition(selectionEnd);
        return new VisualPosition(position.line, position.column);
    }

    /** The host's editor folds nothing. */
    @Override
    public FoldingModel getFoldingModel() {
        return this;
    }

    @Override
    public FoldRegion[] getAllFoldRegions() {
        return new FoldRegion[0];
    }

    @Override
    public FoldRegion getCollapsedRegionAtOffset(int offset) {
        return null;
    }

    @Override
    public void runBatchFoldingOperation(Runnable operation) {
        operation.run();
    }

    /**
     * Only clicks are forwarded, and the listener is never removed. IntelliJ also delivers
     * presses, releases, entries and exits.
     */
    @Override
    public void addEditorMouseListener(EditorMouseListener listener) {
        content.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                listener.mouseClicked(new EditorMouseEvent(HostEditor.this, e));
            }
        });
    }

    /**
     * This value and the viewer and one-line flags below are fixed here. In IntelliJ they depend
     * on how the editor was created.
     */
    @Override
    public EditorKind getEditorKind() {
        return EditorKind.MAIN_EDITOR;
    }

    @Override
    public boolean isViewer() {
        return false;
    }

    @Override
    public boolean isOneLineMode() {
        return false;
    }

    @Override
    public boolean isEmbeddedIntoDialogWrapper() {
        return false;
    }

    /** The tab size of the project's code style. */
    @Override
    public EditorSettings getSettings() {
        return project -> CodeStyle.getSettings(project).getIndentOptions().TAB_SIZE;
    }

    /** The tokens of the file language's lexer (one token for the whole text where the language has no parser). */
    @Override
    public EditorHighlighter getHighlighter() {
        // Each new iterator lexes the whole text again with a fresh lexer from the parser
        // definition. IntelliJ's editor highlighter uses the syntax highlighter's lexer and
        // updates its tokens incrementally as the text is edited.
        return startOffset -> {
            Language language = file.getFileType() instanceof LanguageFileType languageFileType
                ? languageFileType.getLanguage() : null;
            ParserDefinition definition = language == null ? null : LanguageParserDefinitions.INSTANCE.forLanguage(language);
            Lexer lexer = definition == null ? new EmptyLexer() : definition.createLexer(project);
            lexer.start(document.getCharsSequence());
            while (lexer.getTokenType() != null && lexer.getTokenEnd() <= startOffset) {
                lexer.advance();
            }
            return new HighlighterIterator() {
                @Override
                public int getStart() {
                    return lexer.getTokenStart();
                }

                @Override
                public int getEnd() {
                    return lexer.getTokenEnd();
                }

                @Override
                public IElementType getTokenType() {
                    return lexer.getTokenType();
                }

                @Override
                public void advance() {
                    lexer.advance();
                }

                @Override
                public boolean atEnd() {
                    return lexer.getTokenType() == null;
                }
            };
        };
    }

    private FontMetrics metrics() {
        return content.getFontMetrics(getColorsScheme().getFont(EditorFontType.PLAIN));
    }

    /** Lines are a line height apart; a column is as wide as the text before it in the editor font. */
    @Override
    public Point offsetToXY(int offset) {
        int clamped = Math.max(0, Math.min(offset, document.getTextLength()));
        int line = document.getLineNumber(clamped);
        // A tab is measured as the font's glyph for it, not expanded to the next tab stop as
        // IntelliJ does.
        String before = document.getText().substring(document.getLineStartOffset(line), clamped);
        return new Point(metrics().stringWidth(before), line * getLineHeight());
    }

    /** The nearest column of the line at the point; past the line's end columns go on a space wide. */
    @Override
    public LogicalPosition xyToLogicalPosition(Point point) {
        int line = Math.max(0, point.y / Math.max(1, getLineHeight()));
        String text = line < document.getLineCount() ? document.getText()
            .substring(document.getLineStartOffset(line), document.getLineEndOffset(line)) : "";
        FontMetrics metrics = metrics();
        int column = 0;
        int width = 0;
        while (column < text.length() && width + metrics.charWidth(text.charAt(column)) / 2 < point.x) {
            width += metrics.charWidth(text.charAt(column));
            column++;
        }
        int spaceWidth = Math.max(1, metrics.charWidth(' '));
        if (column == text.length() && point.x > width) {
            column += (point.x - width + spaceWidth / 2) / spaceWidth;
        }
        return new LogicalPosition(line, column);
    }
}
