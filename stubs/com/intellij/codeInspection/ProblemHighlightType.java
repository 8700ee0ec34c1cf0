/* Stand-in for the IntelliJ Platform's ProblemHighlightType (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.codeInspection;

public enum ProblemHighlightType {
    GENERIC_ERROR_OR_WARNING, WARNING, ERROR, WEAK_WARNING, INFORMATION
}
