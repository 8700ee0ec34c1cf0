/*
 * Gutter chat menu for TypeScript. Methods and classes in TypeScript files get a marker on the IDE
 * accepted by isWebstormVersion, when at least one chat feature is enabled and the file is not
 * in-memory.
 */
package com.huawei.snap.chat.components.gutter;

import com.huawei.code.spirit.language.TSLanguageSupport;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public class TSGutterMenuProvider extends GutterMenuProvider {

    @Override
    public LineMarkerInfo<?> getLineMarkerInfo(@NotNull PsiElement element) {
        if (isValidTSElement(element)) {
            return createGutterMenu(element);
        } else {
            return null;
        }
    }


    private boolean isValidTSElement(PsiElement element) {
        String language = element.getContainingFile().getFileType().getName();
        // The file-type name is matched ignoring case, and element kinds are decided by
        // TSLanguageSupport.
        return "TypeScript".equalsIgnoreCase(language) && PluginInfoUtils.isWebstormVersion()
                && !notShowGutterSettings(element) && !isDiffView(element)
                && (TSLanguageSupport.isTsMethod(element) || TSLanguageSupport.isTsClass(element));
    }

}
