/* Stand-in for the IntelliJ Platform's JBPanelWithEmptyText (not in the kotlin-compiler jar): a Swing panel that paints its empty text while it has no children. */
package com.intellij.ui.components;

import com.intellij.util.ui.StatusText;

import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.JPanel;

public class JBPanelWithEmptyText extends JPanel {
    private final StatusText emptyText = new StatusText();

    public StatusText getEmptyText() {
        return emptyText;
    }

    public JBPanelWithEmptyText withEmptyText(String text) {
        emptyText.setText(text);
        return this;
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        String text = emptyText.getText();
        if (getComponentCount() == 0 && text != null && !text.isEmpty()) {
            FontMetrics metrics = graphics.getFontMetrics();
            graphics.drawString(text, Math.max(0, (getWidth() - metrics.stringWidth(text)) / 2),
                (getHeight() + metrics.getAscent()) / 2);
        }
    }
}
