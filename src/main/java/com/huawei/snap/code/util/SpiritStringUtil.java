package com.huawei.snap.code.util;

import com.intellij.application.options.CodeStyle;
import com.intellij.openapi.editor.Editor;

/**
 * Text helpers of the completion renderers.
 */
public final class SpiritStringUtil {
    private SpiritStringUtil() {
    }

    /**
     * Width of one indent in the editor's file, in columns.
     *
     * @param editor editor
     * @return indent size
     */
    public static int getIndentNum(Editor editor) {
        // Uses the project's general indent options, not those of the editor file's language.
        return CodeStyle.getSettings(editor.getProject()).getIndentOptions().INDENT_SIZE;
    }

    /**
     * Replaces every tab with the given number of spaces.
     *
     * @param text text
     * @param indentNum spaces per tab
     * @return the text without tabs
     */
    public static String replaceTab(String text, int indentNum) {
        // Null gives null; a negative indentNum counts as 0 and just removes tabs. Each tab is a
        // fixed run of spaces, not a tab stop: "\tx" with 4 gives "    x".
        return text == null ? null : text.replace("\t", " ".repeat(Math.max(0, indentNum)));
    }
}
