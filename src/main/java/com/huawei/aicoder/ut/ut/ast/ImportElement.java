/*
 * Holds one import's full dotted name. ClassElement selects imports by name prefix and suffix, and
 * MethodElement takes the part after the last dot as the simple class name.
 */
package com.huawei.aicoder.ut.ut.ast;

import com.github.javaparser.ast.ImportDeclaration;

import org.apache.commons.lang3.StringUtils;

public class ImportElement extends JavaAbstractSymmetricTreeElement {
    public ImportElement(ImportDeclaration n) {
        this.name = n.getNameAsString();
        if (StringUtils.isBlank(this.name)) {
            throw new IllegalArgumentException("java import class cannot be empty");
        }
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String toString(String padding) {
        return padding + "import " + this.name + "\n";
    }
}
