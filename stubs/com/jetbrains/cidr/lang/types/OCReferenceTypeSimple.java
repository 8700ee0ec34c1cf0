/*
 * Stand-in for the C/C++ language plug-in's named type (a class, enum or typedef name, with template arguments).
 */
package com.jetbrains.cidr.lang.types;

import com.intellij.psi.PsiElement;
import com.jetbrains.cidr.lang.psi.OCStruct;
import com.jetbrains.cidr.lang.symbols.OCResolveContext;
import com.jetbrains.cidr.lang.symbols.OCSymbol;

import java.util.ArrayList;
import java.util.List;

public class OCReferenceTypeSimple extends OCType implements OCTypeArgument {
    OCReferenceTypeSimple(String text, PsiElement place) {
        super(text, place);
    }

    /** The reference of the type's name. */
    public TypeReference getReference() {
        return new TypeReference();
    }

    @Override
    public OCType resolve(OCResolveContext context) {
        OCStruct struct = resolveStruct();
        return struct == null ? this : new OCStructType(text, place, struct);
    }

    /** The type's name as a reference: resolves to the symbols it names. */
    public final class TypeReference {
        public List<OCSymbol> resolveToSymbols(OCResolveContext context) {
            List<OCSymbol> symbols = new ArrayList<>();
            OCStruct struct = resolveStruct();
            if (struct != null) {
                symbols.add(struct.getSymbol());
            }
            return symbols;
        }
    }
}
