/*
 * Stand-in for the Python plug-in's parser definition: Python text is split by PyLexer and built into a tree by
 * PyParser. The host stand-in registers it with the file type, as the IDE does for the plug-in.
 */
package com.jetbrains.python.parser;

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
import com.jetbrains.python.psi.impl.PyFileImpl;

public class PyParserDefinition implements ParserDefinition {
    @Override
    public Lexer createLexer(Project project) {
        return new PyLexer();
    }

    @Override
    public PsiParser createParser(Project project) {
        return new PyParser();
    }

    @Override
    public IFileElementType getFileNodeType() {
        return PyTokenTypes.FILE;
    }

    @Override
    public TokenSet getCommentTokens() {
        return TokenSet.create(PyTokenTypes.COMMENT);
    }

    @Override
    public TokenSet getStringLiteralElements() {
        return TokenSet.create(PyTokenTypes.STRING);
    }

    @Override
    public PsiElement createElement(ASTNode node) {
        return ((PyTokenTypes.PyElementType) node.getElementType()).createElement(node);
    }

    @Override
    public PsiFile createFile(FileViewProvider viewProvider) {
        return new PyFileImpl(viewProvider);
    }
}
