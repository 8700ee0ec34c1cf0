/* Stand-in for the IntelliJ Platform's JUnitUtil (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.execution.junit;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;

/** Which JUnit a test class uses, from its annotations. */
public class JUnitUtil {
    private static boolean anyMethodAnnotated(PsiClass psiClass, String prefix) {
        for (PsiMethod method : psiClass.getAllMethods()) {
            for (var annotation : method.getModifierList().getAnnotations()) {
                String name = annotation.getQualifiedName();
                if (name != null && name.startsWith(prefix)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * This stub ignores checkAbstract, which the platform's version honours.
     */
    public static boolean isJUnit5TestClass(PsiClass psiClass, boolean checkAbstract) {
        return anyMethodAnnotated(psiClass, "org.junit.jupiter.");
    }

    public static boolean isJUnit4TestClass(PsiClass psiClass) {
        return psiClass.hasAnnotation("org.junit.runner.RunWith") || anyMethodAnnotated(psiClass, "org.junit.Test");
    }

    public static boolean isJUnit4TestAnnotated(PsiMethod method) {
        return method.hasAnnotation("org.junit.Test");
    }
}
