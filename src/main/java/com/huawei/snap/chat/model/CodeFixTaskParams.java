/*
 * Bundles what a code-fix menu task needs: the IntelliJ PsiFile, the TextDetail of the selection,
 * free-form task parameters and the task kind. The constructor sets the values once and the class
 * only reads them afterwards. The map is stored by reference, so later changes made by its owner
 * show through.
 */
package com.huawei.snap.chat.model;

import com.huawei.codeelf.common.model.TextDetail;
import com.intellij.psi.PsiFile;

import java.util.Map;

public class CodeFixTaskParams {
    private PsiFile psiFile;
    private TextDetail textDetail;
    private Map<String, Object> taskParams;
    private MenuTaskEnum taskEnum;

    public CodeFixTaskParams(PsiFile psiFile, TextDetail textDetail, Map<String, Object> taskParams, MenuTaskEnum taskEnum) {
        this.psiFile = psiFile;
        this.textDetail = textDetail;
        this.taskParams = taskParams;
        this.taskEnum = taskEnum;
    }

    public PsiFile getPsiFile() {
        return psiFile;
    }

    public TextDetail getTextDetail() {
        return textDetail;
    }

    public Map<String, Object> getTaskParams() {
        return taskParams;
    }

    public MenuTaskEnum getTaskEnum() {
        return taskEnum;
    }
}
