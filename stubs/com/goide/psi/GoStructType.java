/*
 * Stand-in for the Go language plug-in's PSI element GoStructType.
 */
package com.goide.psi;

import java.util.List;

public interface GoStructType extends GoType {
    List<GoFieldDeclaration> getFieldDeclarationList();
}
