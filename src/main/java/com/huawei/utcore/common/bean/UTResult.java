/*
 * Carries the PSI file, class, test file and methods for one result. The hand-written setters
 * return this, so Lombok does not generate its own setters for these fields.
 */
package com.huawei.utcore.common.bean;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.io.File;
import java.util.List;

@Setter
@Getter
@EqualsAndHashCode
@ToString
public class UTResult {
    private PsiFile psiFile;
    private PsiClass psiClass;
    private File testFile;
    private List<PsiMethod> psiMethods;

    /**
     * Returning this lets callers chain setters, e.g. new
     * UTResult().setPsiFile(f).setPsiClass(c).setTestFile(t).
     */
    public UTResult setPsiFile(PsiFile psiFile) {
        this.psiFile = psiFile;
        return this;
    }

    public UTResult setPsiClass(PsiClass psiClass) {
        this.psiClass = psiClass;
        return this;
    }

    public UTResult setTestFile(File testFile) {
        this.testFile = testFile;
        return this;
    }

    public UTResult setPsiMethods(List<PsiMethod> psiMethods) {
        this.psiMethods = psiMethods;
        return this;
    }
}
