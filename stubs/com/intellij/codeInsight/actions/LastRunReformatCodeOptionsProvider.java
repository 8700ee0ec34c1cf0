/* Stand-in for the IntelliJ Platform's LastRunReformatCodeOptionsProvider (not in the kotlin-compiler jar): the options of the last Reformat Code run, kept in the properties under the platform's key (the whole file unless the last run was on a selection). */
package com.intellij.codeInsight.actions;

import com.intellij.ide.util.PropertiesComponent;
import com.intellij.psi.PsiFile;

public class LastRunReformatCodeOptionsProvider {
    private static final String SELECTED_TEXT_KEY = "LayoutCode.selectedText";

    private final PropertiesComponent properties;

    public LastRunReformatCodeOptionsProvider(PropertiesComponent properties) {
        this.properties = properties;
    }

    /**
     * Ignores the file and restores only the scope.
     */
    public ReformatCodeRunOptions getLastRunOptions(PsiFile file) {
        return new ReformatCodeRunOptions(properties.getBoolean(SELECTED_TEXT_KEY, false)
            ? TextRangeType.SELECTED_TEXT : TextRangeType.WHOLE_FILE);
    }
}
