/*
 * Part of the Go language stand-in: the PSI classes of the tree's other nodes (imports, methods, receivers,
 * signatures, parameters, types, fields, constants, calls and references).
 */
package com.goide.psi.impl;

import com.goide.psi.*;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceBase;

import java.util.List;

public final class GoElements {
    private GoElements() {
    }

    public static class ImportSpec extends GoCompositeElementImpl implements GoImportSpec {
        public ImportSpec(ASTNode node) {
            super(node);
        }

        @Override
        public String getPath() {
            String text = getText().trim();
            int quote = text.indexOf('"') >= 0 ? text.indexOf('"') : text.indexOf('`');
            return quote < 0 ? text : text.substring(quote + 1, text.length() - 1);
        }

        @Override
        public String getLocalPackageName() {
            PsiElement alias = firstIdentifier();
            if (alias != null) {
                return alias.getText();
            }
            String path = getPath();
            return path.substring(path.lastIndexOf('/') + 1);
        }
    }

    public static class MethodDeclaration extends GoNamedElementImpl implements GoMethodDeclaration {
        public MethodDeclaration(ASTNode node) {
            super(node);
        }

        @Override
        public GoBlock getBlock() {
            return child(GoBlock.class);
        }

        @Override
        public GoSignature getSignature() {
            return child(GoSignature.class);
        }

        @Override
        public GoReceiver getReceiver() {
            return child(GoReceiver.class);
        }
    }

    public static class Receiver extends GoNamedElementImpl implements GoReceiver {
        public Receiver(ASTNode node) {
            super(node);
        }

        @Override
        public GoType getType() {
            return child(GoType.class);
        }
    }

    public static class Signature extends GoCompositeElementImpl implements GoSignature {
        public Signature(ASTNode node) {
            super(node);
        }

        @Override
        public GoParameters getParameters() {
            return child(GoParameters.class);
        }

        @Override
        public GoResult getResult() {
            return child(GoResult.class);
        }
    }

    public static class Parameters extends GoCompositeElementImpl implements GoParameters {
        public Parameters(ASTNode node) {
            super(node);
        }

        @Override
        public List<GoParameterDeclaration> getParameterDeclarationList() {
            return children(GoParameterDeclaration.class);
        }
    }

    public static class ParameterDeclaration extends GoCompositeElementImpl implements GoParameterDeclaration {
        public ParameterDeclaration(ASTNode node) {
            super(node);
        }

        @Override
        public GoType getType() {
            return child(GoType.class);
        }

        @Override
        public List<GoParamDefinition> getParamDefinitionList() {
            return children(GoParamDefinition.class);
        }
    }

    public static class ParamDefinition extends GoNamedElementImpl implements GoParamDefinition {
        public ParamDefinition(ASTNode node) {
            super(node);
        }
    }

    public static class Result extends GoCompositeElementImpl implements GoResult {
        public Result(ASTNode node) {
            super(node);
        }

        @Override
        public GoType getType() {
            return child(GoType.class);
        }
    }

    public static class TypeSpec extends GoNamedElementImpl implements GoTypeSpec {
        public TypeSpec(ASTNode node) {
            super(node);
        }

        @Override
        public GoSpecType getSpecType() {
            return child(GoSpecType.class);
        }
    }

    /** A type: the named type's reference, if it is one. */
    public static class Type extends GoCompositeElementImpl implements GoType {
        public Type(ASTNode node) {
            super(node);
        }

        @Override
        public GoTypeReferenceExpression getTypeReferenceExpression() {
            return child(GoTypeReferenceExpression.class);
        }
    }

    public static class SpecType extends Type implements GoSpecType {
        public SpecType(ASTNode node) {
            super(node);
        }

        @Override
        public GoType getType() {
            return child(GoType.class);
        }
    }

    public static class StructType extends Type implements GoStructType {
        public StructType(ASTNode node) {
            super(node);
        }

        @Override
        public List<GoFieldDeclaration> getFieldDeclarationList() {
            return children(GoFieldDeclaration.class);
        }
    }

    public static class FieldDeclaration extends GoCompositeElementImpl implements GoFieldDeclaration {
        public FieldDeclaration(ASTNode node) {
            super(node);
        }

