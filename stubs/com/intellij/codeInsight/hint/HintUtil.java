/* Stand-in for the IntelliJ Platform's HintUtil (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.codeInsight.hint;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.event.HyperlinkListener;

public class HintUtil {
    public static JComponent createInformationLabel(String text, HyperlinkListener hyperlinkListener,
        java.awt.event.MouseListener mouseListener, Object updatedTextConsumer) {
        // The listeners and consumer are ignored; a plain label.
        return new JLabel(text);
    }
}
