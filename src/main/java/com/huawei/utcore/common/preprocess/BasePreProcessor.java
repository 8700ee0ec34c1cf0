package com.huawei.utcore.common.preprocess;

import com.huawei.utcore.common.bean.BaseContextInfo;
import com.huawei.utcore.common.utils.DebugUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

/**
 * pre parse psi
 *
 * @param <C> contextInfo
 * @param <M> sourceMethod
 */
public abstract class BasePreProcessor<C extends BaseContextInfo, M extends PsiElement> {
    // 上下文信息，预分析的核心处理，核心属性
    protected final C contextInfo;

    // psi 元素
    protected final M sourceMethod;

    // 项目信息
    protected final Project project;

    // 默认是读Action，这样会加锁
    protected boolean isReadAction = true;

    /**
     * 预分析
     *
     * @param contextInfo contextInfo
     * @param sourceMethod sourceMethod
     */
    public BasePreProcessor(C contextInfo, M sourceMethod) {
        this.contextInfo = contextInfo;
        this.sourceMethod = sourceMethod;
        // The project is read under a read lock because PSI access needs one even during
        // construction.
        this.project = ReadAction.compute(sourceMethod::getProject);
    }

    /**
     * 预解析，核心方法
     */
    public void readActionParse() {
        // Subclasses may clear isReadAction when the caller already holds a read lock or parse
        // takes its own locks; otherwise parse runs without one.
        if (isReadAction) {
            ReadAction.run(this::parse);
        } else {
            parse();
        }
    }

    /**
     * 声明抽象 名为 parse 的方法，具体方法由子类实现，不用每次都包装
     */
    protected abstract void parse();

    /**
     * 统一异常处理
     *
     * @param exception exception
     * @param exceptionName exceptionName
     */
    void handleException(Exception exception, String exceptionName) {
        DebugUtil.debug(exception, exceptionName, project);
    }
}
