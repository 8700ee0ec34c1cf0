/* Stand-in for the IntelliJ Platform's DiffColors (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.diff;

import com.intellij.openapi.editor.colors.TextAttributesKey;

public interface DiffColors {
    TextAttributesKey DIFF_MODIFIED = TextAttributesKey.createTextAttributesKey("DIFF_MODIFIED");

    TextAttributesKey DIFF_INSERTED = TextAttributesKey.createTextAttributesKey("DIFF_INSERTED");

    TextAttributesKey DIFF_DELETED = TextAttributesKey.createTextAttributesKey("DIFF_DELETED");
}
