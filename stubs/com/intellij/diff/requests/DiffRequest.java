/* Stand-in for the IntelliJ Platform's DiffRequest (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.diff.requests;

import com.intellij.openapi.util.UserDataHolderBase;

/** What a diff window shows. */
public abstract class DiffRequest extends UserDataHolderBase {
    public abstract String getTitle();
}
