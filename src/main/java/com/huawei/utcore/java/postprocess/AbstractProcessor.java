/*
 * Base class for post-processors that edit a generated test class's PSI tree. The constructor
 * captures the class, its Java file, project, element factory and test method list once.
 * Subclasses change the tree through add, addBefore, addAfter, delete and replace. When
 * PostProcessUtil.isCommentFix() is on, these helpers leave traces: inserted elements get an add
 * marker comment, and deleted or replaced code is kept as a block comment holding its old text.
 * The import helpers resolve classes by qualified name and insert import or static import
 * statements into the file's import list.
 */
package com.huawei.utcore.java.postprocess;

import com.huawei.utcore.common.utils.CommonPsiUtil;
import com.huawei.utcore.common.utils.DebugUtil;
import com.huawei.utcore.java.utils.FileUtil;
import com.huawei.utcore.java.utils.PostProcessUtil;
import com.huawei.utcore.java.utils.PsiClassUtil;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiImportList;
import com.intellij.psi.PsiImportStatement;
import com.intellij.psi.PsiImportStatementBase;
import com.intellij.psi.PsiImportStaticStatement;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiStatement;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public abstract class AbstractProcessor {
    protected final PsiJavaFile testFile;
    protected final PsiClass testClass;
    protected final Project project;
    protected final PsiElementFactory factory;
    protected final List<PsiMethod> testMethods;

    /**
     * testMethods is computed once here, so test methods added later by a subclass are not in it.
     */
    public AbstractProcessor(PsiClass testClass) {
        this.testClass = testClass;
        this.testFile = FileUtil.getJavaFile(testClass.getContainingFile());
        this.project = testClass.getProject();
        this.factory = PsiElementFactory.getInstance(project);
        this.testMethods = PsiClassUtil.getTestMethods(testClass);
    }

    protected void handleException(Exception e, String msg) {
        DebugUtil.debug(e, msg, project);
    }

    // 增删改后添加注释
    protected void add(PsiElement baseElement, PsiElement addElement) {
        // Null inputs make the call a no-op.
        if (baseElement == null || addElement == null) {
            return;
        }
        // The marker comment goes inside addElement before insertion, so it moves into the tree
        // together with that element.
        if (PostProcessUtil.isCommentFix()) {
            PsiComment psiComment = factory.createCommentFromText("/*add*/", null);
            addElement.add(psiComment);
        }
        baseElement.add(addElement);
    }

    /**
     * Works like add, but inserts before anchor, which must be a child of baseElement. A null
     * anchor makes the call do nothing.
     */
    protected void addBefore(PsiElement baseElement, PsiElement addElement, PsiElement anchor) {
        if (baseElement == null || addElement == null || anchor == null) {
            return;
        }
        if (PostProcessUtil.isCommentFix()) {
            PsiComment psiComment = factory.createCommentFromText("/*add*/", null);
            addElement.add(psiComment);
        }
        baseElement.addBefore(addElement, anchor);
    }

    protected void addAfter(PsiElement baseElement, PsiElement addElement, PsiElement anchor) {
        if (baseElement == null || addElement == null || anchor == null) {
            return;
        }
        if (PostProcessUtil.isCommentFix()) {
            PsiComment psiComment = factory.createCommentFromText("/*add*/", null);
            addElement.add(psiComment);
        }
        baseElement.addAfter(addElement, anchor);
    }

    /**
     * Goes through add, so in comment-fix mode the import also gets the marker comment. A file
     * without an import list gets nothing.
     */
    protected void addImport(PsiImportStatementBase psiImportStatementBase) {
        PsiImportList importList = testFile.getImportList();
        if (Objects.nonNull(importList)) {
            add(importList, psiImportStatementBase);
        }
    }

    protected void addImport(PsiClass psiClass) {
        PsiImportStatement importStatement = factory.createImportStatement(psiClass);
        addImport(importStatement);
    }

    protected void addStaticImport(PsiClass psiClass, String memberName) {
        PsiImportStaticStatement importStaticStatement = factory.createImportStaticStatement(psiClass, memberName);
        addImport(importStaticStatement);
    }

    /**
     * Nothing is added when the name cannot be resolved in the project. With isStatic it adds an
     * on-demand static import, so "org.mockito.Mockito" becomes import static
     * org.mockito.Mockito.*.
     */
    protected void addImport(String qualifiedName, boolean isStatic) {
        Optional<PsiClass> psiClassOptional = PsiClassUtil.findPsiClass(project, qualifiedName);
        if (psiClassOptional.isEmpty()) {
            return;
        }
        PsiClass psiClass = psiClassOptional.get();
        if (isStatic) {
            addStaticImport(psiClass, "*");
        } else {
            addImport(psiClass);
        }
    }

    protected void addStaticImport(String className, String memberName) {
        PsiClassUtil.findPsiClass(project, className).ifPresent(psiClass -> addStaticImport(psiClass, memberName));
    }

    /**
     * Records the enclosing statement rather than the element itself, so callers can remove whole
     * statements later in one pass. Because the collection is a Set, several elements in one
     * statement record it once, and an element with no enclosing statement adds nothing.
     */
    protected void addStatement2Delete(PsiElement psiElement, Set<PsiElement> delElements) {
        CommonPsiUtil.getParentOfType(psiElement, PsiStatement.class).ifPresent(delElements::add);
    }

    protected void delete(PsiElement psiElement) {
        if (psiElement == null) {
            return;
        }
        if (PostProcessUtil.isCommentFix()) {
            try {
                PsiTreeUtil.findChildrenOfType(psiElement, PsiComment.class).forEach(PsiElement::delete);
            } catch (Exception e) {
                handleException(e, "delete error: " + psiElement.getText());
            }
            String text = String.format("/*%s*/", psiElement.getText());
            PsiComment comment = factory.createCommentFromText(text, null);
            psiElement.replace(comment);
        } else {
            if (psiElement.isValid()) {
                psiElement.delete();
            }
        }
    }

    /**
     * In comment-fix mode, the old text, stripped of its comments, is attached as a block comment
     * inside newElement before the swap.
     */
    protected void replace(PsiElement baseElement, PsiElement newElement) {
        if (baseElement == null || newElement == null) {
            return;
        }
        if (PostProcessUtil.isCommentFix()) {
            PsiTreeUtil.findChildrenOfType(baseElement, PsiComment.class).forEach(PsiElement::delete);
            String text = String.format("/*%s*/", baseElement.getText());
            PsiComment comment = factory.createCommentFromText(text, null);
            newElement.add(comment);
        }
        baseElement.replace(newElement);
    }
}
