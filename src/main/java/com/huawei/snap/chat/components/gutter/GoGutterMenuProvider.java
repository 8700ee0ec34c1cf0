/*
 * Supplies gutter markers for Go code: getLineMarkerInfo hands the element to the inherited
 * createGutterMenu only when isValidGoElement accepts it, and otherwise returns null.
 */
package com.huawei.snap.chat.components.gutter;

import com.huawei.code.spirit.language.GoLanguageSupport;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public class GoGutterMenuProvider extends GutterMenuProvider {
    @Override
    public LineMarkerInfo<?> getLineMarkerInfo(@NotNull PsiElement element) {
        if (isValidGoElement(element)) {
            return createGutterMenu(element);
        }
        return null;
    }

    public static boolean isValidGoElement(PsiElement element) {
        // Unlike the CLion check, the language comes from the containing file's file type name,
        // compared ignoring case, rather than from the element's language ID.
        String language = element.getContainingFile().getFileType().getName();
        return "go".equalsIgnoreCase(language) && PluginInfoUtils.isGoVersion() && !notShowGutterSettings(element)
                && !isDiffView(element) && GoLanguageSupport.isGoMethodGutter(element);
    }
}
