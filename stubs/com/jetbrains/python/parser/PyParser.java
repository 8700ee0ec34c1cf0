/*
 * Stand-in for the Python plug-in's parser: classes (their bases expressions), functions (with decorators
 * and parameters), imports (their imported names as import elements) and other statements by line, whose names
 * (dotted: qualified) are reference expressions and whose (adjacent) strings string literals (NAME = value: a target
 * and its assigned expression); a block is the lines indented deeper than its header (or the rest of the header's line).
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

    /** Whether the names of the line read now are reference expressions. */
    private boolean references;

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
            // The lexer puts a backslash line continuation into white space holding '\n', so it
            // counts as a line start here, though Python joins such lines into one.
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
            importLine();
            m.done(IMPORT);
        } else {
            PsiBuilder.Marker m = b.mark();
            int column = column();
            line();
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
        if (at("(") && isClass) {
            bases();
        } else if (at("(")) {
            PsiBuilder.Marker parameters = b.mark();
            group();
            parameters.done(PARAMETER_LIST);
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

    /** (base, ...): each base an expression, its names reference expressions. */
    private void bases() {
        references = true;
        b.advanceLexer();
        while (!b.eof() && !at(")")) {
            PsiBuilder.Marker base = b.mark();
            while (!b.eof() && !at(",") && !at(")")) {
                if (at("(") || at("[") || at("{")) {
                    group();
                } else if (b.getTokenType() == IDENTIFIER) {
                    reference();
                } else {
                    b.advanceLexer();
                }
            }
            base.done(EXPRESSION);
            if (at(",")) {
                b.advanceLexer();
            }
        }
        if (at(")")) {
            b.advanceLexer();
        }
        references = false;
    }

    /** The statements after a header: the rest of its line, else the lines indented deeper than the header. */
    private void block(int headerColumn) {
        PsiBuilder.Marker list = b.mark();
        if (!b.eof() && !lineStart()) {
            PsiBuilder.Marker m = b.mark();
            line();
            m.done(STATEMENT);
        } else {
            while (!b.eof() && column() > headerColumn) {
                statement();
            }
        }
        list.done(STATEMENT_LIST);
    }

    /** import NAME [as ALIAS], ... or from MODULE import NAME [as ALIAS], ... (also in brackets): the names. */
    private void importLine() {
        boolean from = at("from");
        b.advanceLexer();
        while (from && !b.eof() && !lineStart() && !at("import")) {
            b.advanceLexer();
        }
        if (at("import") && !lineStart()) {
            b.advanceLexer();
        }
        boolean bracket = false;
        while (!b.eof() && (bracket || !lineStart())) {
            if (b.getTokenType() == IDENTIFIER) {
                PsiBuilder.Marker element = b.mark();
                b.advanceLexer();
                while (!b.eof() && !lineStart() && (b.getTokenType() == IDENTIFIER || at(".") || at("as"))) {
                    b.advanceLexer();
                }
                element.done(IMPORT_ELEMENT);
                continue;
            }
            bracket = at("(") || bracket && !at(")");
            b.advanceLexer();
        }
    }

    /** A statement's line, its names reference expressions; NAME = value: NAME a target, value an expression. */
    private void line() {
        references = true;
        // Only a single name before '=' becomes a target; a, b = 1, 2 and x: int = 1 stay plain
        // lines here, though Python makes them assignments too.
        if (b.getTokenType() == IDENTIFIER && "=".equals(lookText(1))) {
            PsiBuilder.Marker target = b.mark();
            b.advanceLexer();
            target.done(TARGET);
            b.advanceLexer();
            PsiBuilder.Marker value = b.mark();
            if (!b.eof() && !lineStart()) {
                restOfLine();
            }
            value.done(EXPRESSION);
        } else {
            restOfLine();
        }
        references = false;
    }

    /** NAME(.NAME)*: each prefix a reference expression, qualifier of the next. */
    private void reference() {
        PsiBuilder.Marker m = b.mark();
        b.advanceLexer();
        while (at(".") && b.lookAhead(1) == IDENTIFIER) {
            m.done(REFERENCE);
            m = m.precede();
            b.advanceLexer();
            b.advanceLexer();
        }
        m.done(REFERENCE);
    }

    /** The tokens up to the end of the logical line (brackets may span lines). */
    private void restOfLine() {
        // A ';' does not end the statement here, so x = 1; y = 2 stays one statement, where Python
        // reads two.
        boolean first = true;
        while (!b.eof() && (first || !lineStart())) {
            first = false;
            if (at("(") || at("[") || at("{")) {
                group();
            } else if (references && b.getTokenType() == IDENTIFIER) {
                reference();
            } else if (references && b.getTokenType() == STRING) {
                PsiBuilder.Marker m = b.mark();
                do {
                    b.advanceLexer();
                } while (b.getTokenType() == STRING && !lineStart());
                m.done(STRING_LITERAL);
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
            } else if (references && b.getTokenType() == IDENTIFIER) {
                reference();
                continue;
            }
            b.advanceLexer();
        }
    }
}
