/*
 * Stand-in for the Go language plug-in's token and node types; each node type creates its PSI class.
 */
package com.goide.parser;

import com.goide.GoLanguage;
import com.goide.psi.impl.GoBlockImpl;
import com.goide.psi.impl.GoCompositeElementImpl;
import com.goide.psi.impl.GoElements;
import com.goide.psi.impl.GoFunctionDeclarationImpl;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;

import java.util.function.Function;

public final class GoTokenTypes {
    public static final IFileElementType FILE = new IFileElementType("GO_FILE", GoLanguage.INSTANCE);

    public static final IElementType IDENTIFIER = new IElementType("IDENTIFIER", GoLanguage.INSTANCE);
    /**
     * One KEYWORD type covers every Go keyword, and one OPERATOR type every operator, where the
     * plug-in gives each its own token type.
     */
    public static final IElementType KEYWORD = new IElementType("KEYWORD", GoLanguage.INSTANCE);
    public static final IElementType NUMBER = new IElementType("NUMBER", GoLanguage.INSTANCE);
    public static final IElementType STRING = new IElementType("STRING", GoLanguage.INSTANCE);
    public static final IElementType OPERATOR = new IElementType("OPERATOR", GoLanguage.INSTANCE);
    public static final IElementType COMMENT = new IElementType("COMMENT", GoLanguage.INSTANCE);

    /**
     * The package clause gets only the generic composite class here, with no accessor for the
     * package name; GoFile reads the name from text instead.
     */
    public static final IElementType PACKAGE_CLAUSE = new GoElementType("PACKAGE_CLAUSE", GoCompositeElementImpl::new);
    public static final IElementType IMPORT_DECLARATION = new GoElementType("IMPORT_DECLARATION", GoCompositeElementImpl::new);
    public static final IElementType IMPORT_SPEC = new GoElementType("IMPORT_SPEC", GoElements.ImportSpec::new);
    public static final IElementType FUNCTION_DECLARATION = new GoElementType("FUNCTION_DECLARATION", GoFunctionDeclarationImpl::new);
    public static final IElementType METHOD_DECLARATION = new GoElementType("METHOD_DECLARATION", GoElements.MethodDeclaration::new);
    public static final IElementType RECEIVER = new GoElementType("RECEIVER", GoElements.Receiver::new);
    public static final IElementType SIGNATURE = new GoElementType("SIGNATURE", GoElements.Signature::new);
    public static final IElementType PARAMETERS = new GoElementType("PARAMETERS", GoElements.Parameters::new);
    public static final IElementType PARAMETER_DECLARATION = new GoElementType("PARAMETER_DECLARATION", GoElements.ParameterDeclaration::new);
    public static final IElementType PARAM_DEFINITION = new GoElementType("PARAM_DEFINITION", GoElements.ParamDefinition::new);
    public static final IElementType RESULT = new GoElementType("RESULT", GoElements.Result::new);
    public static final IElementType BLOCK = new GoElementType("BLOCK", GoBlockImpl::new);
    public static final IElementType TYPE_DECLARATION = new GoElementType("TYPE_DECLARATION", GoCompositeElementImpl::new);
    public static final IElementType TYPE_SPEC = new GoElementType("TYPE_SPEC", GoElements.TypeSpec::new);
    public static final IElementType SPEC_TYPE = new GoElementType("SPEC_TYPE", GoElements.SpecType::new);
    public static final IElementType TYPE = new GoElementType("TYPE", GoElements.Type::new);
    public static final IElementType STRUCT_TYPE = new GoElementType("STRUCT_TYPE", GoElements.StructType::new);
    /**
     * Interface types build the plain Type class, not an interface type of their own, so they
     * offer no accessor for their method specs.
     */
    public static final IElementType INTERFACE_TYPE = new GoElementType("INTERFACE_TYPE", GoElements.Type::new);
    public static final IElementType FIELD_DECLARATION = new GoElementType("FIELD_DECLARATION", GoElements.FieldDeclaration::new);
    public static final IElementType METHOD_SPEC = new GoElementType("METHOD_SPEC", GoElements.MethodSpec::new);
    public static final IElementType POINTER_TYPE = new GoElementType("POINTER_TYPE", GoElements.PointerType::new);
    public static final IElementType ARRAY_OR_SLICE_TYPE = new GoElementType("ARRAY_OR_SLICE_TYPE", GoElements.ArrayOrSliceType::new);
    public static final IElementType MAP_TYPE = new GoElementType("MAP_TYPE", GoElements.MapType::new);
    public static final IElementType TYPE_REFERENCE = new GoElementType("TYPE_REFERENCE", GoElements.TypeReferenceExpression::new);
    public static final IElementType CONST_DECLARATION = new GoElementType("CONST_DECLARATION", GoCompositeElementImpl::new);
    public static final IElementType CONST_SPEC = new GoElementType("CONST_SPEC", GoCompositeElementImpl::new);
    public static final IElementType CONST_DEFINITION = new GoElementType("CONST_DEFINITION", GoElements.ConstDefinition::new);
    public static final IElementType VAR_DECLARATION = new GoElementType("VAR_DECLARATION", GoCompositeElementImpl::new);
    public static final IElementType CALL_EXPR = new GoElementType("CALL_EXPR", GoElements.CallExpr::new);
    public static final IElementType ARGUMENT_LIST = new GoElementType("ARGUMENT_LIST", GoCompositeElementImpl::new);
    public static final IElementType REFERENCE_EXPRESSION = new GoElementType("REFERENCE_EXPRESSION", GoElements.ReferenceExpression::new);
    public static final IElementType FUNCTION_LIT = new GoElementType("FUNCTION_LIT", GoCompositeElementImpl::new);

    private GoTokenTypes() {
    }

    /** A node type that makes its PSI class. */
    public static final class GoElementType extends IElementType {
        private final Function<ASTNode, PsiElement> factory;

        GoElementType(String name, Function<ASTNode, PsiElement> factory) {
            super(name, GoLanguage.INSTANCE);
            this.factory = factory;
        }

        public PsiElement createElement(ASTNode node) {
            return factory.apply(node);
        }
    }
}
