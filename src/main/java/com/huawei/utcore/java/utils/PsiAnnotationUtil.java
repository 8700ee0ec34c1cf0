/*
 * Reads annotations from PSI elements: it looks one up by fully qualified name, pulls the array
 * value of PowerMock's PrepareForTest, and turns such an array of class literals into the
 * referenced classes. parsePrepareForTest's result is meant to feed
 * parsePsiArrayInitializerMemberValueClasses.
 */
package com.huawei.utcore.java.utils;

import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiArrayInitializerMemberValue;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassObjectAccessExpression;
import com.intellij.psi.PsiJvmModifiersOwner;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * 注解解析工具类
 */
public class PsiAnnotationUtil {
    public static Optional<PsiAnnotation> getAnnotationByName(PsiJvmModifiersOwner psiClass, String fqn) {
        // Accepts any modifiers owner despite the parameter name; an absent annotation becomes an
        // empty Optional.
        return Optional.ofNullable(psiClass.getAnnotation(fqn));
    }

    public static Optional<PsiArrayInitializerMemberValue> parsePrepareForTest(PsiClass psiClass) {
        final String powermockPrepareForTest = "org.powermock.core.classloader.annotations.PrepareForTest";
        // Only an attribute named "value" whose value is an array initializer is taken; a single
        // non-array value yields empty.
        return getAnnotationByName(psiClass, powermockPrepareForTest)
                .flatMap(psiAnnotation -> Stream.of(psiAnnotation.getParameterList().getAttributes())
                        .filter(attr -> "value".equals(attr.getName()))
                        .filter(attr -> attr.getValue() instanceof PsiArrayInitializerMemberValue)
                        .map(attr -> (PsiArrayInitializerMemberValue) attr.getValue())
                        .findAny()
                );
    }

    public static Set<PsiClass> parsePsiArrayInitializerMemberValueClasses(
            PsiArrayInitializerMemberValue memberValue) {
        // Initializers that are not class literals, and types with no resolvable class, are
        // dropped. The LinkedHashSet keeps first-seen order without duplicates, so {A.class,
        // B.class, A.class} yields A then B.
        return Stream.of(memberValue.getInitializers())
                .filter(annotationMemberValue -> annotationMemberValue instanceof PsiClassObjectAccessExpression)
                .map(annotationMemberValue -> (PsiClassObjectAccessExpression) annotationMemberValue)
                .map(expression -> PsiTypeUtil.getOptionalPsiClass(expression.getOperand().getType()))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }
}
