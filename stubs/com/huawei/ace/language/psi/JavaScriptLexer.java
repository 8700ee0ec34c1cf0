/*
 * Stand-in for the ArkTS language plug-in's lexer: splits ArkTS/TypeScript text into identifiers, keywords, literals,
 * operators, comments and white space (the tokens JavaScriptParser reads).
 */
package com.huawei.ace.language.psi;

import com.intellij.lexer.LexerBase;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;

import java.util.Set;

/**
 * Reads one token per advance call and carries no state between calls. Unlike TypeScript's
 * grammar, a slash here never opens a regular-expression literal, so /ab+/ comes out as operators
 * and an identifier.
 */
public class JavaScriptLexer extends LexerBase {
    static final Set<String> KEYWORDS = Set.of("break", "case", "catch", "class", "const", "continue", "default",
        "delete", "do", "else", "enum", "export", "extends", "false", "finally", "for", "function", "if", "import",
        "in", "instanceof", "interface", "let", "new", "null", "return", "struct", "super", "switch", "this", "throw",
        "true", "try", "typeof", "var", "void", "while", "private", "public", "protected", "static", "readonly",
        "implements", "namespace", "declare", "abstract", "undefined");

    private static final String[] OPERATORS = {"...", "===", "!==", "**=", "<<=", "&&=", "||=", "??=", "=>", "==",
        "!=", "<=", ">=", "&&", "||", "??", "?.", "++", "--", "+=", "-=", "*=", "/=", "%=", "&=", "|=", "^=", "<<",
        "**"};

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
            finish(i, JavaScriptTypes.COMMENT);
        } else if (c == '/' && i + 1 < end && buffer.charAt(i + 1) == '*') {
            i += 2;
            while (i < end && !(buffer.charAt(i) == '*' && i + 1 < end && buffer.charAt(i + 1) == '/')) {
                i++;
            }
            finish(Math.min(end, i + 2), JavaScriptTypes.COMMENT);
        } else if (Character.isJavaIdentifierStart(c)) {
            while (i < end && Character.isJavaIdentifierPart(buffer.charAt(i))) {
                i++;
            }
            String word = buffer.subSequence(start, i).toString();
            finish(i, KEYWORDS.contains(word) ? JavaScriptTypes.KEYWORD : JavaScriptTypes.IDENTIFIER);
        } else if (Character.isDigit(c) || (c == '.' && i + 1 < end && Character.isDigit(buffer.charAt(i + 1)))) {
            while (i < end && (Character.isLetterOrDigit(buffer.charAt(i)) || buffer.charAt(i) == '.'
                || buffer.charAt(i) == '_')) {
                i++;
            }
            finish(i, JavaScriptTypes.NUMBER);
        } else if (c == '\'' || c == '"') {
            i++;
            while (i < end && buffer.charAt(i) != c && buffer.charAt(i) != '\n') {
                i += buffer.charAt(i) == '\\' ? 2 : 1;
            }
            finish(Math.min(end, i + 1), JavaScriptTypes.STRING);
        } else if (c == '`') {
            i++;
            int depth = 0;
            while (i < end && (buffer.charAt(i) != '`' || depth > 0)) {
                char d = buffer.charAt(i);
                if (d == '\\') {
                    i++;
                } else if (d == '$' && i + 1 < end && buffer.charAt(i + 1) == '{') {
                    depth++;
                    i++;
                } else if (d == '}' && depth > 0) {
                    depth--;
                }
                i++;
            }
            finish(Math.min(end, i + 1), JavaScriptTypes.STRING);
        } else {
            for (String operator : OPERATORS) {
                if (startsWith(i, operator)) {
                    finish(i + operator.length(), JavaScriptTypes.OPERATOR);
                    return;
                }
            }
            finish(i + 1, JavaScriptTypes.OPERATOR);
        }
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
