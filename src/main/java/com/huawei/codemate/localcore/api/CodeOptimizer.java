package com.huawei.codemate.localcore.api;

import com.huawei.codemate.codecore.postprocessing.fixbot.client.CodeOptimizerParas;
import com.intellij.openapi.editor.Editor;

/**
 * Pipeline for generated code: build parameters, reformat, then send the formatted result for
 * fixing.
 */
public interface CodeOptimizer {
    /**
     * update tab width value
     *
     * @param newTabWidth newTabWidth
     */
    void updateTabWidth(int newTabWidth);

    /**
     * create CodeOptimizerParas
     *
     * @param editor editor
     * @param language language
     * @param userInput userInput
     * @param extensionId extensionId
     * @return CodeOptimizerParas
     */
    CodeOptimizerParas constructCodeOptimizerParas(Editor editor, String language, String userInput,
        String extensionId);

    /**
     * format code
     *
     * @param inputCode inputCode
     * @param codeOptimizerParas codeOptimizerParas
     * @return output code
     */
    String reformatCode(String inputCode, CodeOptimizerParas codeOptimizerParas);

    /**
     * request Fixbot to fix code
     *
     * @param formatedCode formatedCode
     * @param codeOptimizerParas codeOptimizerParas
     * @return output code
     */
    String fixCode(String formatedCode, CodeOptimizerParas codeOptimizerParas);
}
