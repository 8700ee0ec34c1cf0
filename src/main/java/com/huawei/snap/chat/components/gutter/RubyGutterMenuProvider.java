/*
 * Gutter chat menu for Ruby. Markers appear on the IDE accepted by isRubyMineVersion. Method and
 * class detection is done locally by matching element-type names of the element and its parent.
 */
package com.huawei.snap.chat.components.gutter;

import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public class RubyGutterMenuProvider extends GutterMenuProvider {

    @Override
    public LineMarkerInfo<?> getLineMarkerInfo(@NotNull PsiElement element) {
        if (isValidRubyElement(element)) {
            return createGutterMenu(element);
        } else {
            return null;
        }
    }

    private boolean isRubyMethod(PsiElement psiElement) {
        // Matches the "def" token only when its parent node's type prints as Ruby:METHOD, so the
        // marker sits on the keyword. The strings are compared ignoring case.
        return psiElement.getNode().getElementType().toString().equalsIgnoreCase("def")
                && psiElement.getParent().getNode().getElementType().toString().equalsIgnoreCase("Ruby:METHOD");
    }

    private boolean isRubyClass(PsiElement psiElement) {
        // The "class" token counts only under a node whose type prints as Ruby:CLASS. Other
        // "class" tokens, for example inside strings or other constructs, have different parents
        // and are skipped.
        return psiElement.getNode().getElementType().toString().equalsIgnoreCase("class")
                && psiElement.getParent().getNode().getElementType().toString().equalsIgnoreCase("Ruby:CLASS");
    }

    private boolean isValidRubyElement(PsiElement element) {
        String language = element.getContainingFile().getFileType().getName();
        return "ruby".equalsIgnoreCase(language) && PluginInfoUtils.isRubyMineVersion()
                && !notShowGutterSettings(element) && !isDiffView(element)
                && (isRubyMethod(element) || isRubyClass(element));
    }

}
