/* Stand-in for the IntelliJ Platform's CommonCodeStyleSettings (not in the kotlin-compiler jar): its indent options with the IDE's defaults. */
package com.intellij.psi.codeStyle;

public class CommonCodeStyleSettings {
    public static class IndentOptions {
        public int INDENT_SIZE = 4;

        public int CONTINUATION_INDENT_SIZE = 8;

        public int TAB_SIZE = 4;

        public boolean USE_TAB_CHARACTER = false;
    }
}
