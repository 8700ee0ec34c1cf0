/*
 * Stand-in for the ArkTS language plug-in's PSI class JavaScriptAsyncMethodImpl: a node of the tree built by the stand-in parser (JavaScriptParser).
 */
package com.huawei.ace.language.psi.impl;

import com.huawei.ace.language.psi.query.JavaScriptFunction;
import com.intellij.lang.ASTNode;

public class JavaScriptAsyncMethodImpl extends JavaScriptPsiElementImpl implements JavaScriptFunction {
    public JavaScriptAsyncMethodImpl(ASTNode node) {
        super(node);
    }
}
