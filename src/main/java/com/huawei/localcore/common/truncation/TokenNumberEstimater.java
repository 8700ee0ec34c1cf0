package com.huawei.localcore.common.truncation;

/**
 * Estimates how many model tokens a text takes, without a tokenizer: every CJK character is one token, a run of
 * letters or digits takes one token per four characters (at least one), every other visible character one token,
 * and white space none.
 */
public final class TokenNumberEstimater {
    private static final int CHARS_PER_WORD_TOKEN = 4;

    private TokenNumberEstimater() {
    }

    /**
     * Estimated token count of a text.
     *
     * @param text text (null counts as empty)
     * @return token count
     */
    public static double estimateNumberOfTokensPrecisely(String text) {
        if (text == null || text.isEmpty()) {
            return 0;
        }
        double tokens = 0;
        int wordLength = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // The CJK check must come before isLetterOrDigit, which is also true for these
            // characters and would count them four to a token.
            if (isCjk(ch)) {
                // A CJK character ends the current word: the word's tokens are flushed, then one
                // is added for the character.
                tokens += wordTokens(wordLength) + 1;
                wordLength = 0;
            } else if (Character.isLetterOrDigit(ch) || ch == '_') {
                wordLength++;
            } else {
                tokens += wordTokens(wordLength);
                wordLength = 0;
                // For example, "foo_bar 中文!" gives 2 for the seven-character word, 0 for the
                // space, 1 each for the two CJK characters and 1 for "!", which makes 5.
                if (!Character.isWhitespace(ch)) {
                    tokens += 1;
                }
            }
        }
        // Flushes a word that runs up to the end of the text.
        return tokens + wordTokens(wordLength);
    }

    private static int wordTokens(int wordLength) {
        // Rounds up: 0 characters give 0 tokens, 1 to 4 give 1, and 5 gives 2. The text is read
        // one char at a time, so a character outside the BMP is two surrogate chars, counted as 1
        // token each.
        return (wordLength + CHARS_PER_WORD_TOKEN - 1) / CHARS_PER_WORD_TOKEN;
    }

    private static boolean isCjk(char ch) {
        Character.UnicodeScript script = Character.UnicodeScript.of(ch);
        return script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA
            || script == Character.UnicodeScript.KATAKANA || script == Character.UnicodeScript.HANGUL;
    }
}
