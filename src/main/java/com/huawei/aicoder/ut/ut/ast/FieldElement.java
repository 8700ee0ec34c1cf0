/*
 * Turns a field declaration into type, name and optional initializer text, and renders it back
 * with its comments and annotations through ElementToString. ClassElement keeps these as fields,
 * and MethodElement matches their names against method bodies.
 */
package com.huawei.aicoder.ut.ut.ast;

import com.github.javaparser.ast.body.FieldDeclaration;
import com.huawei.aicoder.ut.ut.parser.ElementToString;
import com.huawei.aicoder.ut.ut.parser.TypeDeclarationParser;

import org.apache.commons.lang3.StringUtils;

public class FieldElement extends JavaAbstractSymmetricTreeElement {

    /**
     * The printed declarator is split on this separator; its length, 3, is the offset used to cut
     * out the initializer.
     */
    private static final String INITIAL_GRAMMAR = " = ";

    public String initialValue = "";

    public FieldElement(FieldDeclaration n) {
        this.comments = TypeDeclarationParser.parseComment(n.getComment());
        this.annotations = TypeDeclarationParser.parseAnnotations(n.getAnnotations());
        this.modifier = TypeDeclarationParser.parseModifier(n.getModifiers());
        this.type = n.getElementType().asString();
        // Only the first declarator is read, so "int a = 1, b;" yields a field "a" with initial
        // value "1".
        String originName = n.getVariables().get(0).toString();
        if (originName.contains(INITIAL_GRAMMAR)) {
            this.name = originName.substring(0, originName.indexOf(INITIAL_GRAMMAR));
            // For "count = 0" the separator sits at index 5, giving name "count" and initial value
            // "0"; without a separator, initialValue stays "".
            this.initialValue = originName.substring(originName.indexOf(INITIAL_GRAMMAR) + 3);
        } else {
            this.name = originName;
        }
        // The checks run after assignment, so a blank type or name ends in
        // IllegalArgumentException instead of a half-built field.
        if (StringUtils.isBlank(this.type)) {
            throw new IllegalArgumentException("field type cannot be empty");
        }
        if (StringUtils.isBlank(this.name)) {
            throw new IllegalArgumentException("field name cannot be empty");
        }
    }

    @Override
    public String toString(String padding) {
        StringBuilder content = new StringBuilder();
        content.append(ElementToString.commentsToStringBuilder(padding, this.comments));
        content.append(ElementToString.annotationsToStringBuilder(padding, this.annotations));
        content.append(ElementToString.fieldVariableToStringBuilder(padding, this.modifier, this.type, this.name, this.initialValue));
        return content.toString();
    }
}
