/*
 * Pulls caret context out of a Vue component's full text. Both public methods clamp the caret into
 * the text and ask section for the content range of the script, template or style block that holds
 * it. One method then cuts a window of lines around the caret from inside that range, and the
 * other takes the tail of the range that lies before the caret. Only the file's text is read,
 * never its PSI tree.
 */
package com.huawei.code.spirit.xl;

import com.intellij.psi.PsiFile;

/**
 * Context of a Vue single-file component: the text near the caret inside its section ({@code <script>},
 * {@code <template>} or {@code <style>}) and the search query for remote code search.
 */
public final class VueXLExtractor {
    private static final int NEAR_LINES = 20;

    private static final int QUERY_MAX_LEN = 3000;

    private VueXLExtractor() {
    }

    /**
     * Up to twenty lines above and below the caret, not crossing the section the caret is in.
     *
     * @param psiFile file
     * @param offset caret offset
     * @return the text
     */
    public static String getNearString(PsiFile psiFile, int offset) {
        String text = psiFile.getText();
        // Clamps the offset, so -5 becomes 0 and an offset past the end becomes text.length();
        // without this, the substring calls would throw.
        int caret = Math.max(0, Math.min(offset, text.length()));
        int[] section = section(text, caret);
        int start = caret;
        // Walks back one character at a time. The loop stops once it has passed 21 newlines (lines
        // runs while it is at most 20), so start lands on that newline, which strip removes, or on
        // the section start.
        for (int lines = 0; start > section[0] && lines <= NEAR_LINES; ) {
            start--;
            if (text.charAt(start) == '\n') {
                lines++;
            }
        }
        int end = caret;
        // Mirrors the backward walk, but end moves past each newline it counts, so end stops just
        // after the 21st newline or at the section end.
        for (int lines = 0; end < section[1] && lines <= NEAR_LINES; end++) {
            if (text.charAt(end) == '\n') {
                lines++;
            }
        }
        return text.substring(start, end).strip();
    }

    /**
     * The search query: the section's text before the caret, its last 3000 characters.
     *
     * @param psiFile file
     * @param offset caret offset
     * @return the query
     */
    public static String extractRemoteCodeSearchQuery(PsiFile psiFile, int offset) {
        String text = psiFile.getText();
        int caret = Math.max(0, Math.min(offset, text.length()));
        int[] section = section(text, caret);
        String before = text.substring(section[0], caret);
        // Keeps only the tail: a 3500-character prefix yields its last 3000 characters, starting
        // at index 500.
        return before.length() > QUERY_MAX_LEN ? before.substring(before.length() - QUERY_MAX_LEN) : before;
    }

    /**
     * The content range of the top-level section holding the offset, or the whole file.
     */
    private static int[] section(String text, int offset) {
        // Tags are tried in this order and the first whose range holds the offset wins. For
        // template, the first opening tag and the last closing tag are used, so template tags
        // nested inside it are spanned. Script and style use the nearest opening tag before the
        // offset and the next closing tag after it.
        for (String tag : new String[] {"script", "template", "style"}) {
            boolean nestable = "template".equals(tag);
            int open = nestable ? text.indexOf("<" + tag) : text.lastIndexOf("<" + tag, offset);
            if (open < 0 || open > offset) {
                continue;
            }
            int contentStart = text.indexOf('>', open);
            int close = nestable
                ? text.lastIndexOf("</" + tag + ">")
                : text.indexOf("</" + tag + ">", Math.max(open, contentStart));
            // contentStart < offset requires the caret to be past the '>' of the opening tag; a
            // missing closing tag lets the section run to the end of the text.
            if (contentStart >= 0 && contentStart < offset && (close < 0 || offset <= close)) {
                return new int[] {contentStart + 1, close < 0 ? text.length() : close};
            }
        }
        // With no matching section, the whole file is the range, so both methods still work on
        // plain text.
        return new int[] {0, text.length()};
    }
}
