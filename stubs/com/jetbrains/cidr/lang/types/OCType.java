/*
 * Stand-in for the C/C++ language plug-in's type: built from the type's text at a place; names resolve through the
 * C/C++ stand-in's resolver (a class name becomes an OCStructType).
 */
package com.jetbrains.cidr.lang.types;

import com.intellij.psi.PsiElement;
import com.jetbrains.cidr.lang.psi.OCEnum;
import com.jetbrains.cidr.lang.psi.OCStruct;
import com.jetbrains.cidr.lang.psi.impl.OCResolver;
import com.jetbrains.cidr.lang.symbols.OCResolveContext;

public class OCType {
    protected final String text;

    protected final PsiElement place;

    protected OCType(String text, PsiElement place) {
        this.text = text.replaceAll("\\s+", " ").trim();
        this.place = place;
    }

    /** The type written as text at a place: a reference type for "T&", a named type for a (qualified) name. */
    public static OCType of(String text, PsiElement place) {
        String trimmed = text.replaceAll("\\s+", " ").trim();
        if (trimmed.endsWith("&") && !trimmed.endsWith("&&")) {
            return new OCCppReferenceType(trimmed, place, of(trimmed.substring(0, trimmed.length() - 1), place));
        }
        String name = trimmed.replaceAll("\\b(const|volatile|struct|class|enum|typename)\\b", "").trim();
        if (name.matches("(::)?\\w+(::\\w+)*(\\s*<.*>)?")) {
            return new OCReferenceTypeSimple(trimmed, place);
        }
        return new OCType(trimmed, place);
    }

    /** The name without qualifiers such as const, pointers and references. */
    public String getName() {
        return text.replaceAll("\\b(const|volatile|struct|class|enum|typename)\\b", "").replaceAll("[*&]", "")
            .replaceAll("\\s+", " ").trim();
    }

    /** The type as written. */
    public String getPresentableText() {
        return text;
    }

    /** Same type: the same name once both are resolved. */
    public boolean equals(OCType other, OCResolveContext context) {
        return other != null && resolve(context).getName().equals(other.resolve(context).getName());
    }

    /** The type under pointers and references. */
    public OCType getTerminalType() {
        String terminal = text.replaceAll("[*&]", "").trim();
        return terminal.equals(text) ? this : of(terminal, place);
    }

    public OCType resolve(OCResolveContext context) {
        return this;
    }

    public boolean isCppStructType(OCResolveContext context) {
        return resolve(context) instanceof OCStructType;
    }

    public boolean isEnumOrEnumConvertible(OCResolveContext context) {
        String base = getName().replaceAll("<.*", "").replaceAll(".*::", "");
        return place != null && OCResolver.resolve(place, base, OCResolver.Kind.TYPE) instanceof OCEnum;
    }

    protected OCStruct resolveStruct() {
        String base = getName().replaceAll("<.*", "").replaceAll(".*::", "");
        PsiElement target = place == null || base.isEmpty() ? null : OCResolver.resolve(place, base, OCResolver.Kind.TYPE);
        return target instanceof OCStruct ? (OCStruct) target : null;
    }

    @Override
    public String toString() {
        return text;
    }
}
