package com.huawei.snap.chat.listener;

import com.intellij.util.messages.Topic;

/**
 * 在即将流式回答的监听
 *
 */
public interface StreamAnswerListener {
    /**
     * 提问
     */
    String ADD_QUESTION_NAME = "topic_add_question";

    /**
     * 添加问题后的topic
     */
    Topic<StreamAnswerListener> TOPIC_ADD_QUESTION = Topic.create(ADD_QUESTION_NAME, StreamAnswerListener.class);

    /**
     * 问达后的回调
     *
     * @param isHistory 是否为历史
     */
    void afterQuestion(boolean isHistory);
}
