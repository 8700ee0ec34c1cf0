/*
 * Gutter chat menu for Python. Methods and classes in Python files get a marker on the IDE
 * accepted by isPyCharmVersion, subject to the shared feature switches and the in-memory file
 * check.
 */
package com.huawei.snap.chat.components.gutter;

import com.huawei.code.spirit.language.PythonLanguageSupport;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public class PyGutterMenuProvider extends GutterMenuProvider {

    @Override
    public LineMarkerInfo<?> getLineMarkerInfo(@NotNull PsiElement element) {
        if (isValidPythonElement(element)) {
            return createGutterMenu(element);
        } else {
            return null;
        }
    }

    /**
     * Public and static, so it can be called without a provider instance. It reads the shared
     * switches again on each call.
     */
    public static boolean isValidPythonElement(PsiElement element) {
        String language = element.getContainingFile().getFileType().getName();
        return "Python".equalsIgnoreCase(language) && PluginInfoUtils.isPyCharmVersion()
                && !notShowGutterSettings(element) && !isDiffView(element)
                && (PythonLanguageSupport.isPythonMethod(element) || PythonLanguageSupport.isPythonClass(element));
    }

}
