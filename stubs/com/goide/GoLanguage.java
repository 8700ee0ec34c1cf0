/*
 * Stand-in for the Go language plug-in's language.
 */
package com.goide;

import com.intellij.lang.Language;

public final class GoLanguage extends Language {
    public static final GoLanguage INSTANCE = new GoLanguage();

    private GoLanguage() {
        super("go");
    }
}
