/*
 * Stand-in for the Python plug-in's language.
 */
package com.jetbrains.python;

import com.intellij.lang.Language;

public final class PythonLanguage extends Language {
    public static final PythonLanguage INSTANCE = new PythonLanguage();

    private PythonLanguage() {
        super("Python");
    }

    public static PythonLanguage getInstance() {
        return INSTANCE;
    }
}
