/* Stand-in for the IntelliJ Platform's TextDiffSettingsHolder (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.diff.tools.util.base;

/** The settings of the text diff viewer. */
public class TextDiffSettingsHolder {
    public static class TextDiffSettings {
        /**
         * One instance kept in memory only, while the platform stores these settings between
         * sessions.
         */
        private static final TextDiffSettings SETTINGS = new TextDiffSettings();

        private boolean expandByDefault = true;

        public static TextDiffSettings getSettings() {
            return SETTINGS;
        }

        public boolean isExpandByDefault() {
            return expandByDefault;
        }

        public void setExpandByDefault(boolean value) {
            expandByDefault = value;
        }
    }
}
