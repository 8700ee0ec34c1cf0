/*
 * Gutter chat menu for Java. Methods and classes in Java files on the IDEA build get a marker,
 * subject to the shared feature switches and the in-memory file check. Files whose extension
 * appears in HIDE_GUTTER_MENU_LIST, currently only "class", are rejected before anything else.
 */
package com.huawei.snap.chat.components.gutter;

import com.huawei.code.spirit.language.JavaLanguageSupport;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.psi.PsiElement;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class JavaGutterMenuProvider extends GutterMenuProvider {

    public static final List<String> HIDE_GUTTER_MENU_LIST = List.of("class");

    @Override
    public LineMarkerInfo<?> getLineMarkerInfo(@NotNull PsiElement element) {
        if (isValidJavaElement(element)) {
            return createGutterMenu(element);
        } else {
            return null;
        }
    }

    private boolean isValidJavaElement(PsiElement element) {
        String language = element.getContainingFile().getFileType().getName();
        String psiElementExtension = getExtensionByPsiElement(element);
        // A null or empty extension is not in the list, so such files go on to the normal checks.
        if (psiElementExtension != null && HIDE_GUTTER_MENU_LIST.contains(psiElementExtension)) {
            return false;
        }

        return "JAVA".equalsIgnoreCase(language) && PluginInfoUtils.isIDEAVersion()
                && !notShowGutterSettings(element) && !isDiffView(element)
                && (JavaLanguageSupport.isJavaMethod(element) || JavaLanguageSupport.isJavaClass(element));
    }

    private String getExtensionByPsiElement(PsiElement psiElement) {
        try {
            // Uses the original file so that non-physical copies resolve to the real VirtualFile.
            // Any exception, such as a null file somewhere in the chain, yields an empty string
            // instead of failing the marker pass.
            return psiElement.getContainingFile().getOriginalFile().getVirtualFile().getExtension();
        } catch (Exception e) {
            return "";
        }

    }
}
