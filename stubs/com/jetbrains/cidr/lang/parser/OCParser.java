/*
 * Stand-in for the C/C++ language plug-in's parser: a plain recursive-descent parser for the C/C++ that sources and
 * generated tests use (preprocessor lines, namespaces, classes/structs/unions/enums with access sections, function
 * declarations and definitions, declarations, statements and expressions, macro calls such as TEST_F(..) and
 * EXPECT_EQ(..)). Macros are not expanded; a name in capitals called like a function is taken as a macro call, and one
 * that a body follows (TEST_F(..) { .. }) as the macro call followed by the function definition of the body.
 * One that starts an argument of a function call (ADDR(Cls, method) in stub.set(..)) is taken as a call.
 */
package com.jetbrains.cidr.lang.parser;

import static com.jetbrains.cidr.lang.parser.OCTokenTypes.*;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.psi.tree.IElementType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class OCParser implements PsiParser {
    private static final Set<String> ASSIGN = Set.of("=", "+=", "-=", "*=", "/=", "%=", "&=", "|=", "^=", "<<=",
        ">>=");

    private static final Set<String> BINARY_OPS = Set.of("||", "&&", "|", "^", "&", "==", "!=", "<", ">", "<=", ">=",
        "<<", ">>", "+", "-", "*", "/", "%", "?", ":", ".*", "->*");

    private static final Set<String> PREFIX = Set.of("!", "-", "+", "*", "&", "~", "++", "--", "new", "delete",
        "sizeof", "throw");

    private static final Set<String> TYPE_WORDS = Set.of("const", "static", "auto", "unsigned", "signed", "int",
        "long", "short", "char", "bool", "float", "double", "void", "volatile", "constexpr", "struct", "class",
        "enum", "union", "typename", "mutable", "register", "size_t", "uint8_t", "uint16_t", "uint32_t", "uint64_t",
        "int8_t", "int16_t", "int32_t", "int64_t", "std");

    private PsiBuilder b;
    /** At the start of an argument of a function call, where a name in capitals called is a call (ADDR(Cls, m)). */
    private boolean callArgument;

    @Override
    public ASTNode parse(IElementType root, PsiBuilder builder) {
        b = builder;
        PsiBuilder.Marker file = b.mark();
        while (!b.eof()) {
            member();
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

    private boolean eat(String s) {
        if (at(s)) {
            b.advanceLexer();
            return true;
        }
        return false;
    }

    private void expect(String s) {
        if (!eat(s)) {
            b.error("'" + s + "' expected");
        }
    }

    /** The texts of the next tokens (at most count), the builder left where it was. */
    private List<String> ahead(int count) {
        List<String> tokens = new ArrayList<>();
        PsiBuilder.Marker m = b.mark();
        for (int i = 0; i < count && !b.eof(); i++) {
            tokens.add(b.getTokenType() == IDENTIFIER ? "#" + text() : text());
            b.advanceLexer();
        }
        m.rollbackTo();
        return tokens;
    }

    /** Skips a balanced group starting at the current opening token. */
    private void skipGroup() {
        String open = text();
        String close = open.equals("(") ? ")" : open.equals("[") ? "]" : open.equals("<") ? ">" : "}";
        int depth = 0;
        while (!b.eof()) {
            String t = text();
            if (t.equals(open)) {
                depth++;
            } else if (t.equals(close)) {
                depth--;
                if (depth == 0) {
                    b.advanceLexer();
                    return;
                }
            }
            b.advanceLexer();
        }
    }

    /** A macro call that a body follows, as TEST_F(Suite, Name) { .. } at the level of declarations. */
    private boolean macroDefinitionAhead() {
        if (b.getTokenType() != IDENTIFIER || !isMacroName(text())) {
            return false;
        }
        PsiBuilder.Marker m = b.mark();
        b.advanceLexer();
        boolean body = false;
        if (at("(")) {
            skipGroup();
            body = at("{");
        }
        m.rollbackTo();
        return body;
    }

    private static boolean isMacroName(String name) {
        return name.length() > 1 && name.equals(name.toUpperCase()) && Character.isLetter(name.charAt(0));
    }

    // ---- declarations

    private void member() {
        String t = text();
        if (b.getTokenType() == PREPROCESSOR) {
            directive();
        } else if (t.equals(";")) {
            b.advanceLexer();
        } else if (t.equals("}")) {
            b.error("unexpected '}'");
            b.advanceLexer();
        } else if (t.equals("namespace")) {
            namespace();
        } else if (t.equals("using")) {
            PsiBuilder.Marker m = b.mark();
            untilSemicolon();
            m.done(USING);
        } else if (t.equals("extern") && ahead(2).size() == 2 && ahead(2).get(1).startsWith("\"")) {
            b.advanceLexer();
            b.advanceLexer();
            if (eat("{")) {
                while (!b.eof() && !at("}")) {
                    member();
                }
                expect("}");
            }
        } else if ((t.equals("public") || t.equals("private") || t.equals("protected"))
            && ahead(2).size() == 2 && ahead(2).get(1).equals(":")) {
            PsiBuilder.Marker m = b.mark();
            b.advanceLexer();
            b.advanceLexer();
            m.done(ACCESS_SPECIFIER);
        } else if (macroDefinitionAhead()) {
            // a test macro with its body, TEST_F(Suite, Name) { .. }: the macro call, then the function its expansion
            // defines, whose text is the body
            macroCall();
            PsiBuilder.Marker m = b.mark();
            block(LAZY_BLOCK);
            m.done(FUNCTION_DEFINITION);
        } else if (b.getTokenType() == IDENTIFIER && isMacroName(t) && ahead(2).size() == 2
            && ahead(2).get(1).equals("(")) {
            // a macro call among the declarations, as MOCK_METHOD(int, Get, (int key), (override)); in a class
            macroCall();
            eat(";");
        } else if (t.equals("template")) {
            PsiBuilder.Marker m = b.mark();
            b.advanceLexer();
            if (at("<")) {
                skipGroup();
            }
            declarationOrStruct(m);
        } else {
            declarationOrStruct(b.mark());
        }
    }

    private void directive() {
        String t = text().substring(1).trim();
        PsiBuilder.Marker m = b.mark();
        b.advanceLexer();
        m.done(t.startsWith("include") ? INCLUDE_DIRECTIVE : t.startsWith("define") ? DEFINE_DIRECTIVE : DIRECTIVE);
    }

    private void namespace() {
        PsiBuilder.Marker m = b.mark();
        b.advanceLexer();
        while (atIdent() || at("::")) {
            b.advanceLexer();
        }
        if (eat("=")) {
            untilSemicolon();
            m.done(NAMESPACE);
            return;
        }
        expect("{");
        while (!b.eof() && !at("}")) {
            member();
        }
        expect("}");
        m.done(NAMESPACE);
    }

    private void untilSemicolon() {
        while (!b.eof() && !at(";")) {
            if (at("{") || at("(")) {
                skipGroup();
            } else {
                b.advanceLexer();
            }
        }
        eat(";");
    }

    private boolean structAhead() {
        String t = text();
        if (!(t.equals("class") || t.equals("struct") || t.equals("union") || t.equals("enum"))) {
            return false;
        }
        for (String a : ahead(40)) {
            if (a.equals("{")) {
                return true;
            }
            if (a.equals(";") || a.equals("(") || a.equals("=") || a.equals(")")) {
                return false;
            }
        }
        return false;
    }

    private void declarationOrStruct(PsiBuilder.Marker m) {
        if (text().equals("typedef")) {
            b.advanceLexer();
            if (structAhead()) {
                struct();
            }
            untilSemicolon();
            m.done(DECLARATION);
            return;
        }
        while (at("static") || at("const") || at("inline") || at("constexpr") || at("volatile")) {
            b.advanceLexer();
        }
        if (structAhead()) {
            struct();
            if (eat(";")) {
                m.done(DECLARATION);
            } else {
                declaratorList(false);
                m.done(DECLARATION);
            }
            return;
        }
        declaration(m, true);
    }

    private void struct() {
        PsiBuilder.Marker m = b.mark();
        String kind = text();
        b.advanceLexer();
        if (kind.equals("enum") && (at("class") || at("struct"))) {
            b.advanceLexer();
        }
        while (!b.eof() && !at("{")) {
            if (at("<")) {
                skipGroup();
            } else {
                b.advanceLexer();
            }
        }
        expect("{");
        if (kind.equals("enum")) {
            while (!b.eof() && !at("}")) {
                if (atIdent()) {
                    PsiBuilder.Marker d = b.mark();
                    b.advanceLexer();
                    if (eat("=")) {
                        expression(Set.of(",", "}"));
                    }
                    d.done(DECLARATOR);
                } else {
                    b.advanceLexer();
                }
            }
        } else {
            while (!b.eof() && !at("}")) {
                member();
            }
        }
        expect("}");
        m.done(kind.equals("enum") ? ENUM : kind.equals("union") ? UNION : STRUCT);
    }

    /**
     * Finds, from the current token, how many tokens the type takes before the declarator's name, and the token that
     * ends the declarator's name. Returns {typeTokens, nameTokens} or null when no declarator follows.
     */
    private int[] declaratorShape() {
        List<String> tokens = ahead(200);
        int angle = 0;
        int end = -1;
        for (int i = 0; i < tokens.size(); i++) {
            String t = tokens.get(i);
            if (t.equals("<") && i > 0 && tokens.get(i - 1).startsWith("#")) {
                angle++;
            } else if (t.equals(">") && angle > 0) {
                angle--;
            } else if (t.equals(">>") && angle > 0) {
                angle = Math.max(0, angle - 2);
            } else if (angle == 0 && (t.equals("(") || t.equals(";") || t.equals("=") || t.equals(",")
                || t.equals("[") || t.equals("{") || t.equals(":") || t.equals(")") || t.equals("}"))) {
                if (t.equals("(") && i > 0 && tokens.get(i - 1).equals("operator")) {
                    continue;
                }
                if (t.equals("(") && i + 1 < tokens.size() && tokens.get(i + 1).equals("*")) {
                    end = i; // function pointer declarator: the type ends here
                    break;
                }
                end = i;
                break;
            }
        }
        if (end <= 0) {
            return null;
        }
        int start = end - 1;
        if (tokens.get(start).startsWith("#") || tokens.get(start).equals("operator")
            || tokens.get(end).equals("(") && !tokens.get(start).startsWith("#")) {
            // operator name: back to the "operator" keyword
            for (int k = start; k >= 0 && end - k < 4; k--) {
                if (tokens.get(k).equals("operator")) {
                    start = k;
                    break;
                }
            }
            while (start >= 2 && tokens.get(start - 1).equals("::") && tokens.get(start - 2).startsWith("#")) {
                start -= 2;
            }
            if (start >= 1 && tokens.get(start - 1).equals("~")) {
                start--;
            }
        }
        while (start > 0 && (tokens.get(start - 1).equals("*") || tokens.get(start - 1).equals("&")
            || tokens.get(start - 1).equals("&&"))) {
            start--;
        }
        return new int[] {start, end - start};
    }

    private void declaration(PsiBuilder.Marker m, boolean topLevel) {
        int[] shape = declaratorShape();
        if (shape == null) {
            untilSemicolon();
            m.done(DECLARATION);
            return;
        }
        if (shape[0] > 0) {
            PsiBuilder.Marker type = b.mark();
            for (int i = 0; i < shape[0]; i++) {
                b.advanceLexer();
            }
            type.done(TYPE_ELEMENT);
        }
        PsiBuilder.Marker declarator = b.mark();
        declaratorName(shape[1]);
        if (at("(") && !ahead(2).get(1).equals("*")) {
            parameterList();
            while (!b.eof() && !at("{") && !at(";") && !at(":") && !at("=") && !at(",")) {
                if (at("(")) {
                    skipGroup();
                } else {
                    b.advanceLexer();
                }
            }
            if (at("=")) {
                b.advanceLexer();
                b.advanceLexer(); // = 0, = default, = delete
            }
            declarator.done(DECLARATOR);
            if (at(":")) {
                while (!b.eof() && !at("{") && !at(";")) {
                    if (at("(")) {
                        skipGroup();
                    } else if (at("{") && false) {
                        break;
                    } else {
                        b.advanceLexer();
                    }
                }
            }
            if (at("{")) {
                block(LAZY_BLOCK);
                m.done(FUNCTION_DEFINITION);
            } else {
                eat(";");
                m.done(FUNCTION_DECLARATION);
            }
            return;
        }
        declaratorRest(declarator);
        if (eat(",")) {
            declaratorList(true);
        } else {
            expect(";");
        }
        m.done(DECLARATION);
    }

    private void declaratorName(int tokens) {
        List<String> names = ahead(tokens);
        int qualifiers = 0;
        for (int i = 0; i + 1 < names.size(); i++) {
            if (names.get(i + 1).equals("::")) {
                qualifiers++;
            }
        }
        PsiBuilder.Marker outer = null;
        int used = 0;
        while (used < tokens && (at("*") || at("&") || at("&&"))) {
            b.advanceLexer();
            used++;
        }
        PsiBuilder.Marker qualifier = qualifiers > 0 ? b.mark() : null;
        for (int q = 0; q < qualifiers; q++) {
            b.advanceLexer();
            b.advanceLexer();
            used += 2;
            qualifier.done(NAMESPACE_QUALIFIER);
            if (q + 1 < qualifiers) {
                qualifier = qualifier.precede();
            }
        }
        while (used < tokens) {
            b.advanceLexer();
            used++;
        }
    }

    private void declaratorRest(PsiBuilder.Marker declarator) {
        while (at("[")) {
            skipGroup();
        }
        if (at("(")) {
            skipGroup();
        }
        if (eat("=")) {
            expression(Set.of(",", ";"));
        } else if (at("{")) {
            skipGroup();
        } else if (eat(":")) {
            expression(Set.of(",", ";"));
        }
        declarator.done(DECLARATOR);
    }

    private void declaratorList(boolean afterComma) {
        while (!b.eof() && !at(";")) {
            PsiBuilder.Marker d = b.mark();
            while (at("*") || at("&")) {
                b.advanceLexer();
            }
            if (atIdent()) {
                b.advanceLexer();
            }
            declaratorRest(d);
            if (!eat(",")) {
                break;
            }
        }
        expect(";");
    }

    private void parameterList() {
        PsiBuilder.Marker list = b.mark();
        b.advanceLexer();
        while (!b.eof() && !at(")")) {
            PsiBuilder.Marker p = b.mark();
            int[] shape = declaratorShape();
            if (shape != null && shape[1] > 0 && !ahead(shape[0] + shape[1]).get(shape[0] + shape[1] - 1).equals(">")) {
                if (shape[0] > 0) {
                    PsiBuilder.Marker type = b.mark();
                    for (int i = 0; i < shape[0]; i++) {
                        b.advanceLexer();
                    }
                    type.done(TYPE_ELEMENT);
                }
                PsiBuilder.Marker d = b.mark();
                for (int i = 0; i < shape[1]; i++) {
                    b.advanceLexer();
                }
                declaratorRest(d);
            } else {
                PsiBuilder.Marker type = b.mark();
                while (!b.eof() && !at(",") && !at(")")) {
                    if (at("(") || at("<")) {
                        skipGroup();
                    } else {
                        b.advanceLexer();
                    }
                }
                type.done(TYPE_ELEMENT);
            }
            p.done(PARAMETER_DECLARATION);
            if (!eat(",")) {
                break;
            }
        }
        expect(")");
        list.done(PARAMETER_LIST);
    }

    // ---- statements

    private void block(IElementType type) {
        PsiBuilder.Marker m = b.mark();
        expect("{");
        while (!b.eof() && !at("}")) {
            statement();
        }
        expect("}");
        m.done(type);
    }

    private void statement() {
        String t = text();
        if (b.getTokenType() == PREPROCESSOR) {
            directive();
            return;
        }
        switch (t) {
            case "{" -> block(BLOCK);
            case ";" -> b.advanceLexer();
            case "if" -> {
                PsiBuilder.Marker m = b.mark();
                b.advanceLexer();
                eat("constexpr");
                condition();
                statement();
                if (eat("else")) {
                    statement();
                }
                m.done(IF);
            }
            case "while" -> {
                PsiBuilder.Marker m = b.mark();
                b.advanceLexer();
                condition();
                statement();
                m.done(WHILE);
            }
            case "switch" -> {
                PsiBuilder.Marker m = b.mark();
                b.advanceLexer();
                condition();
                statement();
                m.done(SWITCH);
            }
            case "do" -> {
                PsiBuilder.Marker m = b.mark();
                b.advanceLexer();
                statement();
                expect("while");
                condition();
                eat(";");
                m.done(DO_WHILE);
            }
            case "for" -> forStatement();
            case "case", "default" -> {
                PsiBuilder.Marker m = b.mark();
                b.advanceLexer();
                if (t.equals("case")) {
                    expression(Set.of(":"));
                }
                expect(":");
                m.done(CASE);
            }
            case "return" -> {
                PsiBuilder.Marker m = b.mark();
                b.advanceLexer();
                if (!at(";")) {
                    expression(Set.of(";"));
                }
                expect(";");
                m.done(RETURN);
            }
            case "try" -> {
                PsiBuilder.Marker m = b.mark();
                b.advanceLexer();
                block(BLOCK);
                while (at("catch")) {
                    PsiBuilder.Marker c = b.mark();
                    b.advanceLexer();
                    if (at("(")) {
                        parameterList();
                    }
                    block(BLOCK);
                    c.done(CATCH);
                }
                m.done(TRY);
            }
            case "break", "continue", "goto", "throw" -> {
                PsiBuilder.Marker m = b.mark();
                b.advanceLexer();
                if (!at(";")) {
                    expression(Set.of(";"));
                }
                expect(";");
                m.done(STATEMENT);
            }
            case "using", "typedef" -> {
                PsiBuilder.Marker m = b.mark();
                untilSemicolon();
                m.done(t.equals("using") ? USING : DECLARATION);
            }
            default -> {
                if (structAhead()) {
                    PsiBuilder.Marker m = b.mark();
                    struct();
                    if (!eat(";")) {
                        declaratorList(false);
                    }
                    m.done(DECLARATION);
                } else if (looksLikeDeclaration()) {
                    declaration(b.mark(), false);
                } else {
                    PsiBuilder.Marker m = b.mark();
                    expression(Set.of(";"));
                    if (!eat(";") && !b.eof() && !at("}")) {
                        b.advanceLexer();
                    }
                    m.done(EXPRESSION_STATEMENT);
                }
            }
        }
    }

    /** Local declarations: a type (words, qualified names, template arguments, * and &) and then a name. */
    private boolean looksLikeDeclaration() {
        // This method tells a declaration from an expression by the shape of the tokens alone: a
        // fixed type word, or a name followed by another name. So a line like a * b; becomes a
        // declaration of b whenever the next token fits. C++ itself cannot settle that case
        // without knowing whether a names a type, which a parser that tracks declared names can
        // check.
        List<String> tokens = ahead(40);
        if (tokens.isEmpty()) {
            return false;
        }
        String first = tokens.get(0);
        if (TYPE_WORDS.contains(first)) {
            return true;
        }
        if (!first.startsWith("#") || isMacroName(first.substring(1)) && tokens.size() > 1 && tokens.get(1).equals("(")) {
            return false;
        }
        int i = 1;
        int angle = 0;
        while (i < tokens.size()) {
            String t = tokens.get(i);
            if (t.equals("::") && i + 1 < tokens.size() && tokens.get(i + 1).startsWith("#")) {
                i += 2;
            } else if (t.equals("<")) {
                angle++;
                i++;
            } else if (angle > 0) {
                if (t.equals(">")) {
                    angle--;
                } else if (t.equals(";") || t.equals("{") || t.equals("(")) {
                    return false;
                }
                i++;
            } else {
                break;
            }
        }
        while (i < tokens.size() && (tokens.get(i).equals("*") || tokens.get(i).equals("&")
            || tokens.get(i).equals("const"))) {
            i++;
        }
        if (i + 1 >= tokens.size() || !tokens.get(i).startsWith("#")) {
            return false;
        }
        String next = tokens.get(i + 1);
        return next.equals("=") || next.equals(";") || next.equals("(") || next.equals("{") || next.equals(",")
            || next.equals("[") || next.equals(":");
    }

    private void condition() {
        expect("(");
        PsiBuilder.Marker c = b.mark();
        if (looksLikeDeclaration()) {
            declarationInCondition();
        } else {
            expression(Set.of(")"));
        }
        c.done(CONDITION);
        expect(")");
    }

    private void declarationInCondition() {
        while (!b.eof() && !at(")")) {
            if (at("=")) {
                b.advanceLexer();
                expression(Set.of(")", ";"));
            } else if (at("(")) {
                skipGroup();
            } else {
                b.advanceLexer();
            }
        }
    }

    private void forStatement() {
        PsiBuilder.Marker m = b.mark();
        b.advanceLexer();
        boolean foreach = false;
        int depth = 0;
        for (String t : ahead(80)) {
            if (t.equals("(")) {
                depth++;
            } else if (t.equals(")")) {
                depth--;
                if (depth == 0) {
                    break;
                }
            } else if (depth == 1 && t.equals(";")) {
                break;
            } else if (depth == 1 && t.equals(":")) {
                foreach = true;
                break;
            }
        }
        expect("(");
        while (!b.eof() && !at(")")) {
            if (at(";") || at(":")) {
                b.advanceLexer();
            } else if (looksLikeDeclaration()) {
                while (!b.eof() && !at(";") && !at(":") && !at(")")) {
                    if (at("=")) {
                        b.advanceLexer();
                        expression(Set.of(";", ")", ","));
                    } else {
                        b.advanceLexer();
                    }
                }
            } else {
                expression(Set.of(";", ")", ":"));
            }
        }
        expect(")");
        statement();
        m.done(foreach ? FOREACH : FOR);
    }

    // ---- expressions

    private void expression(Set<String> stops) {
        PsiBuilder.Marker m = b.mark();
        if (!binary(stops)) {
            m.drop();
            return;
        }
        if (!b.eof() && ASSIGN.contains(text()) && !stops.contains(text())) {
            b.advanceLexer();
            expression(stops);
            m.done(ASSIGNMENT);
        } else if (at(",") && !stops.contains(",")) {
            b.advanceLexer();
            expression(stops);
            m.done(EXPRESSION);
        } else {
            m.drop();
        }
    }

    private boolean binary(Set<String> stops) {
        PsiBuilder.Marker m = b.mark();
        if (!unary(stops)) {
            m.drop();
            return false;
        }
        while (!b.eof() && BINARY_OPS.contains(text()) && !stops.contains(text())) {
            b.advanceLexer();
            if (!unary(stops)) {
                break;
            }
            m.done(BINARY);
            m = m.precede();
        }
        m.drop();
        return true;
    }

    private boolean unary(Set<String> stops) {
        if (b.eof() || stops.contains(text()) || at(")") || at("]") || at("}") || at(";")) {
            return false;
        }
        if (PREFIX.contains(text())) {
            PsiBuilder.Marker m = b.mark();
            b.advanceLexer();
            if (at("(")) {
                skipGroup();
            } else {
                unary(stops);
            }
            m.done(EXPRESSION);
            return true;
        }
        PsiBuilder.Marker m = b.mark();
        if (!primary()) {
            m.drop();
            b.advanceLexer();
            return true;
        }
        while (!b.eof()) {
            if (at("(")) {
                argumentList();
                m.done(CALL);
            } else if (at(".") || at("->")) {
                b.advanceLexer();
                PsiBuilder.Marker r = b.mark();
                if (atIdent() || at("~")) {
                    b.advanceLexer();
                }
                templateArguments();
                r.done(REFERENCE_ELEMENT);
                m.done(QUALIFIED);
            } else if (at("[")) {
                skipGroup();
                m.done(EXPRESSION);
            } else if (at("++") || at("--")) {
                b.advanceLexer();
                m.done(EXPRESSION);
            } else {
                break;
            }
            m = m.precede();
        }
        m.drop();
        return true;
    }

    private boolean primary() {
        IElementType type = b.getTokenType();
        String t = text();
        boolean argument = callArgument;
        callArgument = false;
        if (type == NUMBER || type == STRING || t.equals("true") || t.equals("false") || t.equals("nullptr")
            || t.equals("this")) {
            PsiBuilder.Marker m = b.mark();
            b.advanceLexer();
            while (b.getTokenType() == STRING) {
                b.advanceLexer();
            }
            m.done(LITERAL);
            return true;
        }
        if (!argument && type == IDENTIFIER && isMacroName(t) && ahead(2).size() == 2 && ahead(2).get(1).equals("(")) {
            macroCall();
            return true;
        }
        if (type == IDENTIFIER || t.equals("::") || t.equals("~")) {
            PsiBuilder.Marker m = b.mark();
            PsiBuilder.Marker r = b.mark();
            eat("::");
            eat("~");
            b.advanceLexer();
            templateArguments();
            while (at("::")) {
                b.advanceLexer();
                eat("~");
                if (atIdent()) {
                    b.advanceLexer();
                }
                templateArguments();
            }
            r.done(REFERENCE_ELEMENT);
            m.done(REFERENCE_EXPRESSION);
            return true;
        }
        if (t.equals("(")) {
            PsiBuilder.Marker m = b.mark();
            b.advanceLexer();
            expression(Set.of(")"));
            expect(")");
            m.done(EXPRESSION);
            return true;
        }
        if (t.equals("[")) {
            PsiBuilder.Marker m = b.mark();
            skipGroup();
            if (at("(")) {
                parameterList();
            }
            while (!b.eof() && !at("{") && !at(";") && !at(")")) {
                b.advanceLexer();
            }
            if (at("{")) {
                block(BLOCK);
            }
            m.done(LAMBDA);
            return true;
        }
        if (t.equals("{")) {
            PsiBuilder.Marker m = b.mark();
            b.advanceLexer();
            while (!b.eof() && !at("}")) {
                expression(Set.of(",", "}"));
                if (!eat(",")) {
                    break;
                }
            }
            expect("}");
            m.done(EXPRESSION);
            return true;
        }
        return false;
    }

    /** Template arguments after a name, when the tokens up to the closing '>' can only be types. */
    private void templateArguments() {
        if (!at("<")) {
            return;
        }
        int depth = 0;
        int count = 0;
        for (String t : ahead(60)) {
            count++;
            if (t.equals("<")) {
                depth++;
            } else if (t.equals(">")) {
                depth--;
                if (depth == 0) {
                    break;
                }
            } else if (t.equals(">>")) {
                depth -= 2;
                if (depth <= 0) {
                    break;
                }
            } else if (!(t.startsWith("#") || t.equals("::") || t.equals(",") || t.equals("*") || t.equals("&")
                || t.equals("const") || TYPE_WORDS.contains(t) || Character.isDigit(t.charAt(0)))) {
                return;
            }
        }
        if (depth > 0) {
            return;
        }
        PsiBuilder.Marker m = b.mark();
        for (int i = 0; i < count; i++) {
            b.advanceLexer();
        }
        m.done(TEMPLATE_ARGUMENT_LIST);
    }

    private void argumentList() {
        PsiBuilder.Marker m = b.mark();
        b.advanceLexer();
        while (!b.eof() && !at(")")) {
            callArgument = true;
            expression(Set.of(",", ")"));
            callArgument = false;
            if (!eat(",")) {
                break;
            }
        }
        expect(")");
        m.done(ARGUMENT_LIST);
    }

    private void macroCall() {
        PsiBuilder.Marker m = b.mark();
        PsiBuilder.Marker r = b.mark();
        b.advanceLexer();
        r.done(MACRO_REFERENCE);
        b.advanceLexer();
        while (!b.eof() && !at(")")) {
            PsiBuilder.Marker a = b.mark();
            if (parenthesizedArgument()) { // a list in parentheses: (int key) in MOCK_METHOD(int, Get, (int key), ..)
                a.done(MACRO_ARGUMENT);
            } else if (!binaryOrSkip()) {
                a.drop();
            } else {
                a.done(MACRO_ARGUMENT);
            }
            if (!eat(",")) {
                break;
            }
        }
        expect(")");
        m.done(MACRO_CALL);
    }

    /** Skips a group in parentheses that makes the whole macro argument; else stays where it is. */
    private boolean parenthesizedArgument() {
        if (!at("(")) {
            return false;
        }
        PsiBuilder.Marker m = b.mark();
        skipGroup();
        if (at(",") || at(")")) {
            m.drop();
            return true;
        }
        m.rollbackTo();
        return false;
    }

    private boolean binaryOrSkip() {
        int start = b.getCurrentOffset();
        expression(Set.of(",", ")"));
        while (!b.eof() && !at(",") && !at(")")) {
            if (at("(") || at("{") || at("[")) {
                skipGroup();
            } else {
                b.advanceLexer();
            }
        }
        return b.getCurrentOffset() > start;
    }
}
