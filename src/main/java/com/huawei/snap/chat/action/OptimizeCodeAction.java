/*
 * Editor action that sends the selected code to the chat as a CODE_OPTIMIZE task. update shows the
 * menu entry only while the beta code-optimize setting is on. actionPerformed builds the server
 * message and, when the request starts in the editor rather than the webview, attaches the
 * selection as task parameters and makes it the preview. After the token check, the prompt goes
 * either to the agent flow through ChatMessageManager or to the regular chat through
 * sendPromptMessage.
 */
package com.huawei.snap.chat.action;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.model.TextDetail;
import com.huawei.codeelf.common.settings.CodeElfPersistentState;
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
 * 功能描述:优化代码
 */
public class OptimizeCodeAction extends ChatBaseAction<TextDetail> {
    OptimizeCodeAction() {
        super(I18nBundle.message("optimize.code.action.text"));
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        // 根据代码优化开关决定是否显示按钮
        CodeElfPersistentState codeElfPersistentState = CodeElfPersistentState.getInstance();
        // When the switch is on, the parent class decides visibility; when it is off, the entry is
        // hidden whatever the context.
        if (codeElfPersistentState.betaCodeOptimizeSwitch) {
            super.update(e);
        } else {
            // 隐藏editor优化按钮
            e.getPresentation().setVisible(false);
        }
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent event) {
        Project project = event.getProject();
        if (project == null) {
            return;
        }
        Map<String, Object> serverMessage = getServerMessage(project, true);

        // This stays null when the request comes from the webview, so the validation and prompt
        // calls below receive null in that case.
        TextDetail textDetail = null;

        if (!ChatMessageManager.getInstance(project).isEnterFromWebView()) {
            // With no selection, no text detail is returned and nothing is sent.
            textDetail = SelectUtil.getSelectedTextDetail((Editor) event.getData(CommonDataKeys.EDITOR));
            if (textDetail == null) {
                return;
            }
            Map<String, Object> parameters = getTaskParameters(project, textDetail);
            serverMessage.put("taskParameters", parameters);
            ChatMessageManager.getInstance(project).setPreviewTextDetail(textDetail);
            // 编辑器里面发起的请求，重置webview中存储的参数值
            ChatMessageManager.getInstance(project).setJsonObjectFromWebview(null);
        }
        // 校验不通过时直接返回
        if (CalculationTokenUtil.getValidateResult(project, textDetail)) {
            return;
        }
        // agent模式直接走agent逻辑
        if (agentMode(project)) {
            // The event is recorded, and any prompt element and code-fix parameters left from an
            // earlier task are cleared, so the agent run sees only this request.
            ChatMessageManager.getInstance(project).setCurrentActionEvent(event);
            ChatMessageManager.getInstance(project).setCurrentPromptPsiElement(null);
            ChatMessageManager.getInstance(project).setCurrentCodeFixTaskParams(null);
            ChatMessageManager.getInstance(project)
                    .executeMenuTaskValue(convertPromptParamsToString(textDetail, MenuTaskEnum.CODE_OPTIMIZE,
                            null, serverMessage));
            return;
        }
        sendPromptMessage(event, textDetail, MenuTaskEnum.CODE_OPTIMIZE, null, serverMessage);
    }

    /**
     * Returns true when no agent is selected (the id is null or empty) or the current agent is a
     * code agent. For example, an id of "" gives true, and any other agent that is not a code
     * agent gives false.
     */
    private boolean agentMode(Project project) {
        String currentAgentId = ChatMessageManager.getInstance(project).getCurrentAgentId();
        if (StringUtils.isEmpty(currentAgentId) || AgentUtil.isCodeAgent(currentAgentId)) {
            return true;
        }
        return false;
    }
}
