/* Stand-in for the IntelliJ Platform's SearchTextField (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.ui;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTextField;

/** A text field for a search; the panel wraps a plain text field. */
public class SearchTextField extends JPanel {
    private final JTextField textField = new JTextField();

    public SearchTextField() {
        super(new BorderLayout());
        add(textField, BorderLayout.CENTER);
    }

    public JTextField getTextEditor() {
        return textField;
    }

    public String getText() {
        return textField.getText();
    }

    public void setText(String text) {
        textField.setText(text);
    }
}
