/*
 * Handles the add-comment chat action. It builds a server message and, unless entry came from the
 * web view, adds the editor selection as task parameters and stores it as the preview text. After
 * a token check, it either passes a CODE_COMMENT prompt string to the menu-task executor in agent
 * mode or sends it as a chat prompt.
 */
package com.huawei.snap.chat.action;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.model.TextDetail;
import com.huawei.codeelf.common.util.SelectUtil;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.MenuTaskEnum;
import com.huawei.snap.chat.util.CalculationTokenUtil;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 为代码添加注释 action
 */
public class AddCommentAction extends ChatBaseAction {
    AddCommentAction() {
        super(I18nBundle.message("add.comment.action.text"));
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        Project project = e.getProject();
        if (project == null) {
            return;
        }

        Map<String, Object> message = getMessage(project);
        TextDetail textDetail = null;
        // When entry is from the web view, textDetail stays null and the message carries no task
        // parameters, so the token check and both send paths receive a null selection.
        if (!ChatMessageManager.getInstance(project).isEnterFromWebView()) {
            Editor editor = e.getData(CommonDataKeys.EDITOR);
            textDetail = SelectUtil.getSelectedTextDetail(editor);
            // A null detail ends the action before any manager state is changed.
            if (textDetail == null) {
                return;
            }

            Map<String, Object> taskParameters = getTaskParameters(project, textDetail);
            message.put("taskParameters", taskParameters);
            ChatMessageManager.getInstance(project).setPreviewTextDetail(textDetail);
            // Resets the stored web-view JSON object to null because this path takes its input
            // from the editor selection.
            ChatMessageManager.getInstance(project).setJsonObjectFromWebview(null);
        }

        // token 校验
        boolean needReturn = CalculationTokenUtil.getValidateResult(project, textDetail);
        // A true result stops here, before anything is sent.
        if (needReturn) {
            return;
        }
        // The agent path stores the event and resets the prompt element and code-fix parameters to
        // null before executing the task.
        if (agentMode(project)) {
            ChatMessageManager.getInstance(project).setCurrentActionEvent(e);
            ChatMessageManager.getInstance(project).setCurrentPromptPsiElement(null);
            ChatMessageManager.getInstance(project).setCurrentCodeFixTaskParams(null);
            ChatMessageManager.getInstance(project).executeMenuTaskValue(
                    convertPromptParamsToString(textDetail, MenuTaskEnum.CODE_COMMENT, null, message));
            return;
        }
        sendPromptMessage(e, textDetail, MenuTaskEnum.CODE_COMMENT, null, message);
    }

    /**
     * Returns true when the agent id is null or empty, or when it is a code agent; only a
     * non-empty id that is not a code agent gives false.
     */
    private boolean agentMode(Project project) {
        String currentAgentId = ChatMessageManager.getInstance(project).getCurrentAgentId();
        if (!StringUtils.isEmpty(currentAgentId) && !AgentUtil.isCodeAgent(currentAgentId)) {
            return false;
        }
        return true;
    }

    /**
     * get Message
     *
     * @param project Project
     * @return Map
     */
    public Map<String, Object> getMessage(@NotNull Project project) {
        return getServerMessage(project, true);
    }
}
