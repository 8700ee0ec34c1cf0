/* Stand-in for the IntelliJ Platform's TestIntegrationUtils (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.testIntegration;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifier;
import com.intellij.refactoring.util.classMembers.MemberInfo;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class TestIntegrationUtils {
    /** The methods of a class and, when asked, of its superclasses (not Object's), without constructors or private ones of supers. */
    public static List<MemberInfo> extractClassMethods(PsiClass clazz, boolean includeInherited) {
        List<MemberInfo> result = new ArrayList<>();
        Set<PsiClass> classes = new LinkedHashSet<>();
        classes.add(clazz);
        if (includeInherited) {
            for (PsiClass superClass = clazz.getSuperClass(); superClass != null
                && !"java.lang.Object".equals(superClass.getQualifiedName()); superClass = superClass.getSuperClass()) {
                classes.add(superClass);
            }
        }
        for (PsiClass each : classes) {
            for (PsiMethod method : each.getMethods()) {
                if (method.isConstructor() || each != clazz && method.hasModifierProperty(PsiModifier.PRIVATE)) {
                    continue;
                }
                result.add(new MemberInfo(method));
            }
        }
        return result;
    }
}
