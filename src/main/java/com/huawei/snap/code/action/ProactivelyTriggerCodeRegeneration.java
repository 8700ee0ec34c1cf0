/*
 * Regenerates the completion for an editor's last request instead of starting a new one, reusing
 * the parent's guards and trigger-point detection. The last request result is read from the editor
 * status service and kept in a static field shared by all instances and editors; other code reads
 * and writes it through the static accessors. If the editor was edited since that request, its
 * solutions are cleared. Regeneration stops once the request holds the completion limit.
 */
package com.huawei.snap.code.action;

import com.huawei.codeelf.common.TriggerPoint;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codemate.localcore.cache.CacheService;
import com.huawei.snap.code.editor.CodePromptEditorManager;
import com.huawei.snap.code.editor.EditorRequestResult;
import com.huawei.snap.code.editor.EditorStatusService;
import com.intellij.openapi.editor.Editor;

import java.util.ArrayList;
import java.util.Optional;

/**
 * 重新生成代码补全
 */
public class ProactivelyTriggerCodeRegeneration extends ProactivelyTriggerCode {
    /**
     * With 5 or more stored completions the user is warned and nothing is requested; 4 still
     * proceeds.
     */
    public static final int COMPLETIONS_LIMIT = 5;
    /**
     * Holds the result from the most recent call that found one, including calls that then stop at
     * the limit.
     */
    private static EditorRequestResult editorRequestResult = null;

    ProactivelyTriggerCodeRegeneration() {
        super(I18nBundle.message("codespirit.regenerate.action.text"));
    }

    @Override
    public void processBigModel(Editor editor, TriggerPoint tp, boolean proactivelyTrigger) {
        Optional<EditorRequestResult> requestResult =
            EditorStatusService.getInstance().getRequestResult(editor);
        // An editor with no earlier request has nothing to regenerate.
        if (requestResult.isEmpty()) {
            return;
        }
        editorRequestResult = requestResult.get();
        boolean completionFoucs = true;
        // 如果编辑器内容已修改，那么清空当前所有solutions
        if (CacheService.getInstance(editor.getProject()).hasModified(editor)) {
            editorRequestResult.setSolutions(new ArrayList<>());
            completionFoucs = false;
        }
        // 重新生成次数超过限制，给出提示
        if (editorRequestResult.getCompletions().size() >= COMPLETIONS_LIMIT) {
            NotificationUtil.warn(editor.getProject(),
                I18nBundle.message("code.generation.toolwindow.display.name"),
                I18nBundle.message("code.generation.regenerate.limit"), null);
            return;
        }

        boolean withUserInputPrompt = false;

        // Passes the original request's trigger type as the mode, so a regeneration keeps the mode
        // of the request it repeats.
        CodePromptEditorManager.getInstance().editorModified(editor, tp, true,
                completionFoucs, true, withUserInputPrompt,
                editorRequestResult.getRequest().getTriggerType());
    }

    public static EditorRequestResult getEditorRequestResult() {
        return editorRequestResult;
    }

    public static void setEditorRequestResult(EditorRequestResult rq) {
        editorRequestResult = rq;
    }
}
