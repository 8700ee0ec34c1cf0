/*
 * Stand-in for the ArkTS language plug-in's JavaScriptChangeUtil: makes tree nodes from text, for replacing parts of a
 * file. The text is parsed by the stand-in parser as a small file of its own.
 */
package com.huawei.ace.language;

import com.huawei.ace.language.psi.JavaScriptExpressionStatement;
import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.util.PsiTreeUtil;

public final class JavaScriptChangeUtil {
    private JavaScriptChangeUtil() {
    }

    /** The expression node parsed from the text, or null when the text holds no expression statement. */
    public static ASTNode createExpressionFromText(Project project, String text, Language language, boolean ignored) {
        JavaScriptExpressionStatement statement = statement(project, text, language);
        return statement == null || statement.getExpression() == null ? null : statement.getExpression().getNode();
    }

    /** The first statement node parsed from the text, or null when there is none. */
    public static ASTNode createStatementFromText(Project project, String text, Language language, boolean ignored) {
        PsiFile file = file(project, text, language);
        PsiElement first = file.getFirstChild();
        while (first != null && first.getNode().getElementType() == com.intellij.psi.TokenType.WHITE_SPACE) {
            first = first.getNextSibling();
        }
        return first == null ? null : first.getNode();
    }

    private static JavaScriptExpressionStatement statement(Project project, String text, Language language) {
        return PsiTreeUtil.getChildOfType(file(project, text, language), JavaScriptExpressionStatement.class);
    }

    private static PsiFile file(Project project, String text, Language language) {
        return PsiFileFactory.getInstance(project).createFileFromText("dummy.ets", language, text);
    }
}
