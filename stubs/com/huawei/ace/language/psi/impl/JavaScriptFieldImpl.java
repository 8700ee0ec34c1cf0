/*
 * Stand-in for the ArkTS language plug-in's PSI class JavaScriptFieldImpl: a node of the tree built by the stand-in parser (JavaScriptParser).
 */
package com.huawei.ace.language.psi.impl;

import com.huawei.ace.language.psi.JavaScriptField;
import com.intellij.lang.ASTNode;

public class JavaScriptFieldImpl extends JavaScriptPsiElementImpl implements JavaScriptField {
    public JavaScriptFieldImpl(ASTNode node) {
        super(node);
    }
}
