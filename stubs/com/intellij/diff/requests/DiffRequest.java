/* Stand-in for the IDE's request to show a diff. */
package com.intellij.diff.requests;

public abstract class DiffRequest {
    public abstract String getTitle();
}
