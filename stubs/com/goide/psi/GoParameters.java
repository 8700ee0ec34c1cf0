/*
 * Stand-in for the Go language plug-in's PSI element GoParameters.
 */
package com.goide.psi;

import java.util.List;

public interface GoParameters extends GoCompositeElement {
    List<GoParameterDeclaration> getParameterDeclarationList();
}
