/* Stand-in for the IDE's content of one side of a diff. */
package com.intellij.diff.contents;

public interface DiffContent {
    String getText();
}
