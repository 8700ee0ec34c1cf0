/*
 * Turns on the IDE-wide setting that adds unambiguous imports on the fly, only for files whose
 * language ID is JAVA; the setting persists after it is switched on.
 */
package com.huawei.snap.code.util;

import com.intellij.codeInsight.CodeInsightSettings;
import com.intellij.psi.PsiFile;

public class AutoAddImportsUtil {
    public static void enableImportsOnTheFly(PsiFile psiFile) {
        if (!"JAVA".equals(psiFile.getLanguage().getID())) {
            return;
        }
        CodeInsightSettings instance = CodeInsightSettings.getInstance();
        if (!instance.ADD_UNAMBIGIOUS_IMPORTS_ON_THE_FLY) {
            instance.ADD_UNAMBIGIOUS_IMPORTS_ON_THE_FLY = true;
        }
    }
}
