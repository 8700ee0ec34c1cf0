/*
 * Stand-in for the ArkTS language plug-in's parser: a plain recursive-descent parser for the ArkTS/TypeScript that
 * sources and generated tests use (imports, exports, classes, structs, interfaces, enums, namespaces, functions,
 * statements, expressions and types). It builds the node shapes the plug-in's PSI has (a method sits in a class
 * element of its class; an if statement holds its if parts and else part; call arguments are in an argument list;
 * a class after "export default" is in the export's default part, not a direct child of the export).
 */
package com.huawei.ace.language.psi;

import static com.huawei.ace.language.psi.JavaScriptTypes.*;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.psi.tree.IElementType;

import java.util.Set;

/**
 * Never sees white space, because the builder skips it, so no choice here depends on a line break.
 * In TypeScript a line break can end a statement, but here it is ignored after return, break,
 * continue and throw, and before postfix ++ and --.
 */
public class JavaScriptParser implements PsiParser {
    private static final Set<String> ASSIGN = Set.of("=", "+=", "-=", "*=", "/=", "%=", "&=", "|=", "^=", "**=",
        "<<=", "&&=", "||=", "??=");

    private static final Set<String> BINARY = Set.of("||", "&&", "??", "|", "^", "&", "==", "!=", "===", "!==", "<",
        ">", "<=", ">=", "instanceof", "in", "<<", "+", "-", "*", "/", "%", "**");

    private static final Set<String> MODIFIERS = Set.of("static", "readonly", "async", "abstract", "declare",
        "override", "get", "set");

    private PsiBuilder b;

