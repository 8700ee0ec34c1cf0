/*
 * Stand-in for the IDE's TestFinderHelper: with no test-framework plug-ins, an element is a test when its file is named
 * as a test (test_x, x_test, XTest, x.test) or it is a named element whose name starts with "test".
 */
package com.intellij.testIntegration;

import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;

import java.util.Locale;

public final class TestFinderHelper {
    private TestFinderHelper() {
    }

    public static boolean isTest(PsiElement element) {
        if (element == null) {
            return false;
        }
        PsiFile file = element instanceof PsiFile ? (PsiFile) element : element.getContainingFile();
        if (file != null && isTestFileName(FileUtilRt.getNameWithoutExtension(file.getName()))) {
            return true;
        }
        return !(element instanceof PsiFile) && element instanceof PsiNamedElement
            && ((PsiNamedElement) element).getName() != null
            && ((PsiNamedElement) element).getName().toLowerCase(Locale.ROOT).startsWith("test");
    }

    private static boolean isTestFileName(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.startsWith("test_") || lower.endsWith("_test") || lower.endsWith(".test") || name.endsWith("Test")
            || name.endsWith("Tests");
    }
}
