/* Stand-in for the IntelliJ Platform's CodeStyle (not in the kotlin-compiler jar): the project's code style settings. */
package com.intellij.application.options;

import com.intellij.openapi.project.Project;
import com.intellij.psi.codeStyle.CodeStyleSettings;

public final class CodeStyle {
    private CodeStyle() {
    }

    public static CodeStyleSettings getSettings(Project project) {
        // Ignores the project and gives the defaults, where the IDE gives the project's settings.
        return CodeStyleSettings.getDefaults();
    }
}
