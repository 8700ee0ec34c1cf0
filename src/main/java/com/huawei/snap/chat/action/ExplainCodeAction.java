/*
 * Adds an editor action that asks the chat to explain code. The request is built as a map that
 * starts from the base class's server message. When run from the editor, it adds the selection's
 * task parameters and, for the workspace agent, a JSON definition context for the selected lines.
 * After a token check it goes one of two ways: if the current agent is empty or a code agent it
 * runs as a menu task through ChatMessageManager, otherwise it is sent as a prompt message.
 * validateSelectText is a static helper that checks selected text against the length limit for an
 * agent.
 */
package com.huawei.snap.chat.action;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.model.AgentType;
import com.huawei.codeelf.common.model.TextDetail;
import com.huawei.codeelf.common.model.TextPosition;
import com.huawei.codeelf.common.util.LanguageMapUtil;
import com.huawei.codeelf.common.util.ProjectUtils;
import com.huawei.codeelf.common.util.SelectUtil;
import com.huawei.codemate.codecore.preprocessing.xl.XlExtractorFactory;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.MenuTaskEnum;
import com.huawei.snap.chat.util.CalculationTokenUtil;
import com.huawei.snap.chat.util.ChatMessageUtil;
import com.huawei.snap.chat.util.ConstantUtil;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * explain code action
 *
 */
public class ExplainCodeAction extends ChatBaseAction {
    /**
     * ExplainCodeAction
     */
    ExplainCodeAction() {
        super(I18nBundle.message("explain.code.action.text"));
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent event) {
        Project project = event.getProject();
        if (project == null) {
            return;
        }

        // Extra keys added below ride on this base map, which the overload later merges again.
        Map<String, Object> explainMessage = getServerMessage(project, true);
        TextDetail textDetail = null;
        // From the web view, textDetail stays null and that null is passed to the token check and
        // the prompt builders.
        if (!ChatMessageManager.getInstance(project).isEnterFromWebView()) {
            textDetail = SelectUtil.getSelectedTextDetail(event.getData(CommonDataKeys.EDITOR));
            if (textDetail == null) {
                return;
            }
            // The selection is also recorded as the manager's preview, and any earlier web view
            // JSON is cleared.
            explainMessage.put("taskParameters", getTaskParameters(project, textDetail));
            ChatMessageManager.getInstance(project).setPreviewTextDetail(textDetail);
            ChatMessageManager.getInstance(project).setJsonObjectFromWebview(null);
            // The workspace check uses getMyAgentId, while agentMode below uses getCurrentAgentId.
            if (AgentType.WORKSPACE.getType().equals(ChatMessageManager.getInstance(project).getMyAgentId())) {
                TextPosition position = textDetail.getPosition();
                VirtualFile virtualFile = LocalFileSystem.getInstance().findFileByPath(position.getFilePath());
                if (virtualFile != null) {
                    PsiFile psiFile = PsiManager.getInstance(project).findFile(virtualFile);
                    if (psiFile != null) {
                        int startLine = position.getStartLine();
                        int endLine = position.getEndLine();
                        String langIdentifier = LanguageMapUtil.getLanguage(psiFile);
                        // The extractor for the PSI file's language returns a JSON definition
                        // context for the selected line range. If the file or its PSI cannot be
                        // found, the workspace_context key is simply left out.
                        String definitionContextJson = XlExtractorFactory.getInstance()
                                .getExtractor(langIdentifier)
                                .getDefinitionContext(project, psiFile, startLine, endLine,
                                        false, true, false, false);
                        explainMessage.put("workspace_context", definitionContextJson);
                    }
                }
            }
        }
        // A true result from the token check aborts the action.
        if (CalculationTokenUtil.getValidateResult(project, textDetail)) {
            return;
        }
        // In agent mode, the event is stored and the previous prompt element and code-fix
        // parameters are cleared, so the menu task does not reuse them.
        if (agentMode(project)) {
            ChatMessageManager.getInstance(project).setCurrentActionEvent(event);
            ChatMessageManager.getInstance(project).setCurrentPromptPsiElement(null);
            ChatMessageManager.getInstance(project).setCurrentCodeFixTaskParams(null);
            ChatMessageManager.getInstance(project)
                .executeMenuTaskValue(convertPromptParamsToString(textDetail, MenuTaskEnum.EXPLAIN, null,
                        getServerMessage(project, explainMessage)));
        } else {
            // Other agents receive the same merged message as a prompt.
            sendPromptMessage(event, textDetail, MenuTaskEnum.EXPLAIN, null,
                    getServerMessage(project, explainMessage));
        }
    }

    /**
     * getServerMessage
     *
     * @param project project
     * @param explainMessage explainMessage
     * @return Map<String, Object>
     */
    public Map<String, Object> getServerMessage(@NotNull Project project,
        @NotNull Map<String, Object> explainMessage) {
        // A fresh base map is built, and the given entries are copied over it, so on a key clash
        // the given map wins.
        Map<String, Object> message = getServerMessage(project, true);
        message.putAll(explainMessage);
        return message;
    }

    private boolean agentMode(Project project) {
        String currentAgentId = ChatMessageManager.getInstance(project).getCurrentAgentId();
        // A null or empty agent id counts as agent mode, as does any id accepted by
        // AgentUtil.isCodeAgent.
        if (StringUtils.isEmpty(currentAgentId) || AgentUtil.isCodeAgent(currentAgentId)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * validateSelectText
     *
     * @param selectText selectText
     * @param project project
     * @param agentId agentId
     * @return boolean
     */
    public static boolean validateSelectText(@Nullable String selectText, Project project, String agentId) {
        // Invalid projects and blank or whitespace-only text are rejected before any length check.
        if (ProjectUtils.isInvalidProject(project) || StringUtil.isEmptyOrSpaces(selectText)) {
            return false;
        }
        // The match ignores case, so an agentId of "Workspace" selects
        // MAX_SENDMESSAGE_LENGTH_WORKSPACE; any other id, including null, gets
        // MAX_SENDMESSAGE_LENGTH.
        int maxLength = "workspace".equalsIgnoreCase(agentId)
            ? ConstantUtil.MAX_SENDMESSAGE_LENGTH_WORKSPACE : ConstantUtil.MAX_SENDMESSAGE_LENGTH;
        // validateTextLength reports over-length as true, so the result is negated to mean the
        // text is acceptable.
        return !ChatMessageUtil.validateTextLength(project, selectText, maxLength);
    }
}
