/* Stand-in for the OpenHarmony C/C++ language plug-in's if-statement PSI (not served by any registry): the members the plug-in calls; the C/C++ stand-in's if statement (OCIfStatementImpl) is one. */
package com.huawei.ideacpp.psi.impl;

import com.huawei.ideacpp.psi.CPPIfStatement;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.jetbrains.cidr.lang.psi.impl.OCElementBase;

public class CPPIfStatementImpl extends OCElementBase implements CPPIfStatement {
    public CPPIfStatementImpl(ASTNode node) {
        super(node);
    }

    /** The else branch: the child after the "else" keyword. */
    public PsiElement getElse() {
        for (PsiElement child = getFirstChild(); child != null; child = child.getNextSibling()) {
            if ("else".equals(child.getText())) {
                return com.intellij.psi.util.PsiTreeUtil.skipWhitespacesAndCommentsForward(child);
            }
        }
        return null;
    }
}
