/*
 * Stand-in for the C/C++ language plug-in's parser definition: C/C++ text is split by OCLexer and built into a tree by
 * OCParser. The host stand-in registers it with the file type, as the IDE does for the plug-in.
 */
package com.jetbrains.cidr.lang.parser;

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
import com.jetbrains.cidr.lang.psi.impl.OCFileImpl;

public class OCParserDefinition implements ParserDefinition {
    @Override
    public Lexer createLexer(Project project) {
        return new OCLexer();
    }

    @Override
    public PsiParser createParser(Project project) {
        return new OCParser();
    }

    @Override
    public IFileElementType getFileNodeType() {
        return OCTokenTypes.FILE;
    }

    @Override
    public TokenSet getCommentTokens() {
        return TokenSet.create(OCTokenTypes.COMMENT);
    }

    @Override
    public TokenSet getStringLiteralElements() {
        return TokenSet.create(OCTokenTypes.STRING);
    }

    @Override
    public PsiElement createElement(ASTNode node) {
        return ((OCTokenTypes.OCElementType) node.getElementType()).createElement(node);
    }

    @Override
    public PsiFile createFile(FileViewProvider viewProvider) {
        return new OCFileImpl(viewProvider);
    }
}
