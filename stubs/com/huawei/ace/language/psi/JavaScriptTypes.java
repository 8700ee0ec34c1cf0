/*
 * Stand-in for the ArkTS language plug-in's token and node types; each node type creates its PSI class (Impl).
 */
package com.huawei.ace.language.psi;

import com.huawei.ace.language.JavaScriptLanguage;
import com.huawei.ace.language.psi.impl.*;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;

import java.util.function.Function;

public final class JavaScriptTypes {
    public static final IElementType IDENTIFIER = new IElementType("IDENTIFIER", JavaScriptLanguage.INSTANCE);

    public static final IElementType KEYWORD = new IElementType("KEYWORD", JavaScriptLanguage.INSTANCE);

    public static final IElementType NUMBER = new IElementType("NUMBER", JavaScriptLanguage.INSTANCE);

    public static final IElementType STRING = new IElementType("STRING", JavaScriptLanguage.INSTANCE);

    public static final IElementType OPERATOR = new IElementType("OPERATOR", JavaScriptLanguage.INSTANCE);

    public static final IElementType COMMENT = new IElementType("COMMENT", JavaScriptLanguage.INSTANCE);

    public static final IElementType ACCESSIBILITY_MODIFIER = new JavaScriptElementType("ACCESSIBILITY_MODIFIER", JavaScriptAccessibilityModifierImpl::new);
    public static final IElementType ARGUMENT_LIST = new JavaScriptElementType("ARGUMENT_LIST", JavaScriptArgumentListImpl::new);
    public static final IElementType ARRAY_LITERAL = new JavaScriptElementType("ARRAY_LITERAL", JavaScriptArrayLiteralImpl::new);
    public static final IElementType ARROW_FUNCTION = new JavaScriptElementType("ARROW_FUNCTION", JavaScriptArrowFunctionImpl::new);
    public static final IElementType ASYNC_METHOD = new JavaScriptElementType("ASYNC_METHOD", JavaScriptAsyncMethodImpl::new);
    public static final IElementType BLOCK_STATEMENT = new JavaScriptElementType("BLOCK_STATEMENT", JavaScriptBlockStatementImpl::new);
    public static final IElementType BREAK_STATEMENT = new JavaScriptElementType("BREAK_STATEMENT", JavaScriptBreakStatementImpl::new);
    public static final IElementType CALL_EXPRESSION = new JavaScriptElementType("CALL_EXPRESSION", JavaScriptCallExpressionImpl::new);
    public static final IElementType CASE_BLOCK = new JavaScriptElementType("CASE_BLOCK", JavaScriptCaseBlockImpl::new);
    public static final IElementType CASE_CLAUSE = new JavaScriptElementType("CASE_CLAUSE", JavaScriptCaseClauseImpl::new);
    public static final IElementType CASE_CLAUSES = new JavaScriptElementType("CASE_CLAUSES", JavaScriptCaseClausesImpl::new);
    public static final IElementType CLASS_DECLARATION = new JavaScriptElementType("CLASS_DECLARATION", JavaScriptClassDeclarationImpl::new);
    public static final IElementType CLASS_ELEMENT = new JavaScriptElementType("CLASS_ELEMENT", JavaScriptClassElementImpl::new);
    public static final IElementType CLASS_EXPRESSION = new JavaScriptElementType("CLASS_EXPRESSION", JavaScriptClassExpressionImpl::new);
    public static final IElementType CONSTRUCTOR_DECLARATION = new JavaScriptElementType("CONSTRUCTOR_DECLARATION", JavaScriptConstructorDeclarationImpl::new);
    public static final IElementType DECORATOR = new JavaScriptElementType("DECORATOR", JavaScriptDecoratorImpl::new);
    public static final IElementType DEFAULT_CLAUSE = new JavaScriptElementType("DEFAULT_CLAUSE", JavaScriptDefaultClauseImpl::new);
    public static final IElementType ELSE_PART = new JavaScriptElementType("ELSE_PART", JavaScriptElsePartImpl::new);
    public static final IElementType ENUM_DECLARATION = new JavaScriptElementType("ENUM_DECLARATION", JavaScriptEnumDeclarationImpl::new);
    public static final IElementType ENUM_MEMBER = new JavaScriptElementType("ENUM_MEMBER", JavaScriptEnumMemberImpl::new);
    public static final IElementType ETS_CLASS_DECLARATION = new JavaScriptElementType("ETS_CLASS_DECLARATION", JavaScriptEtsClassDeclarationImpl::new);
    public static final IElementType EXPORT_DECLARATION = new JavaScriptElementType("EXPORT_DECLARATION", JavaScriptExportDeclarationImpl::new);
    public static final IElementType EXPRESSION_STATEMENT = new JavaScriptElementType("EXPRESSION_STATEMENT", JavaScriptExpressionStatementImpl::new);
    public static final IElementType FIELD_DEFINITION = new JavaScriptElementType("FIELD_DEFINITION", JavaScriptFieldDefinitionImpl::new);
    public static final IElementType FIELD = new JavaScriptElementType("FIELD", JavaScriptFieldImpl::new);
    public static final IElementType FOR_STATEMENT = new JavaScriptElementType("FOR_STATEMENT", JavaScriptForStatementImpl::new);
    public static final IElementType FROM_CLAUSE = new JavaScriptElementType("FROM_CLAUSE", JavaScriptFromClauseImpl::new);
    public static final IElementType FUNCTION_DECLARATION = new JavaScriptElementType("FUNCTION_DECLARATION", JavaScriptFunctionDeclarationImpl::new);
    public static final IElementType IDENTIFIER_NAME = new JavaScriptElementType("IDENTIFIER_NAME", JavaScriptIdentifierNameImpl::new);
    public static final IElementType IF_PART = new JavaScriptElementType("IF_PART", JavaScriptIfPartImpl::new);
    public static final IElementType IF_STATEMENT = new JavaScriptElementType("IF_STATEMENT", JavaScriptIfStatementImpl::new);
    public static final IElementType IMPORT_DECLARATION = new JavaScriptElementType("IMPORT_DECLARATION", JavaScriptImportDeclarationImpl::new);
    public static final IElementType IMPORT_SPECIFIER = new JavaScriptElementType("IMPORT_SPECIFIER", JavaScriptImportSpecifierImpl::new);
    public static final IElementType IMPORTED_BINDING = new JavaScriptElementType("IMPORTED_BINDING", JavaScriptImportedBindingImpl::new);
    public static final IElementType INITIALIZER = new JavaScriptElementType("INITIALIZER", JavaScriptInitializerImpl::new);
    public static final IElementType INTERFACE_DECLARATION = new JavaScriptElementType("INTERFACE_DECLARATION", JavaScriptInterfaceDeclarationImpl::new);
    public static final IElementType MEMBER_EXPRESSION = new JavaScriptElementType("MEMBER_EXPRESSION", JavaScriptMemberExpressionImpl::new);
    public static final IElementType METHOD_DEFINITION = new JavaScriptElementType("METHOD_DEFINITION", JavaScriptMethodDefinitionImpl::new);
    public static final IElementType METHOD_SIGNATURE = new JavaScriptElementType("METHOD_SIGNATURE", JavaScriptMethodSignatureImpl::new);
    public static final IElementType NAMED_IMPORTS = new JavaScriptElementType("NAMED_IMPORTS", JavaScriptNamedImportsImpl::new);
    public static final IElementType NAMESPACE_BODY = new JavaScriptElementType("NAMESPACE_BODY", JavaScriptNamespaceBodyImpl::new);
    public static final IElementType NAMESPACE_DECLARATION = new JavaScriptElementType("NAMESPACE_DECLARATION", JavaScriptNamespaceDeclarationImpl::new);
    public static final IElementType NAMESPACE_ELEMENT = new JavaScriptElementType("NAMESPACE_ELEMENT", JavaScriptNamespaceElementImpl::new);
    public static final IElementType NEW_EXPRESSION = new JavaScriptElementType("NEW_EXPRESSION", JavaScriptNewExpressionImpl::new);
    public static final IElementType OBJECT_LITERAL = new JavaScriptElementType("OBJECT_LITERAL", JavaScriptObjectLiteralImpl::new);
    public static final IElementType OBJECT_TYPE = new JavaScriptElementType("OBJECT_TYPE", JavaScriptObjectTypeImpl::new);
    public static final IElementType OPERATOR_EXPRESSION = new JavaScriptElementType("OPERATOR_EXPRESSION", JavaScriptOperatorExpressionImpl::new);
    public static final IElementType OTHER_TYPE = new JavaScriptElementType("OTHER_TYPE", JavaScriptOtherTypeImpl::new);
    public static final IElementType PARAMETER = new JavaScriptElementType("PARAMETER", JavaScriptParameterImpl::new);
    public static final IElementType PARAMETER_LIST = new JavaScriptElementType("PARAMETER_LIST", JavaScriptParameterListImpl::new);
    public static final IElementType PRIMARY_EXPRESSION = new JavaScriptElementType("PRIMARY_EXPRESSION", JavaScriptPrimaryExpressionImpl::new);
    public static final IElementType REFERENCE_TYPE = new JavaScriptElementType("REFERENCE_TYPE", JavaScriptReferenceTypeImpl::new);
    public static final IElementType RETURN_STATEMENT = new JavaScriptElementType("RETURN_STATEMENT", JavaScriptReturnStatementImpl::new);
    public static final IElementType STATEMENT = new JavaScriptElementType("STATEMENT", JavaScriptStatementImpl::new);
    public static final IElementType STRING_LITERAL = new JavaScriptElementType("STRING_LITERAL", JavaScriptStringLiteralImpl::new);
    public static final IElementType SWITCH_STATEMENT = new JavaScriptElementType("SWITCH_STATEMENT", JavaScriptSwitchStatementImpl::new);
    public static final IElementType TYPE_ALIAS_DECLARATION = new JavaScriptElementType("TYPE_ALIAS_DECLARATION", JavaScriptTypeAliasDeclarationImpl::new);
    public static final IElementType TYPE_ANNOTATION = new JavaScriptElementType("TYPE_ANNOTATION", JavaScriptTypeAnnotationImpl::new);
    public static final IElementType TYPE_ARGUMENT_LIST = new JavaScriptElementType("TYPE_ARGUMENT_LIST", JavaScriptTypeArgumentListImpl::new);
    public static final IElementType TYPE_ARGUMENTS = new JavaScriptElementType("TYPE_ARGUMENTS", JavaScriptTypeArgumentsImpl::new);
    public static final IElementType TYPE_MEMBER = new JavaScriptElementType("TYPE_MEMBER", JavaScriptTypeMemberImpl::new);
    public static final IElementType TYPE_MEMBER_LIST = new JavaScriptElementType("TYPE_MEMBER_LIST", JavaScriptTypeMemberListImpl::new);
    public static final IElementType UNION_TYPE = new JavaScriptElementType("UNION_TYPE", JavaScriptUnionTypeImpl::new);
    public static final IElementType VARIABLE_DECLARATION = new JavaScriptElementType("VARIABLE_DECLARATION", JavaScriptVariableDeclarationImpl::new);
    public static final IElementType VARIABLE_STATEMENT = new JavaScriptElementType("VARIABLE_STATEMENT", JavaScriptVariableStatementImpl::new);
    public static final IElementType WHILE_STATEMENT = new JavaScriptElementType("WHILE_STATEMENT", JavaScriptWhileStatementImpl::new);

    private JavaScriptTypes() {
    }

    /** A node type that makes its PSI element. */
    public static final class JavaScriptElementType extends IElementType {
        private final Function<ASTNode, PsiElement> factory;

        JavaScriptElementType(String name, Function<ASTNode, PsiElement> factory) {
            super(name, JavaScriptLanguage.INSTANCE);
            this.factory = factory;
        }

        public PsiElement createElement(ASTNode node) {
            return factory.apply(node);
        }
    }
}
