/*
 * Stand-in for the ArkTS language plug-in's PSI class JavaScriptTypeMemberListImpl: a node of the tree built by the stand-in parser (JavaScriptParser).
 */
package com.huawei.ace.language.psi.impl;

import com.huawei.ace.language.psi.JavaScriptTypeMemberList;
import com.intellij.lang.ASTNode;

public class JavaScriptTypeMemberListImpl extends JavaScriptPsiElementImpl implements JavaScriptTypeMemberList {
    public JavaScriptTypeMemberListImpl(ASTNode node) {
        super(node);
    }
}
