/*
 * Stand-in for the Go language plug-in's parser definition: Go text is split by GoLexer and built into a tree by
 * GoParser. The host stand-in registers it with the file type, as the IDE does for the plug-in.
 */
package com.goide.parser;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiParser;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.TokenSet;
import com.goide.psi.GoFile;

public class GoParserDefinition implements ParserDefinition {
    @Override
    public Lexer createLexer(Project project) {
        return new GoLexer();
    }

    @Override
    public PsiParser createParser(Project project) {
        return new GoParser();
    }

    @Override
    public IFileElementType getFileNodeType() {
        return GoTokenTypes.FILE;
    }

    @Override
    public TokenSet getCommentTokens() {
        return TokenSet.create(GoTokenTypes.COMMENT);
    }

    @Override
    public TokenSet getStringLiteralElements() {
        return TokenSet.create(GoTokenTypes.STRING);
    }

    @Override
    public PsiElement createElement(ASTNode node) {
        return ((GoTokenTypes.GoElementType) node.getElementType()).createElement(node);
    }

    @Override
    public PsiFile createFile(FileViewProvider viewProvider) {
        return new GoFile(viewProvider);
    }
}
