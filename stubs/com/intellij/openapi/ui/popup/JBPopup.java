/* Stand-in for the IntelliJ Platform's popup of a component: showing and cancelling print "[popup] ...". */
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Editor;
import com.intellij.ui.awt.RelativePoint;

import javax.swing.JComponent;

public class JBPopup implements Disposable {
    private final JComponent content;

    private boolean visible;

    JBPopup(JComponent content) {
        this.content = content;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * No window opens here or in the next two methods; each only marks the popup visible and
     * prints where it would appear.
     */
    public void show(RelativePoint point) {
        visible = true;
        host.Host.print("popup", "shown at " + point);
    }

    public void showInBestPositionFor(Editor editor) {
        visible = true;
        host.Host.print("popup", "shown at the caret");
    }

    public void showInFocusCenter() {
        visible = true;
        host.Host.print("popup", "shown in the focus center");
    }

    public void cancel() {
        if (visible) {
            visible = false;
            host.Host.print("popup", "cancelled");
        }
    }

    @Override
    public void dispose() {
        visible = false;
    }
}
