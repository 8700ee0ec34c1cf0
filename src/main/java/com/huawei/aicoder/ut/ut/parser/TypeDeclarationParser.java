/*
 * Static helpers that flatten JavaParser nodes into plain strings or string lists: modifiers,
 * annotations, comment lines, parameters, thrown types, body lines, switch labels and the switch
 * selector. Each list-returning helper builds a new mutable list, and an absent Optional gives an
 * empty list.
 */
package com.huawei.aicoder.ut.ut.parser;

import com.github.javaparser.ast.Modifier;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.comments.Comment;
import com.github.javaparser.ast.expr.AnnotationExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.stmt.SwitchStmt;
import com.github.javaparser.ast.type.ReferenceType;
import com.huawei.aicoder.ut.ut.ast.VariableElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class TypeDeclarationParser {
    public static String parseModifier(NodeList<Modifier> modifiers) {
        StringBuilder modifier = new StringBuilder();
        // Modifiers are appended in declaration order with no separator added here, so any spacing
        // comes from each Modifier's own string form.
        modifiers.forEach(modifier::append);
        return modifier.toString();
    }

    public static List<String> parseAnnotations(NodeList<AnnotationExpr> annotations) {
        List<String> annotationStrList = new ArrayList<>();
        annotations.forEach(an -> annotationStrList.add(an.toString()));
        return annotationStrList;
    }

    public static List<String> parseComment(Optional<Comment> comment) {
        // getContent gives the comment text without its delimiters, and splitting on newlines
        // keeps each line's own leading characters; a missing comment gives an empty list.
        return comment
            .map(value -> new ArrayList<>(Arrays.asList(value.getContent().split("\n"))))
            .orElseGet(ArrayList::new);
    }

    public static List<VariableElement> parseParams(NodeList<Parameter> parameters) {
        List<VariableElement> params = new ArrayList<>();
        // Each parameter becomes a VariableElement built only from its printed type and its name.
        parameters.forEach(
            parameter ->
                params.add(
                    new VariableElement(parameter.getTypeAsString(), parameter.getNameAsString())));
        return params;
    }

    public static List<String> parseException(NodeList<ReferenceType> referenceTypes) {
        List<String> exceptions = new ArrayList<>();
        referenceTypes.forEach(exception -> exceptions.add(exception.asString()));
        return exceptions;
    }

    public static List<String> parseBody(Optional<BlockStmt> blockStmt) {
        List<String> bodies = new ArrayList<>();
        // An absent body, as for an abstract method, yields an empty list; otherwise the
        // pretty-printed block, braces included, is split into lines.
        blockStmt.ifPresent(stmt -> bodies.addAll(Arrays.asList(stmt.toString().split("\n"))));
        return bodies;
    }

    public static List<String> parseBody(BlockStmt blockStmt) {
        List<String> bodies = new ArrayList<>();
        // This overload does the same for a block that is always present, and the block must not
        // be null.
        bodies.addAll(Arrays.asList(blockStmt.toString().split("\n")));
        return bodies;
    }

    public static List<String> parseSwitchLabels(NodeList<Expression> labels) {
        // A default entry has no labels, so it maps to an empty list.
        return labels.stream().map(Node::toString).collect(Collectors.toList());
    }

    public static String parseSwitchCondition(SwitchStmt stmt) {
        return stmt.getSelector().toString();
    }
}
