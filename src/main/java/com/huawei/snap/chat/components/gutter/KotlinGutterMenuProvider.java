/*
 * Gutter chat menu for Kotlin. Methods and classes in files whose type name is "kotlin" get a
 * marker on the IDEA build, subject to the shared feature switches and the in-memory file check.
 */
package com.huawei.snap.chat.components.gutter;

import com.huawei.code.spirit.language.KotlinLanguageSupport;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public class KotlinGutterMenuProvider extends GutterMenuProvider {

    @Override
    public LineMarkerInfo<?> getLineMarkerInfo(@NotNull PsiElement element) {
        if (isValidKotlinElement(element)) {
            return createGutterMenu(element);
        } else {
            return null;
        }
    }


    private boolean isValidKotlinElement(PsiElement element) {
        String language = element.getContainingFile().getFileType().getName();
        // File type names are compared case-insensitively, so any letter case of "kotlin" passes.
        return "kotlin".equalsIgnoreCase(language) && PluginInfoUtils.isIDEAVersion()
                && !notShowGutterSettings(element) && !isDiffView(element)
                && (KotlinLanguageSupport.isKotlinMethod(element) || KotlinLanguageSupport.isKotlinClass(element));
    }

}
