/*
 * Stand-in for the Go language plug-in's PSI element GoParameterDeclaration.
 */
package com.goide.psi;

import java.util.List;

public interface GoParameterDeclaration extends GoCompositeElement {
    GoType getType();

    List<GoParamDefinition> getParamDefinitionList();
}
