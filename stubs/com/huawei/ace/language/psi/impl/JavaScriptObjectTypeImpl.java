/*
 * Stand-in for the ArkTS language plug-in's PSI class JavaScriptObjectTypeImpl: a node of the tree built by the stand-in parser (JavaScriptParser).
 */
package com.huawei.ace.language.psi.impl;

import com.huawei.ace.language.psi.JavaScriptType;
import com.intellij.lang.ASTNode;

public class JavaScriptObjectTypeImpl extends JavaScriptPsiElementImpl implements JavaScriptType {
    public JavaScriptObjectTypeImpl(ASTNode node) {
        super(node);
    }
}
