/*
 * Stand-in for the Python plug-in's class members.
 */
package com.jetbrains.python.refactoring.classes;

import com.intellij.lang.*;
import com.intellij.psi.*;
import com.jetbrains.python.psi.*;

public class PyMemberInfoStorage {
}
