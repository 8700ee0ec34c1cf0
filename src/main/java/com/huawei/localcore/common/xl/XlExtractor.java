/*
 * Sets out what language-specific extractors provide around an editor offset: project contexts
 * each paired with a list of strings, definition text for an offset range, and a pair of strings
 * found below an offset for function completion. getContextInProject receives an
 * XlContextFileCache alongside the task characteristics and type filters.
 */
package com.huawei.localcore.common.xl;

import com.huawei.localcore.common.intention.TaskCharacteristics;
import com.huawei.localcore.common.model.Context;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiFile;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * xlExtractor interface
 *
 */
public interface XlExtractor {
    List<Pair<Context, List<String>>> getContextInProject(Project project, @NotNull PsiFile psiFile, int offset,
                                                          TaskCharacteristics characteristics,
                                                          List<String> types, XlContextFileCache cache);

    /**
     * The four boolean flags are passed by position, so callers must keep their order.
     */
    String getDefinitionContext(Project project, @NotNull PsiFile psiFile, int startOffset, int endOffset,
                                boolean isSpecial, boolean isOnlySelectFunction,
                                boolean reserved, boolean isOnlySelectPublicFunction);


    /**
     * getBelowTextForFunctionCompletion
     *
     * @param psiFile psiFile
     * @param offset offset
     * @return  Pair<String, String>
     */
    Pair<String, String> getBelowTextForFunctionCompletion(@NotNull PsiFile psiFile, int offset);
}
