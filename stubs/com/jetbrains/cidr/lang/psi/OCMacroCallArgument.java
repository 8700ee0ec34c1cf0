/*
 * Stand-in for the C/C++ language plug-in's PSI element OCMacroCallArgument.
 */
package com.jetbrains.cidr.lang.psi;


public interface OCMacroCallArgument extends OCElement {
}
