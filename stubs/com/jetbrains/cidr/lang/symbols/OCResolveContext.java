/*
 * Stand-in for the C/C++ language plug-in's resolve context: the place names and types are resolved from.
 */
package com.jetbrains.cidr.lang.symbols;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

public class OCResolveContext {
    private final PsiElement place;

    private OCResolveContext(PsiElement place) {
        this.place = place;
    }

    public static OCResolveContext forPsi(PsiElement place) {
        return new OCResolveContext(place);
    }

    public PsiElement getPlace() {
        return place;
    }

    public Project getProject() {
        return place.getProject();
    }
}
