/*
 * Stand-in for the C/C++ language plug-in's language.
 */
package com.jetbrains.cidr.lang;

import com.intellij.extapi.psi.*;
import com.intellij.lang.*;
import com.intellij.psi.*;
import com.jetbrains.cidr.lang.psi.*;
import com.jetbrains.cidr.lang.psi.impl.*;
import com.jetbrains.cidr.lang.symbols.*;
import com.jetbrains.cidr.lang.symbols.cpp.*;
import com.jetbrains.cidr.lang.types.*;

public final class OCLanguage extends Language {
    public static final OCLanguage INSTANCE = new OCLanguage();

    private OCLanguage() {
        super("ObjectiveC");
    }

    public static OCLanguage getInstance() {
        return INSTANCE;
    }
}
