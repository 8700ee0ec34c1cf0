/*
 * Finds where a word move should stop inside a text by combining IntelliJ's character-based word
 * start and end checks with token boundaries from a highlighter iterator. getNextWordStopOffset
 * walks offsets one by one. At each step, advanceTokenOnBoundary moves the shared iterator past
 * any token that ends there and reports whether a lexeme or quote boundary lies at that offset,
 * and isWordStopOffset combines that with the WordBoundary mode. The iterator is mutated as a side
 * effect, so offsets must be fed in increasing order, one position at a time.
 */
package com.huawei.snap.code.action;

import com.intellij.openapi.editor.actions.LanguageWordBoundaryFilter;
import com.intellij.openapi.editor.actions.WordBoundaryFilter;
import com.intellij.openapi.editor.highlighter.HighlighterIterator;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 编辑器快捷方法工具类
 *
 */
public class EditorActionUtil {
    /**
     * WordBoundary
     */
    public enum WordBoundary {
        /**
         * START stops at word starts, END stops at word ends, and BOTH stops at either.
         */
        START(true, false),

        END(false, true),

        BOTH(true, true);
        private final boolean atStart;
        private final boolean atEnd;

        /**
         * WordBoundary
         *
         * @param atStart atStart
         * @param atEnd   atEnd
         */
        WordBoundary(boolean atStart, boolean atEnd) {
            this.atStart = atStart;
            this.atEnd = atEnd;
        }

        public boolean isAtStart() {
            return atStart;
        }

        public boolean isAtEnd() {
            return atEnd;
        }
    }

    /**
     * 计算移动时的边界
     *
     * @param text              文本
     * @param wordStop          WordBoundary
     * @param tokenIterator     HighlighterIterator
     * @param offset            起始
     * @param maxOffset         最大
     * @param isCamel           isCamel
     * @return 计算移动时的边界
     */
    public static int getNextWordStopOffset(@NotNull CharSequence text,
                                            @NotNull WordBoundary wordStop,
                                            @NotNull HighlighterIterator tokenIterator,
                                            int offset,
                                            int maxOffset,
                                            boolean isCamel) {
        int newOffset;
        // Scans from offset + 1 up to but excluding maxOffset. When no stop is found, the loop
        // ends with newOffset equal to maxOffset, and if offset + 1 already reaches maxOffset,
        // offset + 1 is returned. Example: for text "foo bar" with START, offset 0, maxOffset 7
        // and no token boundary, offset 3 is a word end but not a start, so the first stop is 4,
        // the start of "bar".
        for (newOffset = offset + 1; newOffset < maxOffset; newOffset++) {
            boolean isTokenBoundary = advanceTokenOnBoundary(tokenIterator, text, newOffset);
            if (isWordStopOffset(text, wordStop, newOffset, isCamel, isTokenBoundary)) {
                break;
            }
        }
        return newOffset;
    }

    /**
     * advanceTokenOnBoundary
     *
     * @param tokenIterator HighlighterIterator
     * @param text          CharSequence
     * @param offset        offset
     * @return boolean
     */
    public static boolean advanceTokenOnBoundary(@NotNull HighlighterIterator tokenIterator, @NotNull CharSequence text, int offset) {
        // With no tokens left, there is no token boundary to report.
        if (tokenIterator.atEnd()) {
            return false;
        } else if (isTokenEnd(tokenIterator, offset)) {
            IElementType leftToken = tokenIterator.getTokenType();
            // The left token's type and quoting are captured before advance() replaces the
            // iterator's current token.
            boolean wasQuotedToken = isQuotedToken(tokenIterator, text);

            tokenIterator.advance();
            // Leaving a quoted token always counts as a boundary.
            if (wasQuotedToken) {
                return true;
            } else if (tokenIterator.atEnd()) {
                return false;
            } else {
                // Entering a quoted token is a boundary. Otherwise the language's
                // WordBoundaryFilter decides, except between two whitespace characters.
                return isQuotedToken(tokenIterator, text) || !isBetweenWhitespaces(text, offset) && isLexemeBoundary(leftToken, tokenIterator.getTokenType());
            }
        } else {
            // Inside a token, only the spots just inside a quoted token's quotes count.
            return isQuotedTokenInnardsBoundary(tokenIterator, text, offset);
        }
    }

    /**
     * 是否在两个空中间
     *
     * @param text 文本
     * @param offset 偏移量
     * @return 是否在两个空中间
     */
    public static boolean isBetweenWhitespaces(@NotNull CharSequence text, int offset) {
        // False at offset 0 and at the text length, since one side has no character there.
        return 0 < offset && offset < text.length() && Character.isWhitespace(text.charAt(offset - 1)) && Character.isWhitespace(text.charAt(offset));
    }

