package com.huawei.codemate.codecore.preprocessing.intention.handlers;

import com.huawei.localcore.common.intention.TaskCharacteristics;

/**
 * 场景处理器基类，定义了场景处理器的属性
 */
public abstract class ScenarioHandler {
    /**
     * Null marks the end of the chain; subclasses check it before delegating.
     */
    private ScenarioHandler next; // 代表下一个 Handler

    /**
     * 链表 set 方法
     *
     * @param next 下一个处理器
     */
    public void setNext(ScenarioHandler next) {
        this.next = next;
    }

    /**
     * 链表 get 方法
     *
     * @return ScenarioHandler
     */
    public ScenarioHandler getNext() {
        return next;
    }

    /**
     * 处理当前任务
     *
     * @param characteristics 当前任务特征载体
     * @return 处理结果
     */
    public abstract String handle(TaskCharacteristics characteristics);
}
