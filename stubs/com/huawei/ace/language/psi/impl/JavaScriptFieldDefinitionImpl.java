/*
 * Stand-in for the ArkTS language plug-in's PSI class JavaScriptFieldDefinitionImpl: a node of the tree built by the stand-in parser (JavaScriptParser).
 */
package com.huawei.ace.language.psi.impl;

import com.huawei.ace.language.psi.JavaScriptFieldDefinition;
import com.intellij.lang.ASTNode;

public class JavaScriptFieldDefinitionImpl extends JavaScriptPsiElementImpl implements JavaScriptFieldDefinition {
    public JavaScriptFieldDefinitionImpl(ASTNode node) {
        super(node);
    }
}
