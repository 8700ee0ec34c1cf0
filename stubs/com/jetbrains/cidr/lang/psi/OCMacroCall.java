/*
 * Stand-in for the C/C++ language plug-in's PSI element OCMacroCall.
 */
package com.jetbrains.cidr.lang.psi;

import java.util.List;

public interface OCMacroCall extends OCElement {
    OCReferenceElement getMacroReferenceElement();

    List<OCMacroCallArgument> getArguments();

    /** The body of the macro's #define with the call's arguments put in for its parameters. */
    String getReplacementText();
}