        @Override
        public GoType getType() {
            return child(GoType.class);
        }
    }

    public static class MethodSpec extends GoNamedElementImpl implements GoMethodSpec {
        public MethodSpec(ASTNode node) {
            super(node);
        }

        @Override
        public GoSignature getSignature() {
            return child(GoSignature.class);
        }
    }

    public static class PointerType extends Type implements GoPointerType {
        public PointerType(ASTNode node) {
            super(node);
        }

        @Override
        public GoType getType() {
            return child(GoType.class);
        }

        @Override
        public GoTypeReferenceExpression getTypeReferenceExpression() {
            return null;
        }
    }

    public static class ArrayOrSliceType extends Type implements GoArrayOrSliceType {
        public ArrayOrSliceType(ASTNode node) {
            super(node);
        }

        @Override
        public GoType getType() {
            return child(GoType.class);
        }

        @Override
        public GoTypeReferenceExpression getTypeReferenceExpression() {
            return null;
        }
    }

    public static class MapType extends Type implements GoMapType {
        public MapType(ASTNode node) {
            super(node);
        }

        @Override
        public GoType getKeyType() {
            List<GoType> types = children(GoType.class);
            return types.isEmpty() ? null : types.get(0);
        }

        @Override
        public GoType getValueType() {
            List<GoType> types = children(GoType.class);
            return types.size() < 2 ? null : types.get(1);
        }

        @Override
        public GoTypeReferenceExpression getTypeReferenceExpression() {
            return null;
        }
    }

    public static class TypeReferenceExpression extends GoCompositeElementImpl implements GoTypeReferenceExpression {
        public TypeReferenceExpression(ASTNode node) {
            super(node);
        }

        @Override
        public PsiElement resolve() {
            return GoResolver.resolve(this, getText().replaceAll("\\s", ""), true);
        }

        @Override
        public PsiReference getReference() {
            // The reference spans the whole text, qualifier included, where the plug-in's type
            // reference covers only the type name.
            return new PsiReferenceBase<PsiElement>(this, TextRange.from(0, getTextLength())) {
                @Override
                public PsiElement resolve() {
                    return TypeReferenceExpression.this.resolve();
                }
            };
        }
    }

    public static class ConstDefinition extends GoNamedElementImpl implements GoConstDefinition {
        public ConstDefinition(ASTNode node) {
            super(node);
        }
    }

    public static class CallExpr extends GoCompositeElementImpl implements GoCallExpr {
        public CallExpr(ASTNode node) {
            super(node);
        }

        @Override
        public GoExpression getExpression() {
            return child(GoExpression.class);
        }
    }

    public static class ReferenceExpression extends GoCompositeElementImpl implements GoReferenceExpression {
        public ReferenceExpression(ASTNode node) {
            super(node);
        }

        @Override
        public PsiElement getIdentifier() {
            PsiElement last = getLastChild();
            return last != null && last.getNode().getElementType() == com.goide.parser.GoTokenTypes.IDENTIFIER ? last
                : null;
        }

        @Override
        public GoReferenceExpression getQualifier() {
            return child(GoReferenceExpression.class);
        }

        @Override
        public PsiElement resolve() {
            PsiElement identifier = getIdentifier();
            if (identifier == null) {
                return null;
            }
            GoReferenceExpression qualifier = getQualifier();
            // Resolving goes by text through GoResolver, so only functions, constants, types and,
            // after a qualifier that is no import, methods are found; local variables, parameters
            // and fields never resolve here, unlike in the plug-in.
            return GoResolver.resolve(this, qualifier == null ? identifier.getText()
                : qualifier.getText() + "." + identifier.getText(), false);
        }

        @Override
        public PsiReference getReference() {
            PsiElement identifier = getIdentifier();
            if (identifier == null) {
                return null;
            }
            return new PsiReferenceBase<PsiElement>(this,
                TextRange.from(identifier.getStartOffsetInParent(), identifier.getTextLength())) {
                @Override
                public PsiElement resolve() {
                    return ReferenceExpression.this.resolve();
                }
            };
        }
    }
}
