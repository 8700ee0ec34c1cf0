/*
 * Stand-in for the C/C++ language plug-in's token separator: the white space PSI edits put between two tokens that
 * come together. A preprocessor line and a line comment end at the line break, and a preprocessor line starts a line,
 * so an element added next to one goes on its own line; elsewhere the tokens are left as they come.
 */
package com.jetbrains.cidr.lang.parser;

import com.intellij.lang.ASTFactory;
import com.intellij.lang.ASTNode;
import com.intellij.lang.TokenSeparatorGenerator;

public class OCTokenSeparatorGenerator implements TokenSeparatorGenerator {
    @Override
    public ASTNode generateWhitespaceBetweenTokens(ASTNode left, ASTNode right) {
        boolean lineComment = left.getElementType() == OCTokenTypes.COMMENT && left.getText().startsWith("//");
        if (lineComment || left.getElementType() == OCTokenTypes.PREPROCESSOR
            || right.getElementType() == OCTokenTypes.PREPROCESSOR) {
            return ASTFactory.whitespace("\n");
        }
        return null;
    }
}
