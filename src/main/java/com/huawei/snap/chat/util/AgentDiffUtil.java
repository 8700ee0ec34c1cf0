/*
 * Decides whether a chat response may show a diff view, based on the agent type, the diff preview
 * flag and the current mode's write support.
 */
package com.huawei.snap.chat.util;

import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.components.ChatInStreamParameters;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.EnvironmentDetails;
import com.huawei.snap.chat.tool.check.ModelSupportToolsEnum;

/**
 * 确定是否可以展示diff
 *
 */
public class AgentDiffUtil {


    /**
     * 判断是否显示diff界面
     * @param agentId 智能体id
     * @param parameters 智能体入参
     * @param chatMessage 对话消息
     * @return true 可以显示
     */
    public static boolean isShowDiff(String agentId, ChatInStreamParameters parameters, ChatMessage chatMessage) {
        // Checked first, so this agent gets false even if isCodeAgent would also accept it.
        if (AgentUtil.isGTSCodeAgent(agentId)) {
            return false;
        }
        if (AgentUtil.isCodeAgent(agentId)) {
            // Code agents show a diff only with preview enabled and when the current mode supports
            // writes for this message; all other agents always get true.
            if (parameters.diffViewPreview) {
                // The task parameters must hold an EnvironmentDetails under this key, otherwise
                // the cast or getCurrentMode fails.
                EnvironmentDetails environmentDetails = (EnvironmentDetails) parameters.body.
                        getTaskParameters().get("environmentDetails");
                return ModelSupportToolsEnum.checkWriteIsSupport(environmentDetails.getCurrentMode(),
                        chatMessage.getValue());
            }
            return false;
        }
        return true;
    }

}
