/* Stand-in for the IntelliJ Platform's CodeStyleSettings (not in the kotlin-compiler jar): the IDE's default indent options. */
package com.intellij.psi.codeStyle;

public class CodeStyleSettings {
    private static final CodeStyleSettings DEFAULTS = new CodeStyleSettings();

    private final CommonCodeStyleSettings.IndentOptions indentOptions = new CommonCodeStyleSettings.IndentOptions();

    public static CodeStyleSettings getDefaults() {
        return DEFAULTS;
    }

    public CommonCodeStyleSettings.IndentOptions getIndentOptions() {
        return indentOptions;
    }
}
