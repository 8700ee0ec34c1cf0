/*
 * Supplies gutter markers for C++ and Objective-C elements in CLion: getLineMarkerInfo asks
 * isValidCLionElement and, only on true, hands the element to the inherited createGutterMenu.
 */
package com.huawei.snap.chat.components.gutter;

import com.huawei.code.spirit.language.CppLanguageSupport;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public class CLionGutterMenuProvider extends GutterMenuProvider {
    @Override
    public LineMarkerInfo<?> getLineMarkerInfo(@NotNull PsiElement element) {
        if (isValidCLionElement(element)) {
            return createGutterMenu(element);
        }
        // A null result means no marker is shown for this element.
        return null;
    }


    public static boolean isValidCLionElement(PsiElement element) {
        String language = element.getLanguage().getID();
        // The language ID comparison ignores case, and the && chain short-circuits, so the plugin,
        // settings, diff and method checks run only for C++ or ObjectiveC elements.
        return ("C++".equalsIgnoreCase(language) || "ObjectiveC".equalsIgnoreCase(language))
                && PluginInfoUtils.isCLionVersion() && !notShowGutterSettings(element)
                && !isDiffView(element) && CppLanguageSupport.isCppMethodInGutter(element);
    }
}
