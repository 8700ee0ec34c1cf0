package com.huawei.codeelf.common.util;

import com.intellij.openapi.project.Project;

import java.util.Locale;
import java.util.Set;

/**
 * Editor text helpers.
 */
public final class EditorUtils {
    /**
     * Indent size of the IDE's default code styles.
     */
    private static final int DEFAULT_INDENT = 4;

    /**
     * Languages whose default code style indents with tabs.
     */
    private static final Set<String> TAB_INDENTED = Set.of("go", "makefile");

    private EditorUtils() {
    }

    /**
     * The text with each tab replaced by the default indent, except in languages indented with tabs.
     */
    public static String replaceTabWithSpaces(Project project, String text, String language) {
        // Null or tab-free text comes back as is; the language is matched case-insensitively, so
        // "Go" keeps its tabs, and a null language gets spaces.
        if (text == null || text.indexOf('\t') < 0
            || language != null && TAB_INDENTED.contains(language.toLowerCase(Locale.ROOT))) {
            return text;
        }
        // Every tab becomes four spaces, inside lines and strings too: "a\tb" gives "a    b".
        return text.replace("\t", " ".repeat(DEFAULT_INDENT));
    }
}
