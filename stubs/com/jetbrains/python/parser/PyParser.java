/*
 * Stand-in for the Python plug-in's parser: classes, functions (with decorators and parameters), imports and other
 * statements by line; a block is the lines indented deeper than its header (or the rest of the header's line).
 */
package com.jetbrains.python.parser;

import static com.jetbrains.python.parser.PyTokenTypes.*;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;

public class PyParser implements PsiParser {
    private PsiBuilder b;

    @Override
    public ASTNode parse(IElementType root, PsiBuilder builder) {
        b = builder;
        PsiBuilder.Marker file = b.mark();
        while (!b.eof()) {
            statement();
        }
        file.done(root);
        return b.getTreeBuilt();
    }

    private String text() {
        String t = b.getTokenText();
        return t == null ? "" : t;
    }

    private boolean at(String s) {
        return !b.eof() && s.equals(text());
    }

    /** Whether a line end comes before the current token (or it is the first token). */
    private boolean lineStart() {
        for (int i = -1; ; i--) {
            IElementType type = b.rawLookup(i);
            if (type == null) {
                return true;
            }
            if (type != TokenType.WHITE_SPACE && type != COMMENT) {
                return false;
            }
            CharSequence text = b.getOriginalText().subSequence(b.rawTokenTypeStart(i), b.rawTokenTypeStart(i + 1));
            if (text.toString().contains("\n")) {
                return true;
            }
        }
    }

    /** The column of the current token. */
    private int column() {
        CharSequence text = b.getOriginalText();
        int offset = b.getCurrentOffset();
        int lineStart = offset;
        while (lineStart > 0 && text.charAt(lineStart - 1) != '\n') {
            lineStart--;
        }
        return offset - lineStart;
    }

    private void statement() {
        if (at("@")) {
            PsiBuilder.Marker definition = b.mark();
            PsiBuilder.Marker decorators = b.mark();
            while (at("@")) {
                PsiBuilder.Marker decorator = b.mark();
                restOfLine();
                decorator.done(DECORATOR);
            }
            decorators.done(DECORATOR_LIST);
            if (at("async")) {
                b.advanceLexer();
            }
            definition(definition);
        } else if (at("def") || at("class") || at("async") && "def".equals(lookText(1))) {
            if (at("async")) {
                PsiBuilder.Marker definition = b.mark();
                b.advanceLexer();
                definition(definition);
            } else {
                definition(b.mark());
            }
        } else if (at("import") || at("from")) {
            PsiBuilder.Marker m = b.mark();
            restOfLine();
            m.done(IMPORT);
        } else {
            PsiBuilder.Marker m = b.mark();
            int column = column();
            restOfLine();
            if (at(":") || endsWithColon()) {
                block(column);
            }
            m.done(STATEMENT);
        }
    }

    private boolean endsWithColon() {
        return b.rawLookup(-1) == OPERATOR && ":".equals(b.getOriginalText()
            .subSequence(b.rawTokenTypeStart(-1), b.rawTokenTypeStart(0)).toString());
    }

    private String lookText(int steps) {
        PsiBuilder.Marker m = b.mark();
        for (int i = 0; i < steps && !b.eof(); i++) {
            b.advanceLexer();
        }
        String t = text();
        m.rollbackTo();
        return t;
    }

    /** def NAME(params) [-> type]: block, or class NAME[(bases)]: block. */
    private void definition(PsiBuilder.Marker m) {
        int column = column();
        boolean isClass = at("class");
        b.advanceLexer();
        if (b.getTokenType() == IDENTIFIER) {
            b.advanceLexer();
        }
        if (at("(")) {
            PsiBuilder.Marker parameters = b.mark();
            group();
            parameters.done(isClass ? STATEMENT : PARAMETER_LIST);
        }
        while (!b.eof() && !at(":") && !lineStart()) {
            b.advanceLexer();
        }
        if (at(":")) {
            b.advanceLexer();
        }
        block(column);
        m.done(isClass ? CLASS : FUNCTION);
    }

    /** The statements after a header: the rest of its line, else the lines indented deeper than the header. */
    private void block(int headerColumn) {
        PsiBuilder.Marker list = b.mark();
        if (!b.eof() && !lineStart()) {
            PsiBuilder.Marker m = b.mark();
            restOfLine();
            m.done(STATEMENT);
        } else {
            while (!b.eof() && column() > headerColumn) {
                statement();
            }
        }
        list.done(STATEMENT_LIST);
    }

    /** The tokens up to the end of the logical line (brackets may span lines). */
    private void restOfLine() {
        boolean first = true;
        while (!b.eof() && (first || !lineStart())) {
            first = false;
            if (at("(") || at("[") || at("{")) {
                group();
            } else {
                b.advanceLexer();
                if (b.rawLookup(-1) == OPERATOR && ":".equals(b.getOriginalText()
                    .subSequence(b.rawTokenTypeStart(-1), b.rawTokenTypeStart(0)).toString())
                    && lineStart()) {
                    return;
                }
            }
        }
    }

    private void group() {
        String open = text();
        String close = open.equals("(") ? ")" : open.equals("[") ? "]" : "}";
        int depth = 0;
        while (!b.eof()) {
            if (at(open)) {
                depth++;
            } else if (at(close)) {
                depth--;
                if (depth == 0) {
                    b.advanceLexer();
                    return;
                }
            }
            b.advanceLexer();
        }
    }
}
