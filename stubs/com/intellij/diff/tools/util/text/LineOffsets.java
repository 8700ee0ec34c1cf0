/* Stand-in for the IntelliJ Platform's LineOffsets (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.diff.tools.util.text;

/** Where the lines of a text start and end (an end excludes its line break). */
public interface LineOffsets {
    int getLineStart(int line);

    int getLineEnd(int line);

    int getLineCount();

    int getTextLength();
}
