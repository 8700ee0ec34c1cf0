/*
 * Holds the declared package name and rejects a blank one. ClassElement stores it as the class's
 * package, and it renders as a "package" line.
 */
package com.huawei.aicoder.ut.ut.ast;

import com.github.javaparser.ast.PackageDeclaration;

import org.apache.commons.lang3.StringUtils;

public class PackageElement extends JavaAbstractSymmetricTreeElement {
    public PackageElement(PackageDeclaration n) {
        this.name = n.getNameAsString();
        if (StringUtils.isBlank(this.name)) {
            throw new IllegalArgumentException("java package name cannot be empty");
        }
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String toString(String padding) {
        return padding + "package " + this.name + "\n";
    }
}
