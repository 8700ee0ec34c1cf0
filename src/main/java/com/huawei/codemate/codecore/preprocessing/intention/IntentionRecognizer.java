/*
 * Base for language-specific recognizers: a subclass turns the PSI around an offset into
 * TaskCharacteristics, and recognize passes that model to a HandlerChain.
 */
package com.huawei.codemate.codecore.preprocessing.intention;

import com.huawei.codemate.codecore.preprocessing.intention.handlers.HandlerChain;
import com.huawei.localcore.common.intention.TaskCharacteristics;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public abstract class IntentionRecognizer {
    public abstract <T extends PsiElement, E extends PsiElement, G extends PsiElement>
    TaskCharacteristics analyzeTaskCharacteristics(String triggerType, Project project, PsiFile psiFile, int offset,
                                                   Class<T> NativeType, Class<E> methodType, Class<G> classType);

    /**
     * The result is whatever the chain returns; nothing here inspects the model.
     */
    public String recognize(TaskCharacteristics model, HandlerChain handlerChain) {
        return handlerChain.handle(model);
    }
}