    /**
     * isLexemeBoundary
     *
     * @param leftTokenType  leftTokenType
     * @param rightTokenType rightTokenType
     * @return boolean
     */
    public static boolean isLexemeBoundary(@Nullable IElementType leftTokenType, @Nullable IElementType rightTokenType) {
        // The filter is picked by the right token's language, and a null type on either side
        // yields false.
        return leftTokenType != null && rightTokenType != null && ((WordBoundaryFilter) LanguageWordBoundaryFilter.INSTANCE.forLanguage(rightTokenType.getLanguage())).isWordBoundary(leftTokenType, rightTokenType);
    }

    /**
     * isQuotedTokenInnardsBoundary
     *
     * @param tokenIterator tokenIterator
     * @param text          text
     * @param offset        offset
     * @return boolean
     */
    public static boolean isQuotedTokenInnardsBoundary(@NotNull HighlighterIterator tokenIterator, @NotNull CharSequence text, int offset) {
        // Example: a quoted token spanning 10 to 14 gives true at 11, just after the opening
        // quote, and at 13, just before the closing one.
        return (isTokenStart(tokenIterator, offset - 1) || isTokenEnd(tokenIterator, offset + 1)) && isQuotedToken(tokenIterator, text);
    }

    /**
     * isQuotedToken
     *
     * @param tokenIterator tokenIterator
     * @param text          text
     * @return boolean
     */
    public static boolean isQuotedToken(@NotNull HighlighterIterator tokenIterator, @NotNull CharSequence text) {
        int startOffset = tokenIterator.getStart();
        int endOffset = tokenIterator.getEnd();
        // A token needs at least two characters to hold both an opening and a closing quote.
        if (endOffset - startOffset < 2) {
            return false;
        }

        char openingQuote = getQuoteAt(text, startOffset);
        char closingQuote = getQuoteAt(text, endOffset - 1);
        // Example: 'a' and "a" qualify, but "a' does not, since the two quote characters differ.
        return openingQuote != 0 && closingQuote == openingQuote;
    }

    /**
     * getQuoteAt
     *
     * @param text   text
     * @param offset offset
     * @return char
     */
    public static char getQuoteAt(@NotNull CharSequence text, int offset) {
        if (offset >= 0 && offset < text.length()) {
            char ch = text.charAt(offset);
            // Only single and double quotes count; any other character, or an offset outside the
            // text, gives 0.
            return ch != '\'' && ch != '\"' ? 0 : ch;
        } else {
            return 0;
        }
    }

    /**
     * 是否是单词截止点
     *
     * @param text               CharSequence
     * @param wordStop           WordBoundary
     * @param offset             offset
     * @param isCamel            isCamel
     * @param isLexemeBoundary   isLexemeBoundary
     * @return boolean
     */
    public static boolean isWordStopOffset(@NotNull CharSequence text,
                                           @NotNull WordBoundary wordStop,
                                           int offset,
                                           boolean isCamel,
                                           boolean isLexemeBoundary) {
        if (wordStop.isAtStart() && wordStop.isAtEnd()) {
            // In BOTH mode, a lexeme boundary, a word start or a word end each stops the move.
            return isLexemeBoundary ||
                com.intellij.openapi.editor.actions.EditorActionUtil.isWordStart(text, offset, isCamel) ||
                com.intellij.openapi.editor.actions.EditorActionUtil.isWordEnd(text, offset, isCamel);
        }
        if (wordStop.isAtStart()) {
            // In START mode, a lexeme boundary stops the move only where it is not also a word
            // end, while a word start always stops it.
            return isLexemeBoundary && !com.intellij.openapi.editor.actions.EditorActionUtil.isWordEnd(
                text, offset, isCamel) ||
                com.intellij.openapi.editor.actions.EditorActionUtil.isWordStart(text, offset, isCamel);
        } else if (wordStop.isAtEnd()) {
            // END mode mirrors START: a lexeme boundary counts only where it is not also a word
            // start.
            return isLexemeBoundary && !com.intellij.openapi.editor.actions.EditorActionUtil.isWordStart(
                text, offset, isCamel) ||
                com.intellij.openapi.editor.actions.EditorActionUtil.isWordEnd(text, offset, isCamel);
        } else {
            return false;
        }
    }

    /**
     * 开头
     *
     * @param tokenIterator tokenIterator
     * @param offset        offset
     * @return boolean
     */
    public static boolean isTokenStart(@NotNull HighlighterIterator tokenIterator, int offset) {
        // Exact equality with the start offset of the iterator's current token.
        return offset == tokenIterator.getStart();
    }

    /**
     * 结尾
     *
     * @param tokenIterator tokenIterator
     * @param offset        offset
     * @return boolean
     */
    public static boolean isTokenEnd(@NotNull HighlighterIterator tokenIterator, int offset) {
        // Exact equality with the end offset of the iterator's current token, which is exclusive.
        return offset == tokenIterator.getEnd();
    }
}
