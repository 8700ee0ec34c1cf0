/*
 * Stand-in for the Python plug-in's language levels.
 */
package com.jetbrains.python.psi;

public enum LanguageLevel {
    PYTHON27, PYTHON38, PYTHON39, PYTHON310, PYTHON311, PYTHON312;

    public static LanguageLevel getDefault() {
        return PYTHON312;
    }
}
