/* Stand-in for the IntelliJ Platform's CodeInsightSettings (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.codeInsight;

public class CodeInsightSettings {
    private static final CodeInsightSettings INSTANCE = new CodeInsightSettings();

    public boolean ADD_UNAMBIGIOUS_IMPORTS_ON_THE_FLY = false;

    public static CodeInsightSettings getInstance() {
        return INSTANCE;
    }
}
