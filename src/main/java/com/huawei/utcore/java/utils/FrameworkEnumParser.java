/*
 * Detects which mock and test frameworks a Java file uses by reading its import statements.
 * Non-Java files and files without an import list give UNDEFINED. Every PSI access goes through
 * ReadAction.compute.
 */
package com.huawei.utcore.java.utils;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.intellij.openapi.application.ReadAction;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiImportList;
import com.intellij.psi.PsiImportStatement;
import com.intellij.psi.PsiImportStatementBase;
import com.intellij.psi.PsiJavaFile;

import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FrameworkEnumParser {
    public static MockFrameworkEnum parseMockFramework(PsiFile psiFile) {
        if (!(psiFile instanceof PsiJavaFile)) {
            return MockFrameworkEnum.UNDEFINED;
        }
        PsiJavaFile javaFile = (PsiJavaFile) psiFile;
        PsiImportList importList = ReadAction.compute(javaFile::getImportList);
        if (importList == null) {
            return MockFrameworkEnum.UNDEFINED;
        }
        PsiImportStatementBase[] allImportStatements = ReadAction.compute(importList::getAllImportStatements);
        // Gathers the qualified names of all imports, static ones included, and filters out
        // statements with no reference, such as incomplete imports.
        Set<String> importLists = Stream.of(allImportStatements)
            .map(psiImportStatementBase -> ReadAction.compute(
                psiImportStatementBase::getImportReference))
            .filter(Objects::nonNull)
            .map(psiJavaCodeReferenceElement -> ReadAction.compute(
                psiJavaCodeReferenceElement::getQualifiedName))
            .collect(Collectors.toSet());
        // Checks run in priority order PowerMock, Mockito, JMockit, so a file importing both
        // org.powermock and org.mockito classes reports POWERMOCK.
        if (importLists.stream().anyMatch(en -> en.startsWith("org.powermock"))) {
            return MockFrameworkEnum.POWERMOCK;
        } else if (importLists.stream().anyMatch(en -> en.startsWith("org.mockito"))) {
            return MockFrameworkEnum.MOCKITO;
        } else if (importLists.stream().anyMatch(en -> en.startsWith("org.jmockit"))) {
            return MockFrameworkEnum.JMOCKIT;
        }
        return MockFrameworkEnum.UNDEFINED;
    }

    public static TestFrameworkEnum parseTestFramework(PsiFile psiFile) {
        if (!(psiFile instanceof PsiJavaFile)) {
            return TestFrameworkEnum.UNDEFINED;
        }
        PsiJavaFile javaFile = (PsiJavaFile) psiFile;
        PsiImportList importList = ReadAction.compute(javaFile::getImportList);
        if (importList == null) {
            return TestFrameworkEnum.UNDEFINED;
        }
        // Only non-static imports are read, and matching is exact: either the class
        // org.junit.jupiter.api.Test or the on-demand import org.junit.jupiter.api.*, whose
        // qualified name is the package. JUnit 5 is checked first, so a file importing both
        // versions reports JUNIT5.
        boolean usedJUnit5 = Stream.of(ReadAction.compute(importList::getImportStatements))
            .filter(Objects::nonNull)
            .map(psiImportStatement -> ReadAction.compute(psiImportStatement::getQualifiedName))
            .anyMatch(qName -> "org.junit.jupiter.api.Test".equals(qName) || "org.junit.jupiter.api".equals(qName));
        if (usedJUnit5) {
            return TestFrameworkEnum.JUNIT5;
        }
        // Same exact match for JUnit 4, so importing only org.junit.Assert does not count.
        boolean usedJUnit4 = Stream.of(ReadAction.compute(importList::getImportStatements))
            .filter(Objects::nonNull)
            .map(psiImportStatement -> ReadAction.compute(psiImportStatement::getQualifiedName))
            .anyMatch(qName -> "org.junit.Test".equals(qName) || "org.junit".equals(qName));
        if (usedJUnit4) {
            return TestFrameworkEnum.JUNIT4;
        }
        return TestFrameworkEnum.UNDEFINED;
    }
}
