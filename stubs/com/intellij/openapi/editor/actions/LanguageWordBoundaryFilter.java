/* Stand-in for the IntelliJ Platform's LanguageWordBoundaryFilter (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.editor.actions;

import com.intellij.lang.LanguageExtension;

/** The word boundary filters per language (the core jar's language extension), with the default filter. */
public final class LanguageWordBoundaryFilter extends LanguageExtension<WordBoundaryFilter> {
    public static final LanguageWordBoundaryFilter INSTANCE = new LanguageWordBoundaryFilter();

    private LanguageWordBoundaryFilter() {
        super("com.intellij.wordBoundaryFilter", new WordBoundaryFilter());
    }
}
