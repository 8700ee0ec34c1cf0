/*
 * Lists the states in which a generate-test action is or is not usable. Each constant carries
 * user-facing text looked up through I18nBundle by message key. The lookup runs once per constant
 * when the enum class is initialized, not each time the text is read.
 */
package com.huawei.utcore.arkts.bean;

import com.huawei.utcore.common.i18n.I18nBundle;

/**
 * 生成测试action是否可用
 */
public enum ChatActionAvailableEnum {

    /**
     * 支持场景
     */
    SUPPORTED(I18nBundle.message("supported.scenarios")),

    /**
     * 请选中有效方法
     */
    NO_VALID_METHOD(I18nBundle.message("ut.select.valid.tip")),

    /**
     * Java-未选中有效方法
     */
    NO_VALID_JAVA_METHOD(I18nBundle.message("java.select.valid.method.tip")),

    /**
     * Python - 未选中有效方法
     */
    NO_VALID_PYTHON_METHOD(I18nBundle.message("python.select.valid.method.tip")),

    /**
     * 请等待Chat面板加载完成
     */
    WAIT_CHAT_LOAD(I18nBundle.message("wait.chat.load.tip")),

    /**
     * 请打开文件并选中文本
     */
    NOT_SELECT_EDITOR(I18nBundle.message("open.editor.and.select.text.tip")),

    /**
     * 请选中文本
     */
    NOT_SELECT_TEXT(I18nBundle.message("select.text.tip")),

    /**
     * 请选中不为空的文本
     */
    NOT_EMPTY_TEXT(I18nBundle.message("select.not.empty.text.tip")),

    /**
     * 请等待Chat面板初始化完成
     */
    WAIT_CHAT_INIT(I18nBundle.message("wait.chat.init.tip")),

    /**
     * 请等待Chat面板完成回答
     */
    WAIT_CHAT_DONE(I18nBundle.message("wait.chat.done.tip")),

    /**
     * 需要安装Python插件
     */
    NO_INSTALLED_PYTHON_PLUGIN(I18nBundle.message("install.python.plugin.tip")),

    /**
     * 没有测试类文件
     */
    NO_TEST_CLASS_FILE(I18nBundle.message("no.test.class.file")),

    /**
     * JavaScript-未选中正确函数
     */
    NO_VALID_JAVA_SCRIPT_FUNCTION(I18nBundle.message("javascript.select.valid.function.tip"));

    /**
     * Holds the resolved text rather than the message key, fixed for the life of the constant.
     */
    private final String description;

    /**
     * Runs once per constant during class initialization, receiving the I18nBundle result.
     */
    ChatActionAvailableEnum(String description) {
        this.description = description;
    }

    /**
     * Returns the stored text; no lookup happens on each call.
     */
    public String getDescription() {
        return description;
    }

}
