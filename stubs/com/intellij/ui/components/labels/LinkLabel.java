/* Stand-in for the IDE's link label: a label that runs its listener when clicked. */
package com.intellij.ui.components.labels;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

/**
 * Unlike the IDE's link label, this stub draws plain text with no link colour or underline.
 */
public class LinkLabel<T> extends JLabel {
    private LinkListener<T> listener;

    private T linkData;

    public LinkLabel() {
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                doClick();
            }
        });
    }

    public void setListener(LinkListener<T> listener, T linkData) {
        this.listener = listener;
        this.linkData = linkData;
    }

    public void doClick() {
        if (listener != null) {
            listener.linkSelected(this, linkData);
        }
    }

    @FunctionalInterface
    public interface LinkListener<T> {
        void linkSelected(LinkLabel<T> source, T linkData);
    }
}
