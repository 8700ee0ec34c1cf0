/* Stand-in for the IntelliJ Platform's ScrollType (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.editor;

public enum ScrollType { RELATIVE, CENTER, MAKE_VISIBLE, CENTER_UP, CENTER_DOWN }
