/*
 * Stand-in for the ArkTS language plug-in's PSI class JavaScriptInitializerImpl: a node of the tree built by the stand-in parser (JavaScriptParser).
 */
package com.huawei.ace.language.psi.impl;

import com.huawei.ace.language.psi.JavaScriptInitializer;
import com.intellij.lang.ASTNode;

public class JavaScriptInitializerImpl extends JavaScriptPsiElementImpl implements JavaScriptInitializer {
    public JavaScriptInitializerImpl(ASTNode node) {
        super(node);
    }
}
