/*
 * Stand-in for the Go language plug-in's parser: a plain recursive-descent parser for Go sources: package clause,
 * imports, functions and methods (receiver, signature, body), type, const and var declarations with struct and
 * interface types. Function bodies are scanned for references, calls, function literals and composite-literal
 * types; statements are not structured further. Line ends end fields and specs, as Go's semicolon rule does.
 */
package com.goide.parser;

import static com.goide.parser.GoTokenTypes.*;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;

import java.util.Set;

public class GoParser implements PsiParser {
    private static final Set<String> BEFORE_LITERAL = Set.of("&", "=", ":=", "(", ",", "return", ":", "{", "[", "]");

    private PsiBuilder b;

    private String previous = "";

    @Override
    public ASTNode parse(IElementType root, PsiBuilder builder) {
        b = builder;
        PsiBuilder.Marker file = b.mark();
        while (!b.eof()) {
            topLevel();
        }
        file.done(root);
        return b.getTreeBuilt();
    }

    // ---- tokens

    private String text() {
        String t = b.getTokenText();
        return t == null ? "" : t;
    }

    private boolean at(String s) {
        return !b.eof() && s.equals(text());
    }

    private boolean atIdent() {
        return b.getTokenType() == IDENTIFIER;
    }

    private void advance() {
        previous = text();
        b.advanceLexer();
    }

    private boolean eat(String s) {
        if (at(s)) {
            advance();
            return true;
        }
        return false;
    }

    private void expect(String s) {
        if (!eat(s)) {
            b.error("'" + s + "' expected");
        }
    }

