/*
 * Declares a message-bus topic whose subscribers receive, through onFlagChanged, the
 * WorkFlowContext for the coverage-finished notification.
 */
package com.huawei.utcore.java.agent.topic;

import com.huawei.utcore.java.agent.bean.WorkFlowContext;
import com.intellij.util.messages.Topic;

public interface CoverageFinishedTopic {
    Topic<CoverageFinishedTopic> TOPIC = Topic.create("ut-core-coverage-finish.topic",
            CoverageFinishedTopic.class);

    /**
     * 接收覆盖率完成消息
     * @param workFlowContext 上下文
     */
    void onFlagChanged(WorkFlowContext workFlowContext);
}
