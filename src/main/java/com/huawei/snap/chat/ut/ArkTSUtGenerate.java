package com.huawei.snap.chat.ut;

import com.huawei.snap.chat.util.ArkTSBatchUtGenerateUtil;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * ArkTS Ut生成类
 */
public class ArkTSUtGenerate {
    /**
     * Batch Method to generate UT.
     *
     * @param project Project
     * @param element PsiElement
     * @param language String
     * @param batchTaskParameters List<Map<String, Object>>
     */
    public static void batchGenerate(
        @NotNull Project project, @NotNull PsiElement element, @NotNull String language,
        @NotNull List<Map<String, Object>> batchTaskParameters) {
        // Delegates unchanged to the batch utility, so every argument, including an empty
        // parameter list, is handled there and this class keeps no state.
        ArkTSBatchUtGenerateUtil.batchGenerate(project, element, language, batchTaskParameters);
    }
}
