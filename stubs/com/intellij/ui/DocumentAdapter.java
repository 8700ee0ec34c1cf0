/* Stand-in for the IntelliJ Platform's DocumentAdapter (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.ui;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** Calls textChanged on every change of a Swing document. */
public abstract class DocumentAdapter implements DocumentListener {
    protected abstract void textChanged(DocumentEvent event);

    @Override
    public void insertUpdate(DocumentEvent event) {
        textChanged(event);
    }

    @Override
    public void removeUpdate(DocumentEvent event) {
        textChanged(event);
    }

    @Override
    public void changedUpdate(DocumentEvent event) {
        textChanged(event);
    }
}
