/*
 * Supplies intent-recognition input for languages without a dedicated recognizer, keeping only the
 * trigger type and offset.
 */
package com.huawei.codemate.codecore.preprocessing.intention;

import com.huawei.localcore.common.intention.TaskCharacteristics;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public class DefaultIntentionRecognizer extends IntentionRecognizer {

    /**
     * Ignores the project, the file and the element classes and never reads the PSI, so every
     * element slot in the result is null.
     */
    @Override
    public <T extends PsiElement, E extends PsiElement, G extends PsiElement>
    TaskCharacteristics analyzeTaskCharacteristics(String triggerType, Project project, PsiFile psiFile, int offset,
                                                   Class<T> NativeType, Class<E> methodType, Class<G> classType) {
         // The input data used by the intent recognition is empty
         return new TaskCharacteristics(triggerType, offset,
                 null, null, null,
                 null, null, null,
                 null, null);
    }
}