    @Override
    public ASTNode parse(IElementType root, PsiBuilder builder) {
        b = builder;
        PsiBuilder.Marker file = b.mark();
        while (!b.eof()) {
            statement(false);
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

    private boolean atName() {
        return b.getTokenType() == IDENTIFIER || b.getTokenType() == KEYWORD;
    }

    private String ahead(int steps) {
        PsiBuilder.Marker m = b.mark();
        for (int i = 0; i < steps && !b.eof(); i++) {
            b.advanceLexer();
        }
        String t = text();
        m.rollbackTo();
        return t;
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

    private void name() {
        if (atName()) {
            PsiBuilder.Marker m = b.mark();
            b.advanceLexer();
            m.done(IDENTIFIER_NAME);
        } else {
            b.error("name expected");
        }
    }

    // ---- statements

    private void statement(boolean inClassBody) {
        if (b.eof()) {
            return;
        }
        String t = text();
        switch (t) {
            case "{" -> block();
            case ";" -> b.advanceLexer();
            case "import" -> {
                if (ahead(1).equals("(")) {
                    expressionStatement();
                } else {
                    importDeclaration();
                }
            }
            case "export" -> exportDeclaration();
            case "if" -> ifStatement();
            case "switch" -> switchStatement();
            case "for" -> loop(FOR_STATEMENT);
            case "while" -> loop(WHILE_STATEMENT);
            case "return" -> simple(RETURN_STATEMENT, true);
            case "break" -> simple(BREAK_STATEMENT, false);
            case "continue" -> simple(STATEMENT, false);
            case "throw" -> simple(STATEMENT, true);
            case "do", "try" -> otherStatement();
            default -> {
                if (declaration()) {
                    return;
                }
                if (at("}") || at(")") || at("]")) {
                    PsiBuilder.Marker error = b.mark();
                    b.advanceLexer();
                    error.error("unexpected '" + t + "'");
                    return;
                }
                // A labelled statement such as outer: for (...) is read as the expression outer,
                // then an expression-expected error at the colon, and then the loop, whereas
                // TypeScript allows a label on any statement.
                expressionStatement();
            }
        }
    }

    /** Parses a declaration when one starts here; returns whether it did. */
    private boolean declaration() {
        PsiBuilder.Marker start = b.mark();
        while (at("@")) {
            decorator();
        }
        while (at("declare") || at("abstract")) {
            b.advanceLexer();
        }
        String t = text();
        IElementType type = null;
        if (t.equals("class")) {
            classBody(CLASS_DECLARATION);
            type = CLASS_DECLARATION;
        } else if (t.equals("struct")) {
            classBody(ETS_CLASS_DECLARATION);
            type = ETS_CLASS_DECLARATION;
        } else if (t.equals("function") || (t.equals("async") && ahead(1).equals("function"))) {
            functionRest();
            type = FUNCTION_DECLARATION;
        } else if (t.equals("interface")) {
            b.advanceLexer();
            name();
            typeParameters();
            heritage();
            objectType();
            type = INTERFACE_DECLARATION;
        } else if (t.equals("enum") || (t.equals("const") && ahead(1).equals("enum"))) {
            eat("const");
            b.advanceLexer();
            name();
            expect("{");
            while (!b.eof() && !at("}")) {
                PsiBuilder.Marker member = b.mark();
                if (b.getTokenType() == STRING) {
                    b.advanceLexer();
                } else {
                    name();
                }
                if (eat("=")) {
                    assignment(false);
                }
                member.done(ENUM_MEMBER);
                if (!eat(",") && !at("}")) {
                    b.error("',' expected");
                    b.advanceLexer();
                }
            }
            expect("}");
            type = ENUM_DECLARATION;
        } else if (t.equals("type") && ahead(1).length() > 0 && Character.isJavaIdentifierStart(ahead(1).charAt(0))) {
            b.advanceLexer();
            name();
            typeParameters();
            expect("=");
            type();
            eat(";");
            type = TYPE_ALIAS_DECLARATION;
        } else if (t.equals("namespace") || t.equals("module") && ahead(1).length() > 0
            && Character.isJavaIdentifierStart(ahead(1).charAt(0))) {
            b.advanceLexer();
            name();
            while (eat(".")) {
                name();
            }
            PsiBuilder.Marker body = b.mark();
            expect("{");
            while (!b.eof() && !at("}")) {
                PsiBuilder.Marker element = b.mark();
                statement(false);
                element.done(NAMESPACE_ELEMENT);
            }
            expect("}");
            body.done(NAMESPACE_BODY);
            type = NAMESPACE_DECLARATION;
        } else if (t.equals("let") || t.equals("const") || t.equals("var")) {
            b.advanceLexer();
            do {
                variableDeclaration();
            } while (eat(","));
            eat(";");
            type = VARIABLE_STATEMENT;
        }
        if (type == null) {
            start.rollbackTo();
            return false;
        }
        start.done(type);
        return true;
    }

    private void decorator() {
        PsiBuilder.Marker m = b.mark();
        b.advanceLexer();
        name();
        while (eat(".")) {
            name();
        }
        if (at("(")) {
            arguments();
        }
        m.done(DECORATOR);
    }

    private void variableDeclaration() {
        PsiBuilder.Marker m = b.mark();
        if (at("{") || at("[")) {
            primary(false);
        } else {
            name();
        }
        eat("!");
        typeAnnotation();
        initializer();
        m.done(VARIABLE_DECLARATION);
    }

    private void initializer() {
        if (at("=")) {
            PsiBuilder.Marker m = b.mark();
            b.advanceLexer();
            assignment(false);
            m.done(INITIALIZER);
        }
    }

    private void importDeclaration() {
        PsiBuilder.Marker m = b.mark();
        b.advanceLexer();
        eat("type");
        if (b.getTokenType() == STRING) {
            specifier();
        } else {
            if (atName() && !at("from")) {
                binding();
                eat(",");
            }
            if (at("*")) {
                b.advanceLexer();
                expect("as");
                binding();
            } else if (at("{")) {
                PsiBuilder.Marker named = b.mark();
                b.advanceLexer();
                while (!b.eof() && !at("}")) {
                    binding();
                    if (!eat(",") && !at("}")) {
                        b.error("',' expected");
                        b.advanceLexer();
                    }
                }
                expect("}");
                named.done(NAMED_IMPORTS);
            }
            PsiBuilder.Marker from = b.mark();
            expect("from");
            specifier();
            from.done(FROM_CLAUSE);
        }
        eat(";");
        m.done(IMPORT_DECLARATION);
    }

    private void binding() {
        PsiBuilder.Marker m = b.mark();
        name();
        if (eat("as")) {
            name();
        }
        m.done(IMPORTED_BINDING);
    }

    private void specifier() {
        PsiBuilder.Marker m = b.mark();
        if (b.getTokenType() == STRING) {
            PsiBuilder.Marker literal = b.mark();
            b.advanceLexer();
            literal.done(STRING_LITERAL);
        } else {
            b.error("module name expected");
        }
        m.done(IMPORT_SPECIFIER);
    }

    private void exportDeclaration() {
        PsiBuilder.Marker m = b.mark();
        b.advanceLexer();
        if (at("default") && ahead(1).equals("class")) {
            // a default-exported class sits in the export's default part, not directly under the export
            PsiBuilder.Marker part = b.mark();
            b.advanceLexer();
            declaration();
            part.done(STATEMENT);
            m.done(EXPORT_DECLARATION);
            return;
        }
        eat("default");
        if (at("{") || at("*")) {
            while (!b.eof() && !at(";") && !at("\n")) {
                boolean close = at("}");
                b.advanceLexer();
                if (close) {
                    break;
                }
            }
            if (eat("from")) {
                specifier();
            }
            eat(";");
        } else if (!declaration()) {
            expressionStatement();
        }
        m.done(EXPORT_DECLARATION);
    }

    private void block() {
        PsiBuilder.Marker m = b.mark();
        expect("{");
        while (!b.eof() && !at("}")) {
            statement(false);
        }
        expect("}");
        m.done(BLOCK_STATEMENT);
    }

    private void ifStatement() {
        PsiBuilder.Marker m = b.mark();
        PsiBuilder.Marker part = b.mark();
        b.advanceLexer();
        condition();
        statement(false);
        part.done(IF_PART);
        while (at("else")) {
            part = b.mark();
            b.advanceLexer();
            if (at("if")) {
                b.advanceLexer();
                condition();
                statement(false);
                part.done(IF_PART);
            } else {
                statement(false);
                part.done(ELSE_PART);
                break;
            }
        }
        m.done(IF_STATEMENT);
    }

    private void condition() {
        expect("(");
        expression();
        expect(")");
    }

    private void switchStatement() {
        PsiBuilder.Marker m = b.mark();
        b.advanceLexer();
        condition();
        PsiBuilder.Marker caseBlock = b.mark();
        expect("{");
        PsiBuilder.Marker clauses = null;
        while (!b.eof() && !at("}")) {
            if (at("case")) {
                if (clauses == null) {
                    clauses = b.mark();
                }
                PsiBuilder.Marker clause = b.mark();
                b.advanceLexer();
                expression();
                expect(":");
                clauseStatements();
                clause.done(CASE_CLAUSE);
            } else if (at("default")) {
                if (clauses != null) {
                    clauses.done(CASE_CLAUSES);
                    clauses = null;
                }
                PsiBuilder.Marker clause = b.mark();
                b.advanceLexer();
                expect(":");
                clauseStatements();
                clause.done(DEFAULT_CLAUSE);
            } else {
                statement(false);
            }
        }
        if (clauses != null) {
            clauses.done(CASE_CLAUSES);
        }
        expect("}");
        caseBlock.done(CASE_BLOCK);
        m.done(SWITCH_STATEMENT);
    }

    private void clauseStatements() {
        while (!b.eof() && !at("}") && !at("case") && !at("default")) {
            statement(false);
        }
    }

    private void loop(IElementType type) {
        PsiBuilder.Marker m = b.mark();
        b.advanceLexer();
        eat("await");
        expect("(");
        if (type == FOR_STATEMENT) {
            if (at("let") || at("const") || at("var")) {
                PsiBuilder.Marker declaration = b.mark();
                b.advanceLexer();
                do {
                    variableDeclarationInLoop();
                } while (eat(","));
                declaration.done(VARIABLE_STATEMENT);
            } else if (!at(";")) {
                expression();
            }
            if (eat("of") || eat("in")) {
                expression();
            } else {
                expect(";");
                if (!at(";")) {
                    expression();
                }
                expect(";");
                if (!at(")")) {
                    expression();
                }
            }
        } else {
            expression();
        }
        expect(")");
        statement(false);
        m.done(type);
    }

    private void variableDeclarationInLoop() {
        PsiBuilder.Marker m = b.mark();
        if (at("{") || at("[")) {
            primary(false);
        } else {
            name();
        }
        typeAnnotation();
        if (at("=")) {
            PsiBuilder.Marker init = b.mark();
            b.advanceLexer();
            assignment(true);
            init.done(INITIALIZER);
        }
        m.done(VARIABLE_DECLARATION);
    }

    private void simple(IElementType type, boolean withValue) {
        PsiBuilder.Marker m = b.mark();
        b.advanceLexer();
        // For return, then a line break, then x, the value x is taken here, whereas TypeScript
        // ends the return at the line break and leaves x as a statement of its own.
        if (withValue && !at(";") && !at("}") && !b.eof()) {
            expression();
        } else if (!withValue && atIdent()) {
            b.advanceLexer();
        }
        eat(";");
        m.done(type);
    }

    private void otherStatement() {
        PsiBuilder.Marker m = b.mark();
        if (eat("do")) {
            statement(false);
            if (eat("while")) {
                condition();
            }
        } else {
            b.advanceLexer();
            block();
            if (eat("catch")) {
                if (eat("(")) {
                    name();
                    typeAnnotation();
                    expect(")");
                }
                block();
            }
            if (eat("finally")) {
                block();
            }
        }
        eat(";");
        m.done(STATEMENT);
    }

    private void expressionStatement() {
        PsiBuilder.Marker m = b.mark();
        int before = b.getCurrentOffset();
        expression(true);
        if (b.getCurrentOffset() == before) {
            b.advanceLexer();
            m.error("statement expected");
            return;
        }
        eat(";");
        m.done(EXPRESSION_STATEMENT);
    }

    // ---- classes and functions

    private void classBody(IElementType type) {
        b.advanceLexer();
        if (atName() && !at("extends") && !at("implements") && !at("{")) {
            name();
        }
        typeParameters();
        heritage();
        expect("{");
        while (!b.eof() && !at("}")) {
            if (eat(";")) {
                continue;
            }
            classElement();
        }
        expect("}");
    }

    private void heritage() {
        while (at("extends") || at("implements")) {
            b.advanceLexer();
            do {
                type();
            } while (eat(","));
        }
    }

    private void classElement() {
        PsiBuilder.Marker element = b.mark();
        int before = b.getCurrentOffset();
        while (at("@")) {
            decorator();
        }
        while (true) {
            if ((at("private") || at("public") || at("protected")) && !isMemberNameHere()) {
                PsiBuilder.Marker modifier = b.mark();
                b.advanceLexer();
                modifier.done(ACCESSIBILITY_MODIFIER);
            } else if (MODIFIERS.contains(text()) && !at("async") && !isMemberNameHere()) {
                b.advanceLexer();
            } else {
                break;
            }
        }
        if (at("constructor")) {
            PsiBuilder.Marker constructor = b.mark();
            b.advanceLexer();
            functionTail();
            constructor.done(CONSTRUCTOR_DECLARATION);
        } else if (at("async") && !isMemberNameHere()) {
            // an async method sits inside its method definition
            PsiBuilder.Marker definition = b.mark();
            PsiBuilder.Marker async = b.mark();
            b.advanceLexer();
            eat("*");
            memberName();
            eat("?");
            functionTail();
            async.done(ASYNC_METHOD);
            definition.done(METHOD_DEFINITION);
        } else if (atName() || b.getTokenType() == STRING || at("[")) {
            PsiBuilder.Marker member = b.mark();
            memberName();
            eat("?");
            eat("!");
            if (at("(") || at("<")) {
                functionTail();
                member.done(METHOD_DEFINITION);
            } else {
                PsiBuilder.Marker field = member.precede();
                typeAnnotation();
                initializer();
                member.done(FIELD_DEFINITION);
                field.done(FIELD);
                eat(";");
            }
        } else if (b.getCurrentOffset() == before) {
            b.advanceLexer();
            b.error("class member expected");
        }
        element.done(CLASS_ELEMENT);
    }

    private boolean isMemberNameHere() {
        String next = ahead(1);
        return next.equals("(") || next.equals(":") || next.equals("=") || next.equals(";") || next.equals("?")
            || next.equals("<") || next.equals("!");
    }

    private void memberName() {
        if (at("[")) {
            b.advanceLexer();
            expression();
            expect("]");
        } else if (b.getTokenType() == STRING) {
            b.advanceLexer();
        } else {
            name();
        }
    }

    private void functionRest() {
        eat("async");
        b.advanceLexer();
        eat("*");
        if (atName() && !at("(")) {
            name();
        }
        functionTail();
    }

    /** Type parameters, parameter list, return type and body of a function. */
    private void functionTail() {
        typeParameters();
        parameterList();
        typeAnnotation();
        if (at("{")) {
            block();
        } else {
            eat(";");
        }
    }

    private void typeParameters() {
        if (at("<")) {
            int depth = 0;
            do {
                if (at("<")) {
                    depth++;
                } else if (at(">")) {
                    depth--;
                }
                b.advanceLexer();
            } while (depth > 0 && !b.eof());
        }
    }

    private void parameterList() {
        PsiBuilder.Marker m = b.mark();
        expect("(");
        while (!b.eof() && !at(")")) {
            PsiBuilder.Marker parameter = b.mark();
            int before = b.getCurrentOffset();
            while (at("@")) {
                decorator();
            }
            while (at("private") || at("public") || at("protected") || at("readonly")) {
                b.advanceLexer();
            }
            eat("...");
            if (at("{") || at("[")) {
                primary(false);
            } else {
                name();
            }
            eat("?");
            typeAnnotation();
            initializer();
            parameter.done(PARAMETER);
            if (!eat(",") && !at(")")) {
                b.error("',' expected");
                if (b.getCurrentOffset() == before) {
                    b.advanceLexer();
                }
                break;
            }
        }
        expect(")");
        m.done(PARAMETER_LIST);
    }

    private void typeAnnotation() {
        if (at(":")) {
            PsiBuilder.Marker m = b.mark();
            b.advanceLexer();
            type();
            m.done(TYPE_ANNOTATION);
        }
    }

    // ---- types

    private void type() {
        // Conditional types such as A extends B ? C : D are not read by these type rules: the type
        // ends before extends, though TypeScript has them.
        PsiBuilder.Marker m = b.mark();
        eat("|");
        primaryType();
        boolean union = false;
        // Runs of | and & form one UNION_TYPE, whereas TypeScript makes & an intersection type
        // that binds tighter. So A | B & C is three flat parts here, but A | (B & C) there.
        while (at("|") || at("&")) {
            b.advanceLexer();
            primaryType();
            union = true;
        }
        if (union) {
            m.done(UNION_TYPE);
        } else {
            m.drop();
        }
    }

    private void primaryType() {
        PsiBuilder.Marker m = b.mark();
        if (at("(") || at("<")) {
            PsiBuilder.Marker function = b.mark();
            typeParameters();
            parameterList();
            if (eat("=>")) {
                type();
                function.drop();
                m.done(OTHER_TYPE);
            } else {
                function.rollbackTo();
                b.advanceLexer();
                type();
                expect(")");
                m.done(OTHER_TYPE);
            }
        } else if (at("{")) {
            m.drop();
            m = b.mark();
            objectType();
            m.done(OBJECT_TYPE);
            m = m.precede();
            m.drop();
            arraySuffix(null);
            return;
        } else if (at("[")) {
            b.advanceLexer();
            while (!b.eof() && !at("]")) {
                type();
                if (!eat(",")) {
                    break;
                }
            }
            expect("]");
            m.done(OTHER_TYPE);
        } else if (b.getTokenType() == STRING || b.getTokenType() == NUMBER || at("typeof") || at("keyof")) {
            boolean operator = at("typeof") || at("keyof");
            b.advanceLexer();
            if (operator) {
                primaryType();
            }
            m.done(OTHER_TYPE);
        } else if (atName()) {
            name();
            while (eat(".")) {
                name();
            }
            typeArgumentsInCall();
            m.done(REFERENCE_TYPE);
        } else {
            b.error("type expected");
            m.drop();
            return;
        }
        arraySuffix(m);
    }

    private void arraySuffix(PsiBuilder.Marker done) {
        PsiBuilder.Marker last = done;
        // Only an empty pair of brackets counts. An indexed access type such as T["k"] therefore
        // ends before its [, unlike TypeScript, which reads it as one type.
        while (at("[") && ahead(1).equals("]")) {
            PsiBuilder.Marker array = last != null ? last.precede() : b.mark();
            b.advanceLexer();
            b.advanceLexer();
            array.done(OTHER_TYPE);
            last = array;
        }
    }

    private void objectType() {
        expect("{");
        PsiBuilder.Marker list = b.mark();
        while (!b.eof() && !at("}")) {
            PsiBuilder.Marker member = b.mark();
            int before = b.getCurrentOffset();
            eat("readonly");
            if (at("(") || at("<")) {
                parameterList();
                typeAnnotation();
                member.done(TYPE_MEMBER);
            } else {
                memberName();
                eat("?");
                if (at("(") || at("<")) {
                    typeParameters();
                    parameterList();
                    typeAnnotation();
                    member.done(METHOD_SIGNATURE);
                } else {
                    typeAnnotation();
                    member.done(TYPE_MEMBER);
                }
            }
            if (!eat(";") && !eat(",") && b.getCurrentOffset() == before) {
                b.advanceLexer();
            }
        }
        list.done(TYPE_MEMBER_LIST);
        expect("}");
    }

    // ---- expressions

    private void expression() {
        expression(false);
    }

    private void expression(boolean statementLevel) {
        PsiBuilder.Marker m = b.mark();
        assignment(false, statementLevel);
        if (at(",")) {
            while (eat(",")) {
                assignment(false);
            }
            m.done(OPERATOR_EXPRESSION);
        } else {
            m.drop();
        }
    }

    private void assignment(boolean noIn) {
        assignment(noIn, false);
    }

    private void assignment(boolean noIn, boolean statementLevel) {
        PsiBuilder.Marker m = b.mark();
        conditional(noIn, statementLevel);
        if (ASSIGN.contains(text())) {
            b.advanceLexer();
            assignment(noIn);
            m.done(OPERATOR_EXPRESSION);
        } else {
            m.drop();
        }
    }

    private void conditional(boolean noIn, boolean statementLevel) {
        PsiBuilder.Marker m = b.mark();
        binary(noIn, statementLevel);
        if (at("?")) {
            b.advanceLexer();
            assignment(noIn);
            expect(":");
            assignment(noIn);
            m.done(OPERATOR_EXPRESSION);
        } else {
            m.drop();
        }
    }

    /**
     * Every binary operator is read in one left-to-right loop with no precedence. So a + b * c
     * makes one OPERATOR_EXPRESSION over a, b and c, while TypeScript nests b * c inside the sum
     * and groups ** from the right. as and satisfies join the same flat run.
     */
    private void binary(boolean noIn, boolean statementLevel) {
        PsiBuilder.Marker m = b.mark();
        unary(statementLevel);
        boolean any = false;
        while (!b.eof()) {
            String t = text();
            if (t.equals("as") || t.equals("satisfies")) {
                b.advanceLexer();
                if (!eat("const")) {
                    type();
                }
            } else if (BINARY.contains(t) && !(noIn && t.equals("in"))) {
                b.advanceLexer();
                if (t.equals(">") && at(">")) {
                    b.advanceLexer();
                    eat(">");
                }
                unary(false);
            } else {
                break;
            }
            any = true;
        }
        if (any) {
            m.done(OPERATOR_EXPRESSION);
        } else {
            m.drop();
        }
    }

    private void unary(boolean statementLevel) {
        String t = text();
        if (t.equals("!") || t.equals("-") || t.equals("+") || t.equals("~") || t.equals("++") || t.equals("--")
            || t.equals("typeof") || t.equals("void") || t.equals("delete") || (t.equals("await") && !isMemberNameHere())) {
            PsiBuilder.Marker m = b.mark();
            b.advanceLexer();
            unary(false);
            m.done(OPERATOR_EXPRESSION);
            return;
        }
        PsiBuilder.Marker m = b.mark();
        postfix(statementLevel);
        // Postfix ++ and -- are taken even from the next line. For x, a line break, then ++y, this
        // reads x++ followed by the statement y, whereas TypeScript ends the statement after x and
        // applies ++ to y.
        if (at("++") || at("--")) {
            b.advanceLexer();
            m.done(OPERATOR_EXPRESSION);
        } else {
            m.drop();
        }
    }

    private void postfix(boolean statementLevel) {
        PsiBuilder.Marker current;
        IElementType currentType;
        if (at("new")) {
            PsiBuilder.Marker m = b.mark();
            b.advanceLexer();
            primary(false);
            PsiBuilder.Marker callee = lastPrimary;
            while (callee != null && at(".")) {
                callee = callee.precede();
                b.advanceLexer();
                name();
                callee.done(MEMBER_EXPRESSION);
            }
            typeArgumentsInCall();
            if (at("(")) {
                arguments();
            }
            m.done(NEW_EXPRESSION);
            current = m;
            currentType = NEW_EXPRESSION;
        } else {
            primary(statementLevel);
            current = lastPrimary;
            currentType = PRIMARY_EXPRESSION;
        }
        while (!b.eof() && current != null) {
            IElementType type;
            PsiBuilder.Marker next = current.precede();
            // After ?. only a name is read, so the optional call a?.() and the optional element
            // access a?.[i] give a name-expected error here, though TypeScript allows both.
            if (at(".") || at("?.")) {
                b.advanceLexer();
                eat("#");
                name();
                type = MEMBER_EXPRESSION;
            } else if (at("[")) {
                b.advanceLexer();
                expression();
                expect("]");
                type = MEMBER_EXPRESSION;
            } else if (at("(")) {
                arguments();
                type = CALL_EXPRESSION;
            } else if (at("<") && looksLikeTypeArguments()) {
                typeArgumentsInCall();
                arguments();
                type = CALL_EXPRESSION;
            } else if (statementLevel && at("{") && currentType == CALL_EXPRESSION) {
                // an ArkUI component with its child block: Column() { ... }
                block();
                type = CALL_EXPRESSION;
            } else if (b.getTokenType() == STRING && text().startsWith("`")) {
                b.advanceLexer();
                type = CALL_EXPRESSION;
            } else {
                next.drop();
                if (at("!") && !ahead(1).equals("=")) {
                    b.advanceLexer();
                    continue;
                }
                break;
            }
            next.done(type);
            current = next;
            currentType = type;
        }
    }

    private PsiBuilder.Marker lastPrimary;

    private boolean looksLikeTypeArguments() {
        PsiBuilder.Marker m = b.mark();
        int depth = 0;
        boolean result = false;
        for (int i = 0; i < 40 && !b.eof(); i++) {
            String t = text();
            if (t.equals("<")) {
                depth++;
            } else if (t.equals(">")) {
                depth--;
                if (depth == 0) {
                    b.advanceLexer();
                    result = at("(");
                    break;
                }
            } else if (!(atName() || t.equals(",") || t.equals(".") || t.equals("[") || t.equals("]")
                || t.equals("|"))) {
                break;
            }
            b.advanceLexer();
        }
        m.rollbackTo();
        return result;
    }

    private void typeArgumentsInCall() {
        if (at("<")) {
            PsiBuilder.Marker arguments = b.mark();
            b.advanceLexer();
            PsiBuilder.Marker list = b.mark();
            while (!b.eof() && !at(">")) {
                type();
                if (!eat(",")) {
                    break;
                }
            }
            list.done(TYPE_ARGUMENT_LIST);
            expect(">");
            arguments.done(TYPE_ARGUMENTS);
        }
    }

    private void arguments() {
        expect("(");
        PsiBuilder.Marker list = b.mark();
        while (!b.eof() && !at(")")) {
            int before = b.getCurrentOffset();
            eat("...");
            assignment(false);
            if (!eat(",") && !at(")")) {
                b.error("',' expected");
                if (b.getCurrentOffset() == before) {
                    b.advanceLexer();
                }
                break;
            }
        }
        list.done(ARGUMENT_LIST);
        expect(")");
    }

    private void primary(boolean statementLevel) {
        PsiBuilder.Marker m = b.mark();
        lastPrimary = m;
        String t = text();
        if (isArrowStart()) {
            arrowFunction();
        } else if (t.equals("function") || (t.equals("async") && ahead(1).equals("function"))) {
            // A function expression is marked ARROW_FUNCTION here, though in TypeScript it is not
            // an arrow function and has its own this binding.
            PsiBuilder.Marker function = b.mark();
            functionRest();
            function.done(ARROW_FUNCTION);
        } else if (t.equals("class")) {
            PsiBuilder.Marker expression = b.mark();
            classBody(CLASS_EXPRESSION);
            expression.done(CLASS_EXPRESSION);
        } else if (t.equals("(")) {
            b.advanceLexer();
            expression();
            expect(")");
        } else if (t.equals("[")) {
            PsiBuilder.Marker array = b.mark();
            b.advanceLexer();
            while (!b.eof() && !at("]")) {
                eat("...");
                if (at(",")) {
                    b.advanceLexer();
                    continue;
                }
                assignment(false);
                if (!eat(",")) {
                    break;
                }
            }
            expect("]");
            array.done(ARRAY_LITERAL);
        } else if (t.equals("{")) {
            objectLiteral();
        } else if (b.getTokenType() == STRING) {
            PsiBuilder.Marker literal = b.mark();
            b.advanceLexer();
            literal.done(STRING_LITERAL);
        } else if (b.getTokenType() == NUMBER || t.equals("true") || t.equals("false") || t.equals("null")
            || t.equals("undefined") || t.equals("this") || t.equals("super")) {
            b.advanceLexer();
        } else if (atName() && !t.equals("function")) {
            name();
        } else {
            m.drop();
            lastPrimary = null;
            b.error("expression expected");
            return;
        }
        m.done(PRIMARY_EXPRESSION);
        lastPrimary = m;
    }

    private boolean isArrowStart() {
        PsiBuilder.Marker m = b.mark();
        try {
            eat("async");
            if (atIdent() && !at("async")) {
                b.advanceLexer();
                return at("=>");
            }
            if (!at("(") && !at("<")) {
                return false;
            }
            typeParameters();
            int depth = 0;
            do {
                if (at("(")) {
                    depth++;
                } else if (at(")")) {
                    depth--;
                }
                b.advanceLexer();
            } while (depth > 0 && !b.eof());
            return at("=>") || at(":");
        } finally {
            m.rollbackTo();
        }
    }

    private void arrowFunction() {
        PsiBuilder.Marker function = b.mark();
        eat("async");
        if (atIdent()) {
            PsiBuilder.Marker list = b.mark();
            PsiBuilder.Marker parameter = b.mark();
            name();
            parameter.done(PARAMETER);
            list.done(PARAMETER_LIST);
        } else {
            typeParameters();
            parameterList();
            typeAnnotation();
        }
        expect("=>");
        if (at("{")) {
            block();
        } else {
            assignment(false);
        }
        function.done(ARROW_FUNCTION);
    }

    private void objectLiteral() {
        PsiBuilder.Marker m = b.mark();
        b.advanceLexer();
        while (!b.eof() && !at("}")) {
            int before = b.getCurrentOffset();
            if (eat("...")) {
                assignment(false);
            } else {
                memberName();
                // Object-literal accessors and async methods such as get x() {} or async f() {}
                // are not read. After the first word, the next name hits the ',' error and the
                // literal is closed early, though TypeScript allows both forms.
                if (at("(")) {
                    functionTail();
                } else if (eat(":")) {
                    assignment(false);
                }
            }
            if (!eat(",") && !at("}")) {
                if (b.getCurrentOffset() == before) {
                    b.advanceLexer();
                }
                b.error("',' expected");
                break;
            }
        }
        expect("}");
        m.done(OBJECT_LITERAL);
    }
}
