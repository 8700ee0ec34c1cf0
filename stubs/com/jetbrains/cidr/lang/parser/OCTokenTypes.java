/*
 * Stand-in for the C/C++ language plug-in's token and node types; each node type creates its PSI class.
 */
package com.jetbrains.cidr.lang.parser;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;
import com.jetbrains.cidr.lang.OCLanguage;
import com.jetbrains.cidr.lang.psi.impl.*;

import java.util.function.Function;

public final class OCTokenTypes {
    public static final IFileElementType FILE = new IFileElementType("OC_FILE", OCLanguage.INSTANCE);

    public static final IElementType IDENTIFIER = new IElementType("IDENTIFIER", OCLanguage.INSTANCE);
    public static final IElementType KEYWORD = new IElementType("KEYWORD", OCLanguage.INSTANCE);
    public static final IElementType NUMBER = new IElementType("NUMBER", OCLanguage.INSTANCE);
    public static final IElementType STRING = new IElementType("STRING", OCLanguage.INSTANCE);
    public static final IElementType OPERATOR = new IElementType("OPERATOR", OCLanguage.INSTANCE);
    public static final IElementType COMMENT = new IElementType("COMMENT", OCLanguage.INSTANCE);
    public static final IElementType PREPROCESSOR = new IElementType("PREPROCESSOR", OCLanguage.INSTANCE);

    public static final IElementType INCLUDE_DIRECTIVE = new OCElementType("INCLUDE_DIRECTIVE", OCIncludeDirectiveImpl::new);
    public static final IElementType DEFINE_DIRECTIVE = new OCElementType("DEFINE_DIRECTIVE", OCElements.DefineDirective::new);
    public static final IElementType DIRECTIVE = new OCElementType("DIRECTIVE", OCElementBase::new);
    public static final IElementType NAMESPACE = new OCElementType("NAMESPACE", OCElements.Namespace::new);
    public static final IElementType USING = new OCElementType("USING", OCCppUsingStatementImpl::new);
    public static final IElementType STRUCT = new OCElementType("STRUCT", OCStructImpl::new);
    public static final IElementType UNION = new OCElementType("UNION", OCUnionImpl::new);
    public static final IElementType ENUM = new OCElementType("ENUM", OCEnumImpl::new);
    public static final IElementType ACCESS_SPECIFIER = new OCElementType("ACCESS_SPECIFIER", OCElementBase::new);
    public static final IElementType FUNCTION_DEFINITION = new OCElementType("FUNCTION_DEFINITION", OCFunctionDefinitionImpl::new);
    public static final IElementType FUNCTION_DECLARATION = new OCElementType("FUNCTION_DECLARATION", OCFunctionDeclarationImpl::new);
    public static final IElementType DECLARATION = new OCElementType("DECLARATION", OCElements.Declaration::new);
    public static final IElementType DECLARATOR = new OCElementType("DECLARATOR", OCDeclaratorImpl::new);
    public static final IElementType TYPE_ELEMENT = new OCElementType("TYPE_ELEMENT", OCTypeElementImpl::new);
    public static final IElementType NAMESPACE_QUALIFIER = new OCElementType("NAMESPACE_QUALIFIER", OCCppNamespaceQualifierImpl::new);
    public static final IElementType PARAMETER_LIST = new OCElementType("PARAMETER_LIST", OCElements.ParameterList::new);
    public static final IElementType PARAMETER_DECLARATION = new OCElementType("PARAMETER_DECLARATION", OCParameterDeclarationImpl::new);
    public static final IElementType TEMPLATE_ARGUMENT_LIST = new OCElementType("TEMPLATE_ARGUMENT_LIST", OCElements.TemplateArgumentList::new);
    public static final IElementType LAZY_BLOCK = new OCElementType("LAZY_BLOCK", OCLazyBlockStatementImpl::new);
    public static final IElementType BLOCK = new OCElementType("BLOCK", OCEagerBlockStatementImpl::new);
    public static final IElementType IF = new OCElementType("IF", OCIfStatementImpl::new);
    public static final IElementType CONDITION = new OCElementType("CONDITION", OCConditionImpl::new);
    public static final IElementType FOR = new OCElementType("FOR", OCForStatementImpl::new);
    public static final IElementType FOREACH = new OCElementType("FOREACH", OCElements.ForeachStatement::new);
    public static final IElementType WHILE = new OCElementType("WHILE", OCWhileStatementImpl::new);
    public static final IElementType DO_WHILE = new OCElementType("DO_WHILE", OCElements.DoWhileStatement::new);
    public static final IElementType SWITCH = new OCElementType("SWITCH", OCSwitchStatementImpl::new);
    public static final IElementType CASE = new OCElementType("CASE", OCCaseStatementImpl::new);
    public static final IElementType RETURN = new OCElementType("RETURN", OCElements.ReturnStatement::new);
    public static final IElementType TRY = new OCElementType("TRY", OCTryStatementImpl::new);
    public static final IElementType CATCH = new OCElementType("CATCH", OCCatchSectionImpl::new);
    public static final IElementType EXPRESSION_STATEMENT = new OCElementType("EXPRESSION_STATEMENT", OCExpressionStatementImpl::new);
    public static final IElementType STATEMENT = new OCElementType("STATEMENT", OCElements.Statement::new);
    public static final IElementType CALL = new OCElementType("CALL", OCCallExpressionImpl::new);
    public static final IElementType ARGUMENT_LIST = new OCElementType("ARGUMENT_LIST", OCElementBase::new);
    public static final IElementType REFERENCE_EXPRESSION = new OCElementType("REFERENCE_EXPRESSION", OCReferenceExpressionImpl::new);
    public static final IElementType REFERENCE_ELEMENT = new OCElementType("REFERENCE_ELEMENT", OCReferenceElementImpl::new);
    public static final IElementType QUALIFIED = new OCElementType("QUALIFIED", OCQualifiedExpressionImpl::new);
    public static final IElementType ASSIGNMENT = new OCElementType("ASSIGNMENT", OCElements.AssignmentExpression::new);
    public static final IElementType BINARY = new OCElementType("BINARY", OCElements.BinaryExpression::new);
    public static final IElementType LITERAL = new OCElementType("LITERAL", OCElements.LiteralExpression::new);
    public static final IElementType LAMBDA = new OCElementType("LAMBDA", OCElements.LambdaExpression::new);
    public static final IElementType EXPRESSION = new OCElementType("EXPRESSION", OCExpressionWithReferenceBase::new);
    public static final IElementType MACRO_CALL = new OCElementType("MACRO_CALL", OCMacroCallImpl::new);
    public static final IElementType MACRO_ARGUMENT = new OCElementType("MACRO_ARGUMENT", OCMacroCallArgumentImpl::new);
    public static final IElementType MACRO_REFERENCE = new OCElementType("MACRO_REFERENCE", OCMacroReferenceElementImpl::new);

    private OCTokenTypes() {
    }

    /** A node type that makes its PSI class. */
    public static final class OCElementType extends IElementType {
        private final Function<ASTNode, PsiElement> factory;

        OCElementType(String name, Function<ASTNode, PsiElement> factory) {
            super(name, OCLanguage.INSTANCE);
            this.factory = factory;
        }

        public PsiElement createElement(ASTNode node) {
            return factory.apply(node);
        }
    }
}
