/*
 * Stand-in for the Python plug-in's lexer: splits Python text into identifiers, keywords, numbers, strings (also
 * triple-quoted), operators, comments and white space (the tokens PyParser reads; line ends stay in white space).
 */
package com.jetbrains.python.parser;

import com.intellij.lexer.LexerBase;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;

import java.util.Set;

public class PyLexer extends LexerBase {
    /**
     * True, False and None are absent, so this stub lexes them as identifiers, while the Python
     * plug-in's lexer gives them their own keyword token types; here every keyword shares the one
     * KEYWORD type.
     */
    static final Set<String> KEYWORDS = Set.of("and", "as", "assert", "async", "await", "break", "class", "continue",
        "def", "del", "elif", "else", "except", "finally", "for", "from", "global", "if", "import", "in", "is",
        "lambda", "nonlocal", "not", "or", "pass", "raise", "return", "try", "while", "with", "yield");

    private static final String[] OPERATORS = {"**=", "//=", ">>=", "<<=", "->", "**", "//", "==", "!=", "<=", ">=",
        "<<", ">>", "+=", "-=", "*=", "/=", "%=", "&=", "|=", "^=", ":="};

    private CharSequence buffer;

    private int end;

    private int start;

    private int tokenEnd;

    private IElementType type;

    @Override
    public void start(CharSequence buffer, int startOffset, int endOffset, int initialState) {
        this.buffer = buffer;
        this.end = endOffset;
        this.tokenEnd = startOffset;
        advance();
    }

    @Override
    public int getState() {
        return 0;
    }

    @Override
    public IElementType getTokenType() {
        return type;
    }

    @Override
    public int getTokenStart() {
        return start;
    }

    @Override
    public int getTokenEnd() {
        return tokenEnd;
    }

    @Override
    public CharSequence getBufferSequence() {
        return buffer;
    }

    @Override
    public int getBufferEnd() {
        return end;
    }

    @Override
    public void advance() {
        start = tokenEnd;
        if (start >= end) {
            type = null;
            return;
        }
        int i = start;
        char c = buffer.charAt(i);
        if (Character.isWhitespace(c) || c == '\\' && i + 1 < end && buffer.charAt(i + 1) == '\n') {
            while (i < end && (Character.isWhitespace(buffer.charAt(i))
                || buffer.charAt(i) == '\\' && i + 1 < end && buffer.charAt(i + 1) == '\n')) {
                i++;
            }
            // No indent or dedent tokens are made here, unlike the Python plug-in's lexer.
            finish(i, TokenType.WHITE_SPACE);
        } else if (c == '#') {
            while (i < end && buffer.charAt(i) != '\n') {
                i++;
            }
            finish(i, PyTokenTypes.COMMENT);
        } else if (Character.isJavaIdentifierStart(c) && c != '$') {
            while (i < end && Character.isJavaIdentifierPart(buffer.charAt(i))) {
                i++;
            }
            if (i < end && (buffer.charAt(i) == '"' || buffer.charAt(i) == '\'') && i - start <= 2) {
                finish(stringEnd(i), PyTokenTypes.STRING); // prefixed strings: f"..", rb'..'
                return;
            }
            String word = buffer.subSequence(start, i).toString();
            finish(i, KEYWORDS.contains(word) ? PyTokenTypes.KEYWORD : PyTokenTypes.IDENTIFIER);
        } else if (Character.isDigit(c) || c == '.' && i + 1 < end && Character.isDigit(buffer.charAt(i + 1))) {
            while (i < end && (Character.isLetterOrDigit(buffer.charAt(i)) || buffer.charAt(i) == '.'
                || buffer.charAt(i) == '_')) {
                i++;
            }
            finish(i, PyTokenTypes.NUMBER);
        } else if (c == '"' || c == '\'') {
            finish(stringEnd(i), PyTokenTypes.STRING);
        } else {
            for (String operator : OPERATORS) {
                if (startsWith(i, operator)) {
                    finish(i + operator.length(), PyTokenTypes.OPERATOR);
                    return;
                }
            }
            // Every other operator or bracket becomes the single OPERATOR type, unlike the Python
            // plug-in's lexer, which has a token type per operator and bracket.
            finish(i + 1, PyTokenTypes.OPERATOR);
        }
    }

    private int stringEnd(int i) {
        char quote = buffer.charAt(i);
        String triple = String.valueOf(quote).repeat(3);
        if (startsWith(i, triple)) {
            int k = i + 3;
            while (k < end && !startsWith(k, triple)) {
                k += buffer.charAt(k) == '\\' ? 2 : 1;
            }
            return Math.min(end, k + 3);
        }
        int k = i + 1;
        while (k < end && buffer.charAt(k) != quote && buffer.charAt(k) != '\n') {
            k += buffer.charAt(k) == '\\' ? 2 : 1;
        }
        return Math.min(end, k + 1);
    }

    private boolean startsWith(int offset, String text) {
        if (offset + text.length() > end) {
            return false;
        }
        for (int k = 0; k < text.length(); k++) {
            if (buffer.charAt(offset + k) != text.charAt(k)) {
                return false;
            }
        }
        return true;
    }

    private void finish(int tokenEnd, IElementType type) {
        this.tokenEnd = tokenEnd;
        this.type = type;
    }
}
