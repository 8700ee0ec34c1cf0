/*
 * Keeps every guard and detector choice of the parent action but requests a single-line completion
 * instead of a multi-line one.
 */
package com.huawei.snap.code.action;

import com.huawei.codeelf.common.TriggerPoint;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.snap.code.completions.model.CodeModeEnum;
import com.huawei.snap.code.editor.CodePromptEditorManager;
import com.intellij.openapi.editor.Editor;

/**
 * Code Generation Trigger Point
 */
public class ProactivelyTriggerCodeByLine extends ProactivelyTriggerCode {
    ProactivelyTriggerCodeByLine() {
        super(I18nBundle.message("codespirit.proactivelyTriggerByLine.action.text"));
    }

    /**
     * Same call as the parent, with only the mode changed to SINGLE_LINE.
     */
    @Override
    public void processBigModel(Editor editor, TriggerPoint tp, boolean proactivelyTrigger) {
        boolean completionFoucs = false;
        boolean whetherAccept = false;
        CodePromptEditorManager.getInstance().editorModified(editor, tp, false,
            completionFoucs, proactivelyTrigger, whetherAccept, CodeModeEnum.SINGLE_LINE.getType());
    }

}
