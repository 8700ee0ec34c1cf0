/*
 * Stand-in for the C/C++ language plug-in's class/struct symbol (also used here for enums and namespaces): members,
 * base classes and template arguments read from the declaration.
 */
package com.jetbrains.cidr.lang.symbols.cpp;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.cidr.lang.psi.OCDeclarator;
import com.jetbrains.cidr.lang.psi.OCStruct;
import com.jetbrains.cidr.lang.psi.impl.OCStructImpl;
import com.jetbrains.cidr.lang.symbols.OCResolveContext;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import com.jetbrains.cidr.lang.symbols.OCSymbolKind;
import com.jetbrains.cidr.lang.symbols.OCVisibility;
import com.jetbrains.cidr.lang.types.OCType;
import com.jetbrains.cidr.lang.types.OCTypeArgument;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class OCStructSymbol implements OCSymbolWithQualifiedName {
    private final PsiElement element;

    private final OCSymbolKind kind;

    public OCStructSymbol(PsiElement element, OCSymbolKind kind) {
        this.element = element;
        this.kind = kind;
    }

    @Override
    public String getName() {
        return element instanceof com.intellij.psi.PsiNamedElement ? ((com.intellij.psi.PsiNamedElement) element).getName()
            : null;
    }

    @Override
    public OCSymbolKind getKind() {
        return kind;
    }

    @Override
    public OCType getType() {
        return OCType.of(getName() == null ? "" : getName(), element);
    }

    @Override
    public OCVisibility getVisibility() {
        // Fixed in this stub: every class, even one declared under private: inside another,
        // reports PUBLIC, where the plug-in takes visibility from the declaration.
        return OCVisibility.PUBLIC;
    }

    @Override
    public OCSymbolWithQualifiedName getParent() {
        PsiElement parent = element.getParent();
        return parent instanceof OCStruct ? ((OCStruct) parent).getSymbol() : null;
    }

    /** The symbols of the member declarators (fields and functions) in declaration order. */
    public List<OCSymbol> getMembersList() {
        List<OCSymbol> members = new ArrayList<>();
        if (element instanceof OCStruct) {
            for (PsiElement member : ((OCStruct) element).getMembers()) {
                for (PsiElement child : member.getChildren()) {
                    if (child instanceof OCDeclarator) {
                        members.add(((OCDeclarator) child).getSymbol());
                    }
                }
            }
        }
        return members;
    }

    /** The base classes named after ':' in the class head. */
    public List<OCType> getBaseCppClasses(PsiElement context) {
        List<OCType> bases = new ArrayList<>();
        if (element instanceof OCStructImpl) {
            for (String name : ((OCStructImpl) element).getBaseClassNames()) {
                bases.add(OCType.of(name, element));
            }
        }
        return bases;
    }

    /** A declared class has no template arguments of its own (they belong to its uses). */
    public List<OCTypeArgument> getTemplateArguments(OCResolveContext context) {
        return new ArrayList<>();
    }

    @Override
    public PsiElement locateDefinition(Project project) {
        return element;
    }

    @Override
    public String getSignature(Project project) {
        String text = element.getText();
        int brace = text.indexOf('{');
        return (brace > 0 ? text.substring(0, brace) : text).replaceAll("\\s+", " ").trim();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OCStructSymbol && ((OCStructSymbol) o).element.equals(element);
    }

    @Override
    public int hashCode() {
        return Objects.hash(element);
    }
}
