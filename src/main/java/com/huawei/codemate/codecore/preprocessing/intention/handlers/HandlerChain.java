package com.huawei.codemate.codecore.preprocessing.intention.handlers;

import com.huawei.localcore.common.intention.TaskCharacteristics;

import java.util.List;

/**
 * 场景链表类，负责统筹各类头尾相连的 ScenarioHandler
 */
public class HandlerChain {
    private ScenarioHandler head; // 链的头部

    /**
     * 构造函数，构建场景链。注意，handler 的排列是有顺序的，需要按照优先级从高到低依次排列。
     */
    public HandlerChain() {
        // 添加具体的处理器，按优先级排列
        initHandlerChain(List.of(
            new JavaCommentGenHandler(),
            new JavaLineCompletionHandler()
        ));
    }

    /**
     * 初始化 handlerChain
     *
     * @param handlerList handler 列表
     */
    public void initHandlerChain(List<ScenarioHandler> handlerList) {
        // Links each handler to the one after it, so list order is the priority order; the last
        // handler keeps a null next and falls back to general_gen itself.
        for (int i = 1; i < handlerList.size(); i++) {
            handlerList.get(i - 1).setNext(handlerList.get(i)); // 依次设置下一个处理器
        }
        // An empty list throws here, and a chain that is never initialised leaves head null, so
        // handle would fail.
        head = handlerList.get(0); // 设置链的头部
    }

    /**
     * 判定当前任务的类型
     *
     * @param characteristics 当前任务特征载体
     * @return 指令
     */
    public String handle(TaskCharacteristics characteristics) {
        // Only head is called; each handler decides whether to answer or pass along via getNext.
        return head.handle(characteristics); // 开始处理
    }
}
