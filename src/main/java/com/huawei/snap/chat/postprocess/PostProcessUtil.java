/*
 * Routes a finished chat stream to its post-processing step by ChatStreamProcessType. The same
 * class also answers whether a type renders its stream, its stages and its dotting, and picks the
 * type from the menu task, agent and request body. Some branches end in the callback, while others
 * hand the callback to another processor or finish with a success dotting report and never call
 * it.
 */
package com.huawei.snap.chat.postprocess;

import com.huawei.snap.chat.agent.AgentService;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.components.ChatInStreamParameters;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.components.ChatMessageService;
import com.huawei.snap.chat.model.MenuTaskEnum;
import com.huawei.snap.chat.model.QuestionBodyData;
import com.huawei.snap.codebasecore.service.CodeBaseService;
import com.huawei.snap.dotting.model.RequestStatusType;
import com.intellij.openapi.project.Project;

import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 对话流后处理工具类
 *
 */
public class PostProcessUtil {
    private static final Logger log = LoggerFactory.getLogger(PostProcessUtil.class);

    /**
     * Post process
     * @param project project
     * @param chatMessageManager Manage the data for sending messages
     * @param parameters ChatInStreamParameters
     * @param callBack call back
     */
    public static void postProcess(Project project, ChatMessageManager chatMessageManager,
                                   ChatInStreamParameters parameters, Consumer<ChatInStreamParameters> callBack) {
        ChatStreamProcessType processType = parameters.chatStreamProcessType;
        log.info("[Post Process] Post process for processType: {}", processType);
        // UT generation passes the callback to UTPostProcessUtil, which decides when to continue.
        if (ChatStreamProcessType.UT_POST_PROCESS.equals(processType)) {
            UTPostProcessUtil.getInstance(project).postProcess(parameters, chatMessageManager,callBack);
        } else if (ChatStreamProcessType.WORKSPACE_KEYWORD_EXTRACT_PROCESS.equals(processType)) {
            WorkspaceChatUtil.addWorkspaceRoundTwoTask(project, parameters.lastestChatMessage);
            parameters.requestDottingInfo.setRequestStatus(RequestStatusType.SUCCESS);
            ChatMessageService.getInstance().dotChatRequest(project, parameters.requestDottingInfo, false, false);
        } else if (ChatStreamProcessType.WORKSPACE_PROJECT_TREE_PROCESS.equals(processType)) {
            callBack.accept(parameters);
        } else if (ChatStreamProcessType.WORKSPACE_PROJECT_CODE_PROCESS.equals(processType)) {
            WorkspaceNewUtil.getInstance(project).codeGenerateProcess(parameters, callBack);
            parameters.requestDottingInfo.setRequestStatus(RequestStatusType.SUCCESS);
            ChatMessageService.getInstance().dotChatRequest(project, parameters.requestDottingInfo, false, false);
        } else if (ChatStreamProcessType.COMPLEX_AGENT_PROCESS.equals(processType)) {
            AgentService.getInstance(project).postProcess(parameters, callBack);
        } else if (ChatStreamProcessType.CODEBASE_FIRST_MESSAGE.equals(processType)) {
            CodeBasePostProcessUtil.sendCodebaseSecondMessage(project, chatMessageManager,parameters, callBack);
        } else {
            callBack.accept(parameters);
        }
    }

    /**
     * should render stream
     * @param processType processType
     * @return true/false
     */
    public static boolean shouldRenderStream(ChatStreamProcessType processType) {
        // Six types stream their answer to the view. UT_POST_PROCESS, BATCH_UT_PROCESS,
        // WORKSPACE_KEYWORD_EXTRACT_PROCESS and WORKSPACE_PROJECT_CODE_PROCESS do not.
        return processType == ChatStreamProcessType.NORMAL_CHAT_PROCESS ||
                processType == ChatStreamProcessType.WORKSPACE_CHAT_PROCESS ||
                processType == ChatStreamProcessType.WORKSPACE_PROJECT_TREE_PROCESS ||
                processType == ChatStreamProcessType.COMPLEX_AGENT_PROCESS ||
                processType == ChatStreamProcessType.CODEBASE_FIRST_MESSAGE ||
                processType == ChatStreamProcessType.CODEBASE_SECOND_MESSAGE;
    }

    /**
     * should render stage
     * @param processType processType
     * @return true/false
     */
    public static boolean shouldRenderStage(ChatStreamProcessType processType) {
        // Only keyword extraction hides its stages, and every other type, null included, shows
        // them.
        return processType != ChatStreamProcessType.WORKSPACE_KEYWORD_EXTRACT_PROCESS;
    }

    /**
     * rendering if required
     * @param processType the type of process
     * @return true/false
     */
    public static boolean shouldDotRender(ChatStreamProcessType processType) {
        // Keyword extraction, project code generation and complex agent are left out because their
        // post-processing either reports dotting itself or hands the flow to another processor.
        return processType != ChatStreamProcessType.WORKSPACE_KEYWORD_EXTRACT_PROCESS &&
                processType != ChatStreamProcessType.WORKSPACE_PROJECT_CODE_PROCESS &&
                processType != ChatStreamProcessType.COMPLEX_AGENT_PROCESS;
    }

    /**
     * was used to determine the type of chatstream process
     * @param project Running ide project
     * @param menuTask the type of task
     * @param agentId agentId
     * @param language language
     * @param body QuestionBodyData
     * @return the enum of chat stream process type
     */
    public static ChatStreamProcessType chatStreamProcessType(Project project, String menuTask, String agentId, String language, QuestionBodyData body) {
        // The checks run in order and the first match wins. UT post-processing also needs an empty
        // master body, and otherwise UT tasks fall through to the later checks.
        if (MenuTaskEnum.isUT(menuTask)
                && UTPostProcessUtil.getInstance(project).shouldRenderAfterPostProcess(language, menuTask) && body.getMasterBody().isEmpty()) {
            return ChatStreamProcessType.UT_POST_PROCESS;
        } else if (WorkspaceChatUtil.isWorkspaceChat(menuTask, agentId)) {
            return WorkspaceChatUtil.getWorkspaceChatRound(menuTask, agentId, body.getTaskParameters());
        } else if (MenuTaskEnum.PROJECT_CODE_GENERATE.getType().equals(menuTask)) {
            return ChatStreamProcessType.WORKSPACE_PROJECT_CODE_PROCESS;
        } else if (AgentUtil.isAgentProcessType(project, agentId)) {
            // complex agent
            return ChatStreamProcessType.COMPLEX_AGENT_PROCESS;
        } else if (MenuTaskEnum.CHAT.getType().equals(menuTask) || MenuTaskEnum.EXPLAIN.getType().equals(menuTask)) {
            // checkIsCodebase returns 1 for a first codebase round and 2 for a second. Any other
            // value, like any task other than CHAT or EXPLAIN, ends in NORMAL_CHAT_PROCESS.
            switch (CodeBaseService.getInstance().checkIsCodebase(project, body.getTaskParameters())) {
                case 1:
                    return ChatStreamProcessType.CODEBASE_FIRST_MESSAGE;
                case 2:
                    return ChatStreamProcessType.CODEBASE_SECOND_MESSAGE;
            }
        }
        return ChatStreamProcessType.NORMAL_CHAT_PROCESS;
    }

}
