/*
 * Chains post-processing steps over one CreatePromptResult. Each handler runs its own postProcess
 * on the result and then hands the same object to its next handler, so the steps change one shared
 * result in link order. A chain is built by calling addNextHandler link by link. Because that call
 * returns the added handler, calls can be strung together. Subclasses get the project for PSI work
 * and a shared language constant for parsing prompt text.
 */
package com.huawei.snap.chat.ux.ability.handler;

import com.huawei.ace.language.psi.lang.ExtendTypeScriptLanguage;
import com.huawei.snap.chat.exception.ChatException;
import com.huawei.snap.chat.ux.createview.model.CreatePromptResult;
import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 后置处理的抽象类
 *
 */
public abstract class AbstractPostProcessHandler {
    /**
     * 日志类，用于日志打印
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractPostProcessHandler.class);

    /**
     * Language used by subclasses when they parse prompt text into temporary PSI files.
     */
    protected static final Language TYPE_SCRIPT = ExtendTypeScriptLanguage.INSTANCE;

    /**
     * 执行后置处理的工程对象
     */
    protected final Project project;

    /**
     * 当前处理对象的下一个处理对象
     */
    private AbstractPostProcessHandler nextHandler;

    /**
     * 构造方法，不允许使用<code>new</code>来创建对象
     *
     * @param project 执行后置处理的工程对象
     */
    public AbstractPostProcessHandler(Project project) {
        this.project = project;
    }

    /**
     * 添加后续的构建目标
     *
     * @param nextHandler 后续的构建目标引用
     * @return 后续处理对象的引用
     * @throws ChatException 添加的后续构建目标为空时抛出的异常
     */
    public AbstractPostProcessHandler addNextHandler(
        AbstractPostProcessHandler nextHandler) throws ChatException {
        // Only this method rejects null; setNextHandler accepts null and can end or cut the chain.
        if (nextHandler == null) {
            throw new ChatException(null,
                "The next post-processing handler is null.");
        }
        setNextHandler(nextHandler);
        // Returning the added handler lets links be strung together:
        // a.addNextHandler(b).addNextHandler(c) gives a, then b, then c.
        return nextHandler;
    }

    /**
     * 后置构建的入口函数
     *
     * @param promptResult 后置构建处理的实体对象
     */
    public void process(CreatePromptResult promptResult) {
        // A null result stops the whole chain, so later handlers do not run either.
        if (promptResult == null) {
            LOGGER.warn("The prompt result to be processed is null.");
            return;
        }

        // This handler's own step runs before the hand-off, so later handlers see its changes.
        postProcess(promptResult);

        // 下一个后处理的构建
        if (nextHandler == null) {
            LOGGER.warn("Chain call post-processing is complete.");
            return;
        }
        // Recursive call, so every link adds one stack frame.
        nextHandler.process(promptResult);
    }

    /**
     * 后置构建抽象方法，不同的子类实现不同的后置构建需求
     *
     * @param promptResult 后置构建处理的实体对象
     */
    protected abstract void postProcess(CreatePromptResult promptResult);

    /**
     * 设置下一阶段的后续处理对象
     *
     * @param nextHandler 后续处理对象的引用
     */
    public void setNextHandler(AbstractPostProcessHandler nextHandler) {
        this.nextHandler = nextHandler;
    }

    /**
     * 获取下一阶段的后续处理对象
     *
     * @return 后续处理对象的引用
     */
    public AbstractPostProcessHandler getNextHandler() {
        return nextHandler;
    }
}
