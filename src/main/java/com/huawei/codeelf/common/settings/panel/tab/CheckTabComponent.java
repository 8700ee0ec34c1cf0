package com.huawei.codeelf.common.settings.panel.tab;

import com.intellij.openapi.Disposable;

/**
 * 代码检测选项界面组件接口
 */
public interface CheckTabComponent extends Disposable {
    /**
     * 组件显示顺序
     *
     * @return 序号
     */
    int getIndex();

    /**
     * 组件标签名
     *
     * @return 标签名
     */
    String getTitle();

    /**
     * 检测设置是否修改判断
     *
     * @return 是否修改
     */
    boolean isModified();

    /**
     * 应用修改状态数据
     */
    void apply();

    /**
     * 修改状态数据重置到初始化状态
     */
    void reset();
}
