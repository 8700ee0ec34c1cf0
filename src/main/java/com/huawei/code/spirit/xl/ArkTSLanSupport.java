package com.huawei.code.spirit.xl;

import com.intellij.psi.PsiFile;

/**
 * ArkTS language support loaded by name through the reflection service: the query for remote code search.
 */
public final class ArkTSLanSupport {
    private static final int QUERY_MAX_LEN = 3000;

    private ArkTSLanSupport() {
    }

    /**
     * The text of the block around the caret (a struct, class or function) up to the caret, its last 3000
     * characters; the file's text before the caret when the caret is in no block.
     *
     * @param psiFile file
     * @param offset caret offset
     * @return the query
     */
    public static String extractRemoteCodeSearchQuery(PsiFile psiFile, int offset) {
        String text = psiFile.getText();
        // The offset is clamped into the text, so substring never throws on a stale caret.
        int caret = Math.max(0, Math.min(offset, text.length()));
        int[] block = JsTsXLExtractor.enclosingTopLevelBlock(text, caret);
        // This starts at the block's opening brace, not at its head line.
        String before = text.substring(block == null ? 0 : block[0], caret);
        // Keeps the end nearest the caret. For example, 3500 characters give the last 3000.
        return before.length() > QUERY_MAX_LEN ? before.substring(before.length() - QUERY_MAX_LEN) : before;
    }
}
