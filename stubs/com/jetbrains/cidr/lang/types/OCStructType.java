/*
 * Stand-in for the C/C++ language plug-in's class/struct type: the named type resolved to its declaration, with its
 * template arguments (std::shared_ptr<Foo> -> [Foo]).
 */
package com.jetbrains.cidr.lang.types;

import com.intellij.psi.PsiElement;
import com.jetbrains.cidr.lang.psi.OCStruct;
import com.jetbrains.cidr.lang.symbols.OCResolveContext;
import com.jetbrains.cidr.lang.symbols.cpp.OCStructSymbol;

import java.util.ArrayList;
import java.util.List;

public class OCStructType extends OCType implements OCTypeArgument {
    private final OCStruct struct;

    OCStructType(String text, PsiElement place, OCStruct struct) {
        super(text, place);
        this.struct = struct;
    }

    public OCStructSymbol getSymbol() {
        return struct.getSymbol();
    }

    public List<OCStructSymbol> getStructs() {
        List<OCStructSymbol> structs = new ArrayList<>();
        structs.add(getSymbol());
        return structs;
    }

    @Override
    public OCType resolve(OCResolveContext context) {
        return this;
    }

    /** The template arguments written in the type, each resolved; none (null) for a type that is no template. */
    public List<OCTypeArgument> getResolvedArguments(OCResolveContext context) {
        List<OCTypeArgument> arguments = new ArrayList<>();
        int open = text.indexOf('<');
        int close = text.lastIndexOf('>');
        if (open < 0 || close < open) {
            return null;
        }
        int depth = 0;
        int start = open + 1;
        for (int i = open + 1; i <= close; i++) {
            char c = text.charAt(i);
            if (c == '<') {
                depth++;
            } else if (c == '>' && depth > 0) {
                depth--;
            } else if ((c == ',' && depth == 0) || i == close) {
                OCType argument = OCType.of(text.substring(start, i), place).resolve(context);
                if (argument instanceof OCTypeArgument) {
                    arguments.add((OCTypeArgument) argument);
                }
                start = i + 1;
            }
        }
        return arguments;
    }
}
