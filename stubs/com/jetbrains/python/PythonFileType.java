/*
 * Stand-in for the Python plug-in's file type of Python sources.
 */
package com.jetbrains.python;

import com.intellij.openapi.fileTypes.LanguageFileType;

import javax.swing.Icon;

public final class PythonFileType extends LanguageFileType {
    public static final PythonFileType INSTANCE = new PythonFileType();

    private PythonFileType() {
        super(PythonLanguage.INSTANCE);
    }

    @Override
    public String getName() {
        return "Python";
    }

    @Override
    public String getDescription() {
        return "Python";
    }

    @Override
    public String getDefaultExtension() {
        return "py";
    }

    @Override
    public Icon getIcon() {
        // Null here; the Python plug-in returns its Python file icon.
        return null;
    }
}