    /** Whether a line end comes between the previous token and the current one. */
    private boolean newlineBefore() {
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

    private void skipGroup() {
        String open = text();
        String close = open.equals("(") ? ")" : open.equals("[") ? "]" : "}";
        int depth = 0;
        while (!b.eof()) {
            if (at(open)) {
                depth++;
            } else if (at(close)) {
                depth--;
                if (depth == 0) {
                    advance();
                    return;
                }
            }
            advance();
        }
    }

    // ---- declarations

    private void topLevel() {
        switch (text()) {
            case "package" -> {
                PsiBuilder.Marker m = b.mark();
                advance();
                if (atIdent()) {
                    advance();
                }
                m.done(PACKAGE_CLAUSE);
            }
            case "import" -> importDeclaration();
            case "func" -> function();
            case "type" -> group(TYPE_DECLARATION, this::typeSpec);
            case "const" -> group(CONST_DECLARATION, this::constSpec);
            case "var" -> group(VAR_DECLARATION, this::varSpec);
            default -> {
                b.error("declaration expected");
                advance();
            }
        }
    }

    private void group(IElementType type, Runnable spec) {
        PsiBuilder.Marker m = b.mark();
        advance();
        if (eat("(")) {
            while (!b.eof() && !at(")")) {
                spec.run();
                eat(";");
            }
            expect(")");
        } else {
            spec.run();
        }
        m.done(type);
    }

    private void importDeclaration() {
        group(IMPORT_DECLARATION, () -> {
            PsiBuilder.Marker spec = b.mark();
            if (atIdent() || at(".") || at("_")) {
                advance();
            }
            if (b.getTokenType() == STRING) {
                advance();
                spec.done(IMPORT_SPEC);
            } else {
                spec.drop();
                advance();
            }
        });
    }

    private void typeSpec() {
        PsiBuilder.Marker spec = b.mark();
        if (atIdent()) {
            advance();
        }
        if (at("[")) {
            // Type parameters are skipped here without building any node, unlike the Go plug-in's
            // parser, which builds type-parameter nodes for them.
            skipGroup(); // type parameters
        }
        eat("=");
        PsiBuilder.Marker specType = b.mark();
        type();
        specType.done(SPEC_TYPE);
        spec.done(TYPE_SPEC);
    }

    private void constSpec() {
        PsiBuilder.Marker spec = b.mark();
        do {
            if (atIdent()) {
                PsiBuilder.Marker definition = b.mark();
                advance();
                definition.done(CONST_DEFINITION);
            }
        } while (eat(","));
        restOfSpec();
        spec.done(CONST_SPEC);
    }

    /**
     * No spec or definition node is marked here, so a var declaration's tree holds only its type
     * and value nodes. The Go plug-in's parser, by contrast, gives each var spec its var
     * definition nodes, as constSpec does here for constants.
     */
    private void varSpec() {
        while (atIdent() && lookText(1).equals(",")) {
            advance();
            advance();
        }
        if (atIdent()) {
            advance();
        }
        restOfSpec();
    }

    /** The type and values of a spec, up to the end of its line. */
    private void restOfSpec() {
        if (!b.eof() && !at("=") && !at(")") && !at(";") && !newlineBefore()) {
            type();
        }
        if (eat("=")) {
            scanUntilLineEnd();
        }
    }

    private void scanUntilLineEnd() {
        boolean first = true;
        while (!b.eof() && !at(")") && !at(";") && (first || !newlineBefore())) {
            first = false;
            scanOne();
        }
    }

    private void function() {
        PsiBuilder.Marker m = b.mark();
        advance();
        boolean method = false;
        if (at("(")) {
            method = true;
            PsiBuilder.Marker receiver = b.mark();
            advance();
            // "(r *T)", "(r T)" or "(T)"
            if (atIdent() && b.lookAhead(1) != null && !")".equals(lookText(1)) && !".".equals(lookText(1))) {
                advance();
            }
            type();
            expect(")");
            receiver.done(RECEIVER);
        }
        if (atIdent()) {
            advance();
        }
        if (at("[")) {
            skipGroup();
        }
        signature();
        if (at("{")) {
            block();
        }
        m.done(method ? METHOD_DECLARATION : FUNCTION_DECLARATION);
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

    private void signature() {
        PsiBuilder.Marker signature = b.mark();
        parameters(PARAMETERS);
        if (!b.eof() && !at("{") && !at(")") && !at(",") && !at("}") && !at(";") && !newlineBefore()
            && !at("=") && b.getTokenType() != STRING) {
            PsiBuilder.Marker result = b.mark();
            if (at("(")) {
                parameters(PARAMETERS);
            } else {
                type();
            }
            result.done(RESULT);
        }
        signature.done(SIGNATURE);
    }

    /** "(a, b int, c string)" or "(int, error)": named when some item has a name and a type. */
    private void parameters(IElementType listType) {
        PsiBuilder.Marker list = b.mark();
        expect("(");
        boolean named = namedParameters();
        while (!b.eof() && !at(")")) {
            PsiBuilder.Marker declaration = b.mark();
            if (named) {
                while (atIdent() && lookText(1).equals(",")) {
                    paramDefinition();
                    advance();
                }
                if (atIdent()) {
                    paramDefinition();
                }
            }
            eat("...");
            type();
            declaration.done(PARAMETER_DECLARATION);
            if (!eat(",")) {
                break;
            }
        }
        expect(")");
        list.done(listType);
    }

    private void paramDefinition() {
        PsiBuilder.Marker definition = b.mark();
        advance();
        definition.done(PARAM_DEFINITION);
    }

    private boolean namedParameters() {
        PsiBuilder.Marker m = b.mark();
        int depth = 0;
        int itemTokens = 0;
        boolean firstIdent = false;
        boolean named = false;
        while (!b.eof()) {
            String t = text();
            if (depth == 0 && (t.equals(")") || t.equals(","))) {
                if (t.equals(")")) {
                    break;
                }
                itemTokens = 0;
                b.advanceLexer();
                continue;
            }
            if (t.equals("(") || t.equals("[") || t.equals("{")) {
                depth++;
            } else if (t.equals(")") || t.equals("]") || t.equals("}")) {
                depth--;
            }
            if (depth == 0 && itemTokens == 0) {
                firstIdent = b.getTokenType() == IDENTIFIER;
            } else if (depth <= 1 && itemTokens == 1 && firstIdent && !t.equals(".")) {
                named = true;
            }
            itemTokens++;
            b.advanceLexer();
        }
        m.rollbackTo();
        return named;
    }

    private boolean type() {
        String t = text();
        PsiBuilder.Marker m = b.mark();
        switch (t) {
            case "*" -> {
                advance();
                type();
                m.done(POINTER_TYPE);
            }
            case "[" -> {
                skipGroup();
                type();
                m.done(ARRAY_OR_SLICE_TYPE);
            }
            case "map" -> {
                advance();
                expect("[");
                type();
                expect("]");
                type();
                m.done(MAP_TYPE);
            }
            case "chan", "<-" -> {
                advance();
                eat("<-");
                eat("chan");
                type();
                m.done(TYPE);
            }
            case "func" -> {
                advance();
                signature();
                m.done(TYPE);
            }
            case "struct" -> {
                advance();
                expect("{");
                while (!b.eof() && !at("}")) {
                    field();
                    eat(";");
                }
                expect("}");
                m.done(STRUCT_TYPE);
            }
            case "interface" -> {
                advance();
                expect("{");
                while (!b.eof() && !at("}")) {
                    PsiBuilder.Marker spec = b.mark();
                    if (atIdent() && lookText(1).equals("(")) {
                        advance();
                        signature();
                        spec.done(METHOD_SPEC);
                    } else {
                        spec.drop();
                        type();
                    }
                    eat(";");
                }
                expect("}");
                m.done(INTERFACE_TYPE);
            }
            case "(" -> {
                advance();
                type();
                expect(")");
                m.done(TYPE);
            }
            default -> {
                if (!atIdent()) {
                    m.drop();
                    if (!b.eof() && !at(")") && !at("}")) {
                        advance();
                    }
                    return false;
                }
                typeReference();
                m.done(TYPE);
            }
        }
        return true;
    }

    private void typeReference() {
        PsiBuilder.Marker reference = b.mark();
        advance();
        if (at(".") && lookText(1).matches("[A-Za-z_]\\w*")) {
            advance();
            advance();
        }
        reference.done(TYPE_REFERENCE);
        if (at("[") && !lookText(1).equals("]")) {
            skipGroup(); // type arguments
        }
    }

    private void field() {
        PsiBuilder.Marker field = b.mark();
        boolean embedded = at("*") || atIdent() && (lookText(1).equals(".") || isLineEndAfterOne());
        if (!embedded) {
            while (atIdent() && lookText(1).equals(",")) {
                advance();
                advance();
            }
            if (atIdent()) {
                advance();
            }
        }
        type();
        if (b.getTokenType() == STRING && !newlineBefore()) {
            advance();
        }
        field.done(FIELD_DECLARATION);
    }

    private boolean isLineEndAfterOne() {
        PsiBuilder.Marker m = b.mark();
        b.advanceLexer();
        boolean lineEnd = b.eof() || at("}") || at(";") || b.getTokenType() == STRING || newlineBefore();
        m.rollbackTo();
        return lineEnd;
    }

    // ---- bodies

    private void block() {
        PsiBuilder.Marker m = b.mark();
        expect("{");
        while (!b.eof() && !at("}")) {
            scanOne();
        }
        expect("}");
        m.done(BLOCK);
    }

    /** One token or group of a body: references and calls become nodes, nested groups are scanned. */
    private void scanOne() {
        String t = text();
        if (atIdent()) {
            if (BEFORE_LITERAL.contains(previous) && compositeLiteralAhead()) {
                PsiBuilder.Marker type = b.mark();
                typeReference();
                type.done(TYPE);
                return;
            }
            reference();
        } else if (t.equals("func")) {
            PsiBuilder.Marker m = b.mark();
            advance();
            signature();
            if (at("{")) {
                block();
            }
            m.done(FUNCTION_LIT);
        } else if (t.equals("var")) {
            advance();
            while (atIdent() && lookText(1).equals(",")) {
                advance();
                advance();
            }
            if (atIdent()) {
                reference();
            }
            if (!at("=") && !newlineBefore()) {
                type();
            }
        } else if (t.equals("{") || t.equals("(") || t.equals("[")) {
            String close = t.equals("{") ? "}" : t.equals("(") ? ")" : "]";
            advance();
            while (!b.eof() && !at(close)) {
                scanOne();
            }
            eat(close);
        } else {
            advance();
        }
    }

    private boolean compositeLiteralAhead() {
        String next = lookText(1);
        if (next.equals("{")) {
            return true;
        }
        return next.equals(".") && lookText(3).equals("{");
    }

    private void reference() {
        PsiBuilder.Marker m = b.mark();
        advance();
        m.done(REFERENCE_EXPRESSION);
        while (!b.eof()) {
            if (at(".") && lookText(1).matches("[A-Za-z_]\\w*")) {
                m = m.precede();
                advance();
                advance();
                m.done(REFERENCE_EXPRESSION);
            } else if (at("(")) {
                m = m.precede();
                PsiBuilder.Marker arguments = b.mark();
                advance();
                while (!b.eof() && !at(")")) {
                    scanOne();
                }
                expect(")");
                arguments.done(ARGUMENT_LIST);
                m.done(CALL_EXPR);
            } else {
                break;
            }
        }
    }
}
