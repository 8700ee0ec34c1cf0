/*
 * Stand-in for the ArkTS language plug-in's PSI class JavaScriptMethodDefinitionImpl: a node of the tree built by the stand-in parser (JavaScriptParser).
 */
package com.huawei.ace.language.psi.impl;

import com.huawei.ace.language.psi.JavaScriptMethodDefinition;
import com.intellij.lang.ASTNode;

public class JavaScriptMethodDefinitionImpl extends JavaScriptPsiElementImpl implements JavaScriptMethodDefinition {
    public JavaScriptMethodDefinitionImpl(ASTNode node) {
        super(node);
    }
}
