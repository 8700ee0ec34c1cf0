/*
 * Stand-in for the C/C++ language plug-in's language.
 */
package com.jetbrains.cidr.lang;

import com.intellij.lang.Language;

public final class OCLanguage extends Language {
    public static final OCLanguage INSTANCE = new OCLanguage();

    private OCLanguage() {
        super("ObjectiveC");
    }

    public static OCLanguage getInstance() {
        return INSTANCE;
    }
}
