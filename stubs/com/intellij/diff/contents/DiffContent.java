/* Stand-in for the IntelliJ Platform's DiffContent (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.diff.contents;

import com.intellij.openapi.util.UserDataHolder;

/** One side of a diff. */
public interface DiffContent extends UserDataHolder {
}
