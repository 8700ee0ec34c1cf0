/* Stand-in for the IntelliJ Platform's PackageNameReferenceEditorCombo (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.refactoring.ui;

import com.intellij.openapi.project.Project;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTextField;

/** A field for a package name. */
public class PackageNameReferenceEditorCombo extends JPanel {
    private final JTextField field;

    /**
     * A plain field; recents and the package chooser are ignored.
     */
    public PackageNameReferenceEditorCombo(String text, Project project, String recentsKey, String chooserTitle) {
        super(new BorderLayout());
        field = new JTextField(text);
        add(field, BorderLayout.CENTER);
    }

    public String getText() {
        return field.getText();
    }
}
