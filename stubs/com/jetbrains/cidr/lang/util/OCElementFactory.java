/*
 * Stand-in for the C/C++ language plug-in's element factory: parses text in a scratch C/C++ file.
 */
package com.jetbrains.cidr.lang.util;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.cidr.lang.OCLanguage;
import com.jetbrains.cidr.lang.psi.OCBlockStatement;
import com.jetbrains.cidr.lang.psi.OCStatement;

public final class OCElementFactory {
    private OCElementFactory() {
    }

    /** The statement the text makes inside a function body (a missing ';' is added). */
    public static PsiElement statementFromText(String text, PsiElement context) {
        String statement = text.trim().endsWith(";") || text.trim().endsWith("}") ? text : text + ";";
        PsiFile file = PsiFileFactory.getInstance(context.getProject())
            .createFileFromText("statement.cpp", OCLanguage.INSTANCE, "void statement__() {\n" + statement + "\n}");
        OCBlockStatement body = PsiTreeUtil.findChildOfType(file, OCBlockStatement.class);
        return body == null ? null : PsiTreeUtil.getChildOfType(body, OCStatement.class);
    }
}
