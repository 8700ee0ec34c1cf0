/* Stand-in for the IntelliJ Platform's Editor (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.event.EditorMouseListener;
import com.intellij.openapi.editor.highlighter.EditorHighlighter;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolder;

import java.awt.Point;

import javax.swing.JComponent;

public interface Editor extends UserDataHolder {
    Document getDocument();

    Project getProject();

    CaretModel getCaretModel();

    SelectionModel getSelectionModel();

    ScrollingModel getScrollingModel();

    InlayModel getInlayModel();

    MarkupModel getMarkupModel();

    EditorColorsScheme getColorsScheme();

    /** The whole editor component (with gutter and scroll bars). */
    JComponent getComponent();

    /** The component the text is painted on. */
    JComponent getContentComponent();

    int getLineHeight();

    LogicalPosition offsetToLogicalPosition(int offset);

    VisualPosition offsetToVisualPosition(int offset);

    int visualPositionToOffset(VisualPosition pos);

    /** The top left corner of the position in the content component. */
    java.awt.Point logicalPositionToXY(LogicalPosition pos);

    /** The component shown above the text (null removes it). */
    void setHeaderComponent(JComponent header);

    boolean hasHeaderComponent();

    boolean isDisposed();

    FoldingModel getFoldingModel();

    void addEditorMouseListener(EditorMouseListener listener);

    EditorKind getEditorKind();

    boolean isViewer();

    boolean isOneLineMode();

    EditorSettings getSettings();

    EditorHighlighter getHighlighter();

    /** The top left point of the offset in the content component. */
    Point offsetToXY(int offset);

    LogicalPosition xyToLogicalPosition(Point point);
}
