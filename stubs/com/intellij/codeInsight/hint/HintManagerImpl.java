/* Stand-in for the IntelliJ Platform's HintManagerImpl (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.codeInsight.hint;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.VisualPosition;
import com.intellij.ui.LightweightHint;

import host.Host;

import java.awt.Point;

import javax.swing.JLabel;

/** Shows hints over an editor; the host prints the hint's text. */
public class HintManagerImpl {
    private static final HintManagerImpl INSTANCE = new HintManagerImpl();

    public static HintManagerImpl getInstance() {
        return INSTANCE;
    }

    public static Point getHintPosition(LightweightHint hint, Editor editor, VisualPosition position, short constraint) {
        // Column and line, not the pixel point the IDE gives.
        return new Point(position.column, position.line);
    }

    public void showEditorHint(LightweightHint hint, Editor editor, Point point, int flags, int timeout,
        boolean reviveOnEditorChange, short position) {
        String text = hint.getComponent() instanceof JLabel ? ((JLabel) hint.getComponent()).getText()
            : String.valueOf(hint.getComponent());
        Host.print("hint", text);
    }
}
