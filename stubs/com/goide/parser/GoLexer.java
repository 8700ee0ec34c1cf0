/*
 * Stand-in for the Go language plug-in's lexer: splits C/C++ text into identifiers, keywords, numbers, string and
 * character literals, operators, comments, preprocessor lines and white space (the tokens OCParser reads).
 */
package com.goide.parser;

import com.intellij.lexer.LexerBase;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;

import java.util.Set;

/**
 * Scans Go text one token per advance call and keeps no lexer state between tokens. Every keyword
 * shares one KEYWORD type, and strings, numbers, comments and operators each get one type too.
 */
public class GoLexer extends LexerBase {
    static final Set<String> KEYWORDS = Set.of("break", "case", "chan", "const", "continue", "default", "defer",
        "else", "fallthrough", "for", "func", "go", "goto", "if", "import", "interface", "map", "package", "range",
        "return", "select", "struct", "switch", "type", "var");

    private static final String[] OPERATORS = {"<<=", ">>=", "&^=", "...", "&&", "||", "<-", "++", "--", "==",
        "!=", "<=", ">=", ":=", "<<", ">>", "&^", "+=", "-=", "*=", "/=", "%=", "&=", "|=", "^="};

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
        if (Character.isWhitespace(c)) {
            while (i < end && Character.isWhitespace(buffer.charAt(i))) {
                i++;
            }
            finish(i, TokenType.WHITE_SPACE);
        } else if (c == '/' && i + 1 < end && buffer.charAt(i + 1) == '/') {
            while (i < end && buffer.charAt(i) != '\n') {
                i++;
            }
            finish(i, GoTokenTypes.COMMENT);
        } else if (c == '/' && i + 1 < end && buffer.charAt(i + 1) == '*') {
            i += 2;
            while (i < end && !(buffer.charAt(i) == '*' && i + 1 < end && buffer.charAt(i + 1) == '/')) {
                i++;
            }
            finish(Math.min(end, i + 2), GoTokenTypes.COMMENT);
        } else if (Character.isJavaIdentifierStart(c) && c != '$') {
            while (i < end && Character.isJavaIdentifierPart(buffer.charAt(i))) {
                i++;
            }
            String word = buffer.subSequence(start, i).toString();
            finish(i, KEYWORDS.contains(word) ? GoTokenTypes.KEYWORD : GoTokenTypes.IDENTIFIER);
        } else if (Character.isDigit(c) || (c == '.' && i + 1 < end && Character.isDigit(buffer.charAt(i + 1)))) {
            while (i < end && (Character.isLetterOrDigit(buffer.charAt(i)) || buffer.charAt(i) == '.'
                || buffer.charAt(i) == '_')) {
                i++;
            }
            finish(i, GoTokenTypes.NUMBER);
        } else if (c == '`') {
            i++;
            while (i < end && buffer.charAt(i) != '`') {
                i++;
            }
            finish(Math.min(end, i + 1), GoTokenTypes.STRING);
        } else if (c == '"' || c == '\'') {
            finish(literalEnd(i), GoTokenTypes.STRING);
        } else {
            for (String operator : OPERATORS) {
                if (startsWith(i, operator)) {
                    finish(i + operator.length(), GoTokenTypes.OPERATOR);
                    return;
                }
            }
            finish(i + 1, GoTokenTypes.OPERATOR);
        }
    }

    private int literalEnd(int i) {
        char quote = buffer.charAt(i);
        i++;
        while (i < end && buffer.charAt(i) != quote && buffer.charAt(i) != '\n') {
            i += buffer.charAt(i) == '\\' ? 2 : 1;
        }
        return Math.min(end, i + 1);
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
