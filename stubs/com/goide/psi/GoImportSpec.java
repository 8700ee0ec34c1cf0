/*
 * Stand-in for the Go language plug-in's PSI element GoImportSpec.
 */
package com.goide.psi;


public interface GoImportSpec extends GoCompositeElement {
    /** The import path without quotes. */
    String getPath();

    /** The name the file uses for the package: the alias, else the path's last element. */
    String getLocalPackageName();
}
