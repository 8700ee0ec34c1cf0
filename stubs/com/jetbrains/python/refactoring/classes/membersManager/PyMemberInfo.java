/*
 * Stand-in for the Python plug-in's member info.
 */
package com.jetbrains.python.refactoring.classes.membersManager;

import com.intellij.lang.*;
import com.intellij.psi.*;
import com.jetbrains.python.psi.*;

public class PyMemberInfo {
}
