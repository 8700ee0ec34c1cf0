/*
 * Gutter chat menu for JavaScript. A marker appears only on method or class elements in JavaScript
 * files, on the IDE accepted by isWebstormVersion, when at least one chat feature is enabled and
 * the file is not in-memory.
 */
package com.huawei.snap.chat.components.gutter;

import com.huawei.code.spirit.language.JSLanguageSupport;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public class JSGutterMenuProvider extends GutterMenuProvider {

    @Override
    public LineMarkerInfo<?> getLineMarkerInfo(@NotNull PsiElement element) {
        if (isValidJSElement(element)) {
            return createGutterMenu(element);
        } else {
            return null;
        }
    }


    private boolean isValidJSElement(PsiElement element) {
        String language = element.getContainingFile().getFileType().getName();
        // The cheap file-type and IDE checks come first, so settings and PSI-kind checks run only
        // for candidates.
        return "JavaScript".equalsIgnoreCase(language) && PluginInfoUtils.isWebstormVersion()
                && !notShowGutterSettings(element) && !isDiffView(element)
                && (JSLanguageSupport.isJsMethod(element) || JSLanguageSupport.isJsClass(element));
    }

}
