/*
 * Holds the inputs of one incremental merge (project, generated code text, existing test file,
 * test and mock frameworks) and provides shared steps that copy class annotations, methods and
 * fields from a parsed generated class into the existing test class. Each element these steps
 * insert is recorded in one of two lists so that callers can highlight what changed. Subclasses
 * drive the merge through generateIncrementalCode, and the PSI insertions must run inside a write
 * action.
 */
package com.huawei.utcore.java.codegen.template.incremental;

import com.huawei.utcore.java.codegen.template.MockFramework;
import com.huawei.utcore.java.codegen.template.TestFramework;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifierList;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * AbstractIncrementCodeGenerator
 */
public abstract class AbstractIncrementCodeGenerator {
    protected Project project;

    protected String incrementalCode;

    protected File originalTestFile;

    protected TestFramework testFramework;

    protected MockFramework mockFramework;

    /**
     * Inserted annotations and fields; each entry is the copy returned by the PSI add call, not
     * the source element.
     */
    protected List<PsiElement> highlightElements = new ArrayList<>();

    /**
     * Methods inserted by addMethod; getHighlightTestMethods returns this same list, so callers
     * see later additions.
     */
    protected List<PsiMethod> highlightTestMethods = new ArrayList<>();

    public AbstractIncrementCodeGenerator(Project project, File originalTestFile, String incrementalCode,
        TestFramework framework, MockFramework mockFramework) {
        this.project = project;
        this.incrementalCode = incrementalCode;
        this.originalTestFile = originalTestFile;
        this.testFramework = framework;
        this.mockFramework = mockFramework;
    }

    /**
     * returning newly generated methods
     *
     * @return list of method
     */
    public List<PsiMethod> getHighlightTestMethods() {
        return highlightTestMethods;
    }

    public abstract String generateIncrementalCode();

    /**
     * Copies class annotations whose qualified name is not already on the test class, so an
     * existing annotation with different arguments wins. Each copy goes before the modifier list's
     * last child and is recorded for highlighting.
     */
    protected void incrementalPsiAnnotations(PsiClass testClass, PsiClass incrementalClass) {
        List<PsiAnnotation> incrementalClassAnnotations = Arrays.asList(incrementalClass.getAnnotations());
        List<PsiAnnotation> originAnnotations = Arrays.asList(testClass.getAnnotations());
        incrementalClassAnnotations = incrementalClassAnnotations.stream().filter(en -> originAnnotations.stream()
            .noneMatch(state -> state.getQualifiedName().equals(en.getQualifiedName())))
            .collect(Collectors.toList());
        PsiModifierList modifierList = testClass.getModifierList();
        for (PsiAnnotation psiAnnotation : incrementalClassAnnotations) {
            PsiElement psiElement = modifierList.addBefore(psiAnnotation, modifierList.getLastChild());
            highlightElements.add(psiElement);
        }
    }

    /**
     * add method
     *
     * @param psiMethod psiMethod
     * @param testClass testClass
     */
    public void addMethod(PsiMethod psiMethod, PsiClass testClass) {
        // add inserts a copy and returns it, and it is this copy inside the test class that gets
        // recorded.
        PsiElement add = testClass.add(psiMethod);
        highlightTestMethods.add((PsiMethod) add);
    }

    /**
     * add field
     *
     * @param field field
     * @param testClass testClass
     */
    public void addField(PsiField field, PsiClass testClass) {
        PsiElement add = testClass.add(field);
        highlightElements.add(add);
    }
}
