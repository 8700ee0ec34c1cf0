/*
 * Quick fix offered with the missing-test problem: applying it generates tests for the class whose
 * name identifier was flagged and opens the result, recorded as a left click. Null arguments and a
 * null family name become exceptions through reportNullArgument, with index 0 for the return value
 * and 1 or 2 for the parameters.
 */
package com.huawei.utcore.java.plugin.inspection;

import com.huawei.utcore.common.i18n.I18nBundle;
import com.huawei.utcore.common.log.UserActionType;
import com.huawei.utcore.java.plugin.codegen.CodeGenerationEntry;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiIdentifier;

import org.jetbrains.annotations.NotNull;

/**
 * 缺少单元测试用例处理
 *
 */
public class MissingTestcaseFix implements LocalQuickFix {
    @NotNull
    @IntentionFamilyName
    public String getFamilyName() {
        // Localised label shown for the fix; a null lookup throws IllegalStateException instead of
        // being returned.
        String familyName = I18nBundle.message("ut.generate.unit.test");
        if (familyName == null) {
            reportNullArgument(0);
        }
        return familyName;
    }

    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
        if (project == null) {
            reportNullArgument(1);
        }
        if (descriptor == null) {
            reportNullArgument(2);
        }
        // The descriptor's element is taken to be an identifier; the inspection registers the
        // class name identifier, whose parent is the class itself.
        PsiIdentifier identifier = (PsiIdentifier) descriptor.getPsiElement();
        PsiElement parent = identifier.getParent();
        if (!(parent instanceof PsiClass)) {
            return;
        }
        CodeGenerationEntry.generateAndOpen((PsiClass) parent, UserActionType.LEFT_CLICK);
    }

    /**
     * False means the IDE does not run applyFix inside a write action.
     */
    public boolean startInWriteAction() {
        return false;
    }

    /**
     * Always throws. Index 1 or 2 picks the three-argument parameter message and
     * IllegalArgumentException; any other index picks the two-argument return-value message and
     * IllegalStateException.
     */
    private static void reportNullArgument(int index) {
        String template;
        switch (index) {
            case 1:
            case 2:
                template = "Argument for @NotNull parameter '%s' of %s.%s must not be null";
                break;
            default:
                template = "@NotNull method %s.%s must not return null";
        }
        Object[] args;
        switch (index) {
            case 1:
            case 2:
                args = new Object[3];
                break;
            default:
                args = new Object[2];
        }
        switch (index) {
            case 1:
                args[0] = "project";
                break;
            case 2:
                args[0] = "descriptor";
                break;
            default:
                args[0] = "com/huawei/utcore/java/plugin/inspection/MissingTestcaseFix";
        }
        switch (index) {
            case 1:
            case 2:
                args[1] = "com/huawei/utcore/java/plugin/inspection/MissingTestcaseFix";
                break;
            default:
                args[1] = "getFamilyName";
        }

        switch (index) {
            case 1:
            case 2:
                args[2] = "applyFix";
                break;
        }
        // E.g. index 2 formats to "Argument for @NotNull parameter 'descriptor' of" followed by
        // the class path and ".applyFix must not be null"; index 0 names getFamilyName in the
        // return-value message.
        String message = String.format(template, args);
        RuntimeException exception;
        switch (index) {
            case 1:
            case 2:
                exception = new IllegalArgumentException(message);
                break;
            default:
                exception = new IllegalStateException(message);
        }
        throw exception;
    }
}
