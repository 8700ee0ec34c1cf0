/*
 * Gutter chat menu for PHP. Markers appear only on the PhpStorm-style IDE build accepted by
 * isPhpStormVersion. Method and class detection is done locally by matching element-type names of
 * the element and its parent.
 */
package com.huawei.snap.chat.components.gutter;

import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public class PhpGutterMenuProvider extends GutterMenuProvider {

    @Override
    public LineMarkerInfo<?> getLineMarkerInfo(@NotNull PsiElement element) {
        if (isValidPhpElement(element)) {
            return createGutterMenu(element);
        } else {
            return null;
        }
    }


    private boolean isPhpMethod(PsiElement psiElement) {
        // Matches the token typed "function" whose parent node is typed CLASS_METHOD, so the
        // marker sits on that keyword rather than the whole method. Type names are compared as
        // strings, ignoring case.
        return psiElement.getNode().getElementType().toString().equalsIgnoreCase("function")
                && psiElement.getParent().getNode().getElementType().toString().equalsIgnoreCase("CLASS_METHOD");
    }

    private boolean isPhpClass(PsiElement psiElement) {
        // Same pattern for classes: the "class" token counts only when its parent node is typed
        // CLASS.
        return psiElement.getNode().getElementType().toString().equalsIgnoreCase("class")
                && psiElement.getParent().getNode().getElementType().toString().equalsIgnoreCase("CLASS");
    }

    private boolean isValidPhpElement(PsiElement element) {
        String language = element.getContainingFile().getFileType().getName();
        return "PHP".equalsIgnoreCase(language) && PluginInfoUtils.isPhpStormVersion()
            && !notShowGutterSettings(element) && !isDiffView(element)
            && (isPhpMethod(element) || isPhpClass(element));
    }

}
