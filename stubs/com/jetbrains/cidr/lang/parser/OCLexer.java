/*
 * Stand-in for the C/C++ language plug-in's lexer: splits C/C++ text into identifiers, keywords, numbers, string and
 * character literals, operators, comments, preprocessor lines and white space (the tokens OCParser reads).
 */
package com.jetbrains.cidr.lang.parser;

import com.intellij.lexer.LexerBase;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;

import java.util.Set;

/**
 * Only the words in KEYWORDS come out as KEYWORD, and they all share that one type. Type names
 * such as int, char, void, bool, auto and double are missing from the set, so this stub returns
 * them as IDENTIFIER. A real C++ lexer reads these as keywords. OCParser works around this with
 * its own TYPE_WORDS list.
 */
public class OCLexer extends LexerBase {
    static final Set<String> KEYWORDS = Set.of("break", "case", "catch", "class", "const", "continue", "default",
        "delete", "do", "else", "enum", "explicit", "extern", "for", "friend", "if", "inline", "namespace", "new",
        "operator", "private", "protected", "public", "return", "static", "struct", "switch", "template", "throw",
        "try", "typedef", "typename", "union", "using", "virtual", "volatile", "while", "override", "final",
        "constexpr", "noexcept", "mutable", "goto", "sizeof", "this", "true", "false", "nullptr");

    private static final String[] OPERATORS = {"<<=", ">>=", "->*", "...", "::", "->", "++", "--", "<<", "<=", ">=",
        "==", "!=", "&&", "||", "+=", "-=", "*=", "/=", "%=", "&=", "|=", "^=", ".*"};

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
        } else if (c == '#' && lineStart(i)) {
            while (i < end && buffer.charAt(i) != '\n') {
                i += buffer.charAt(i) == '\\' ? 2 : 1;
            }
            finish(Math.min(i, end), OCTokenTypes.PREPROCESSOR);
        } else if (c == '/' && i + 1 < end && buffer.charAt(i + 1) == '/') {
            while (i < end && buffer.charAt(i) != '\n') {
                i++;
            }
            finish(i, OCTokenTypes.COMMENT);
        } else if (c == '/' && i + 1 < end && buffer.charAt(i + 1) == '*') {
            i += 2;
            while (i < end && !(buffer.charAt(i) == '*' && i + 1 < end && buffer.charAt(i + 1) == '/')) {
                i++;
            }
            finish(Math.min(end, i + 2), OCTokenTypes.COMMENT);
        } else if (Character.isJavaIdentifierStart(c) && c != '$') {
            while (i < end && Character.isJavaIdentifierPart(buffer.charAt(i))) {
                i++;
            }
            if (i < end && (buffer.charAt(i) == '"' || buffer.charAt(i) == '\'') && i - start <= 2) {
                // prefixed literals: L"..", u8"..", R"(..)"
                finish(literalEnd(i), OCTokenTypes.STRING);
                return;
            }
            String word = buffer.subSequence(start, i).toString();
            finish(i, KEYWORDS.contains(word) ? OCTokenTypes.KEYWORD : OCTokenTypes.IDENTIFIER);
        } else if (Character.isDigit(c) || (c == '.' && i + 1 < end && Character.isDigit(buffer.charAt(i + 1)))) {
            while (i < end && (Character.isLetterOrDigit(buffer.charAt(i)) || buffer.charAt(i) == '.'
                || buffer.charAt(i) == '\'')) {
                i++;
            }
            finish(i, OCTokenTypes.NUMBER);
        } else if (c == '"' || c == '\'') {
            finish(literalEnd(i), OCTokenTypes.STRING);
        } else {
            for (String operator : OPERATORS) {
                if (startsWith(i, operator)) {
                    finish(i + operator.length(), OCTokenTypes.OPERATOR);
                    return;
                }
            }
            finish(i + 1, OCTokenTypes.OPERATOR);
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

    private boolean lineStart(int i) {
        for (int k = i - 1; k >= 0; k--) {
            char p = buffer.charAt(k);
            if (p == '\n') {
                return true;
            }
            if (!Character.isWhitespace(p)) {
                return false;
            }
        }
        return true;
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
