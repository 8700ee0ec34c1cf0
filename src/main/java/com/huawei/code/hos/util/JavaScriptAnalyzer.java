/*
 * Collects the source text of the type declarations that a function's parameter and return type
 * annotations refer to, and adds each one to a set supplied by the caller. Each annotated type is
 * resolved through LSPRefactorUtil.getDefinitionElement. The grandparent of the resolved element
 * is kept when it is a class, class expression, interface or enum, and a type alias is followed to
 * the reference type after its '='. Generic arguments are then searched from the first '<', so
 * types nested inside generics are collected too. A separate group of helpers maps an imported
 * name to the path its import declaration points at.
 */
package com.huawei.code.hos.util;

import com.huawei.ace.language.psi.JavaScriptClassDeclaration;
import com.huawei.ace.language.psi.JavaScriptClassExpression;
import com.huawei.ace.language.psi.JavaScriptEnumDeclaration;
import com.huawei.ace.language.psi.JavaScriptFromClause;
import com.huawei.ace.language.psi.JavaScriptFunctionDeclaration;
import com.huawei.ace.language.psi.JavaScriptImportDeclaration;
import com.huawei.ace.language.psi.JavaScriptImportedBinding;
import com.huawei.ace.language.psi.JavaScriptInterfaceDeclaration;
import com.huawei.ace.language.psi.JavaScriptMethodSignature;
import com.huawei.ace.language.psi.JavaScriptParameter;
import com.huawei.ace.language.psi.JavaScriptReferenceType;
import com.huawei.ace.language.psi.JavaScriptTypeAliasDeclaration;
import com.huawei.ace.language.psi.JavaScriptTypeAnnotation;
import com.huawei.ace.language.psi.query.JavaScriptFunction;
import com.huawei.ace.refactor.LSPRefactorUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class JavaScriptAnalyzer {

    /**
     * Starts at the first import declaration found under the file and walks its siblings of the
     * same type. It returns the path of the first import whose named bindings include the name, or
     * null when none does; imports that are not siblings of that first one are never visited.
     */
    private static String getImportedFileName(@NotNull PsiFile containingFile, @NotNull String name) {
        PsiElement child = PsiTreeUtil.findChildOfType(containingFile, JavaScriptImportDeclaration.class);
        while (Objects.nonNull(child)) {
            JavaScriptImportDeclaration importDeclaration = (JavaScriptImportDeclaration)child;
            if (containsImportedName(importDeclaration, name)) {
                return getJavaScriptImportDeclarationFileName(importDeclaration);
            }
            child = PsiTreeUtil.getNextSiblingOfType(child, JavaScriptImportDeclaration.class);
        }
        return null;
    }

    /**
     * Matches only named bindings such as { A, B }, using an exact, case-sensitive comparison; a
     * declaration without named imports or without a binding list yields false.
     */
    private static boolean containsImportedName(@NotNull JavaScriptImportDeclaration importDeclaration,
                                                @NotNull String className) {
        if (Objects.isNull(importDeclaration.getNamedImports())
            || Objects.isNull(importDeclaration.getNamedImports().getImportedBindingList())) {
            return false;
        }
        List<JavaScriptImportedBinding> importedBindingList =
            importDeclaration.getNamedImports().getImportedBindingList();
        for (JavaScriptImportedBinding importedBinding : importedBindingList) {
            if (className.equals(importedBinding.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the canonical text of the last reference on the from-clause string literal, so when the
     * path carries several references the final one wins; returns null when the clause, specifier
     * or literal is missing or the literal has no references.
     */
    private static String getJavaScriptImportDeclarationFileName(@NotNull JavaScriptImportDeclaration importDeclaration) {
        JavaScriptFromClause fromClause = importDeclaration.getFromClause();
        if (Objects.isNull(fromClause) || Objects.isNull(fromClause.getImportSpecifier())
            || Objects.isNull(fromClause.getImportSpecifier().getStringLiteral())) {
            return null;
        }
        PsiReference[] references = fromClause.getImportSpecifier().getStringLiteral().getReferences();
        if (references.length > 0) {
            return references[references.length - 1].getCanonicalText();
        }
        return null;
    }

    /**
     * For each parameter that has both a type annotation and a type, adds the resolved declaration
     * text unless it is blank, then adds the declarations reached through its generic arguments.
     * Untyped parameters are skipped, and a function without a parameter list leaves the set
     * unchanged.
     */
    public static void parseParametersDefinition(JavaScriptFunction jsFunc, Set<String> defineSet) {
        if (Objects.isNull(jsFunc.getParameterList())) {
            return;
        }
        List<JavaScriptParameter> paramList = jsFunc.getParameterList().getParameterList();
        for (JavaScriptParameter param : paramList) {
            JavaScriptTypeAnnotation javaScriptTypeAnnotation = param.getTypeAnnotation();
            if (Objects.isNull(javaScriptTypeAnnotation)) {
                continue;
            }
            PsiElement paramType = javaScriptTypeAnnotation.getType();
            if (Objects.isNull(paramType)) {
                continue;
            }
            String definitionElement = getDefinitionElement(paramType);
            if (!StringUtils.isBlank(definitionElement)) {
                defineSet.add(definitionElement);
            }
            genericsDefDefinition(paramType, defineSet);
        }
    }

    /**
     * Only method signatures and function declarations contribute a return type; any other
     * JavaScriptFunction kind, or one without a return annotation, leaves the set unchanged.
     */
    public static void getFunctionReturnTypeDefinition(@NotNull JavaScriptFunction jsFunc,
                                                       @NotNull Set<String> defineSet) {
        if (jsFunc instanceof JavaScriptMethodSignature) {
            JavaScriptMethodSignature javaScriptMethodSignature = (JavaScriptMethodSignature)jsFunc;
            if (Objects.nonNull(javaScriptMethodSignature.getTypeAnnotation())) {
                getReturnTypeDefinition(javaScriptMethodSignature.getTypeAnnotation().getType(), defineSet);
            }
        } else if (jsFunc instanceof JavaScriptFunctionDeclaration) {
            JavaScriptFunctionDeclaration javaScriptFunctionDeclaration = (JavaScriptFunctionDeclaration)jsFunc;
            if (Objects.nonNull(javaScriptFunctionDeclaration.getTypeAnnotation())) {
                getReturnTypeDefinition(javaScriptFunctionDeclaration.getTypeAnnotation().getType(), defineSet);
            }
        }
    }

    /**
     * Adds the declaration of the return type itself unless blank, then those reached through its
     * generic arguments; a null type is ignored.
     */
    private static void getReturnTypeDefinition(@NotNull PsiElement paramType, @NotNull Set<String> defineSet) {
        if (Objects.nonNull(paramType)) {
            String definitionElement = getDefinitionElement(paramType);
            if (!StringUtils.isBlank(definitionElement)) {
                defineSet.add(definitionElement);
            }
            genericsDefDefinition(paramType, defineSet);
        }
    }

    private static String getDefinitionElement(PsiElement paramType) {
        if (Objects.isNull(paramType)) {
            return null;
        }
        PsiElement paramTypeDef;
        // A dotted, non-generic type such as ns.Foo is resolved from the element after the last
        // '.', here Foo; generic types and plain names are resolved as a whole.
        if (paramType.getText().indexOf("<") == -1 && paramType.getText().indexOf(".") != -1) {
            paramTypeDef = LSPRefactorUtil
                .getDefinitionElement(paramType.findElementAt(paramType.getText().lastIndexOf(".")).getNextSibling());
        } else {
            paramTypeDef = LSPRefactorUtil.getDefinitionElement(paramType);
        }
        if (Objects.isNull(paramTypeDef)) {
            return null;
        }
        // The declaration is taken to be the grandparent of the resolved element; for a class,
        // class expression, interface or enum its full text, body included, is returned.
        PsiElement typeClazz = paramTypeDef.getParent().getParent();
        if (typeClazz instanceof JavaScriptClassDeclaration || typeClazz instanceof JavaScriptClassExpression
            || typeClazz instanceof JavaScriptInterfaceDeclaration || typeClazz instanceof JavaScriptEnumDeclaration) {
            return typeClazz.getText();
        }
        // For an alias such as type A = B, siblings after the '=' are scanned up to the end of the
        // alias, and the first reference type (B here) is resolved recursively. A chain of aliases
        // therefore ends at a class-like declaration or at null.
        if (typeClazz instanceof JavaScriptTypeAliasDeclaration && typeClazz.getText().indexOf("=") != -1) {
            int end = typeClazz.getTextOffset() + typeClazz.getTextLength();
            typeClazz = typeClazz.findElementAt(typeClazz.getText().lastIndexOf("=")).getNextSibling();
            while (Objects.nonNull(typeClazz) && typeClazz.getTextOffset() <= end) {
                if (typeClazz instanceof JavaScriptReferenceType) {
                    return getDefinitionElement(typeClazz);
                }
                typeClazz = typeClazz.getNextSibling();
            }
        }
        return null;
    }

    /**
     * The element right after the first '<' token is resolved and added if non-null, even when
     * blank, unlike the parameter and return paths. It is then searched the same way, so nesting
     * is followed one '<' at a time.
     */
    private static void genericsDefDefinition(@NotNull PsiElement paramType, @NotNull Set<String> defineSet) {
        if (paramType.getText().indexOf("<") != -1) {
            PsiElement typeChild = paramType.findElementAt(paramType.getText().indexOf("<")).getNextSibling();
            if (Objects.nonNull(typeChild)) {
                String definitionElement = getDefinitionElement(typeChild);
                if (Objects.nonNull(definitionElement)) {
                    defineSet.add(definitionElement);
                }
                genericsDefDefinition(typeChild, defineSet);
            }
        }
    }
}
