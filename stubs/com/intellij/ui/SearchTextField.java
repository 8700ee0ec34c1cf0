/* Stand-in for the IntelliJ Platform's SearchTextField (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.ui;

import java.awt.BorderLayout;

import com.intellij.ui.components.JBTextField;

import javax.swing.JPanel;
import javax.swing.event.DocumentListener;

/** A text field for a search; the panel wraps a plain text field. */
public class SearchTextField extends JPanel {
    private final JBTextField textField = new JBTextField();

    public SearchTextField() {
        super(new BorderLayout());
        add(textField, BorderLayout.CENTER);
    }

    /** The field keeps no search history here, so historyEnabled changes nothing. */
    /** The host keeps no search history, so the flag changes nothing. */
    public SearchTextField(boolean historyEnabled) {
        this();
    }

    public JBTextField getTextEditor() {
        return textField;
    }

    public void addDocumentListener(DocumentListener listener) {
        textField.getDocument().addDocumentListener(listener);
    }

    public String getText() {
        return textField.getText();
    }

    public void setText(String text) {
        textField.setText(text);
    }
}
