package com.huawei.code.spirit.xl;

import com.huawei.code.spirit.language.CppFimTextSupport;
import com.huawei.localcore.common.model.FimText;
import com.intellij.psi.PsiFile;

/**
 * Fill-in-the-middle text for JavaScript and TypeScript: the innermost top-level block ({...}) around the caret
 * (a function or a class), split at the caret and cut to the usual line budget; the whole file when the caret is
 * in no block.
 */
public final class JsTsFimSupport {
    private JsTsFimSupport() {
    }

    /**
     * The text before and after the caret within its block.
     *
     * @param psiFile file
     * @param offset caret offset
     * @return the two texts
     */
    public static FimText getFimSnippet(PsiFile psiFile, int offset) {
        String text = psiFile.getText();
        int caret = Math.max(0, Math.min(offset, text.length()));
        int[] block = JsTsXLExtractor.enclosingTopLevelBlock(text, caret);
        // Widened to the start of the line holding the opening brace, so the block's head (e.g.
        // "function f() {") is in the prefix.
        int start = block == null ? 0 : lineStart(text, block[0]);
        int end = block == null ? text.length() : block[1];
        // The whole file is used when the caret is in no block.
        return CppFimTextSupport.cutFimText(text.substring(start, caret), text.substring(caret, end));
    }

    private static int lineStart(String text, int offset) {
        // Gives the start of the line holding the offset. With no newline before it, -1 + 1 gives
        // 0.
        return text.lastIndexOf('\n', Math.max(0, offset - 1)) + 1;
    }
}
