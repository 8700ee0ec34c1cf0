/*
 * Holds a variable's type and name, both required to be non-blank. Only the declarator constructor
 * records a line span, which MethodElement.addBodyDeclaredVariables uses to place local variables
 * in their method.
 */
package com.huawei.aicoder.ut.ut.ast;

import com.github.javaparser.ast.body.VariableDeclarator;

import org.apache.commons.lang3.StringUtils;

public class VariableElement extends JavaAbstractSymmetricTreeElement {

    private ElementRange range;

    /**
     * Range is left null here, so getRange returns null for variables built this way.
     */
    public VariableElement(String type, String name) {
        this.type = type;
        this.name = name;
        if (StringUtils.isBlank(this.type)) {
            throw new IllegalArgumentException("field type cannot be empty");
        }
        if (StringUtils.isBlank(this.name)) {
            throw new IllegalArgumentException("field name cannot be empty");
        }
    }

    public VariableElement(VariableDeclarator n) {
        this.type = n.getTypeAsString();
        this.name = n.getNameAsString();
        if (StringUtils.isBlank(this.type)) {
            throw new IllegalArgumentException("field type cannot be empty");
        }
        if (StringUtils.isBlank(this.name)) {
            throw new IllegalArgumentException("field name cannot be empty");
        }
        // The range is read only after both checks pass; Optional.get throws when the declarator
        // has no position.
        this.range = new ElementRange(n.getRange().get().begin.line, n.getRange().get().end.line);
    }

    public ElementRange getRange() {
        return this.range;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String toString(String padding) {
        return padding + this.type + " " + this.name;
    }
}
