/* Stand-in for the IDE's hyperlink label: a label whose click activates its listeners. */
package com.intellij.ui;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Unlike the IDE's label, which draws its text as a coloured, underlined link, this stub shows
 * plain text.
 */
public class HyperlinkLabel extends JLabel {
    private final List<HyperlinkListener> listeners = new ArrayList<>();

    public HyperlinkLabel(String text) {
        super(text);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                doClick();
            }
        });
    }

    public void addHyperlinkListener(HyperlinkListener listener) {
        listeners.add(listener);
    }

    public void doClick() {
        HyperlinkEvent event = new HyperlinkEvent(this, HyperlinkEvent.EventType.ACTIVATED, null, getText());
        new ArrayList<>(listeners).forEach(listener -> listener.hyperlinkUpdate(event));
    }
}
