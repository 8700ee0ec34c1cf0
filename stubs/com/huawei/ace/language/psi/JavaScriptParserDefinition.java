/*
 * Stand-in for the ArkTS language plug-in's parser definition: .ts/.ets text is split by JavaScriptLexer and built into
 * a tree by JavaScriptParser. The host stand-in registers it with the file type, as the IDE does for the plug-in.
 */
package com.huawei.ace.language.psi;

import com.huawei.ace.language.JavaScriptLanguage;
import com.huawei.ace.psi.JavaScriptFile;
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

public class JavaScriptParserDefinition implements ParserDefinition {
    public static final IFileElementType FILE = new IFileElementType("JS_FILE", JavaScriptLanguage.INSTANCE);

    @Override
    public Lexer createLexer(Project project) {
        return new JavaScriptLexer();
    }

    @Override
    public PsiParser createParser(Project project) {
        return new JavaScriptParser();
    }

    @Override
    public IFileElementType getFileNodeType() {
        return FILE;
    }

    @Override
    public TokenSet getCommentTokens() {
        return TokenSet.create(JavaScriptTypes.COMMENT);
    }

    @Override
    public TokenSet getStringLiteralElements() {
        return TokenSet.create(JavaScriptTypes.STRING);
    }

    @Override
    public PsiElement createElement(ASTNode node) {
        return ((JavaScriptTypes.JavaScriptElementType) node.getElementType()).createElement(node);
    }

    @Override
    public PsiFile createFile(FileViewProvider viewProvider) {
        return new JavaScriptFile(viewProvider);
    }
}
