/*
 * Stand-in for the ArkTS language plug-in's PSI class JavaScriptUnionTypeImpl: a node of the tree built by the stand-in parser (JavaScriptParser).
 */
package com.huawei.ace.language.psi.impl;

import com.huawei.ace.language.psi.JavaScriptUnionType;
import com.intellij.lang.ASTNode;

public class JavaScriptUnionTypeImpl extends JavaScriptPsiElementImpl implements JavaScriptUnionType {
    public JavaScriptUnionTypeImpl(ASTNode node) {
        super(node);
    }
}
