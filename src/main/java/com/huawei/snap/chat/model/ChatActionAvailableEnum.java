/*
 * Lists the outcomes of checking whether a chat command can run: SUPPORTED, or a reason it cannot,
 * each paired with a localized message. Apart from SUPPORTED, the constants name a missing
 * selection, an invalid method or function for one language, a missing plugin or test class, or a
 * chat that is still loading, initializing or busy.
 */
package com.huawei.snap.chat.model;

import com.huawei.codeelf.common.i18n.I18nBundle;

/**
 * 判断命令是否可用的枚举类
 */
public enum ChatActionAvailableEnum {
    /**
     * 支持的场景
     */
    SUPPORTED(I18nBundle.message("supported.scenarios")),

    /**
     * 无效方法
     */
    NO_VALID_METHOD(I18nBundle.message("ut.select.valid.tip")),

    /**
     * 无效java方法
     */
    NO_VALID_JAVA_METHOD(I18nBundle.message("java.select.valid.method.tip")),

    /**
     * 无效python方法
     */
    NO_VALID_PYTHON_METHOD(I18nBundle.message("python.select.valid.method.tip")),

    /**
     * 选择一个完整的python function
     */
    SELECT_FULL_PYTHON_FUNCTION(I18nBundle.message("python.select.full.function.tip")),

    /**
     * 无效go方法
     */
    NO_VALID_GO_METHOD(I18nBundle.message("go.select.valid.method.tip")),

    /**
     * 会话加载
     */
    WAIT_CHAT_LOAD(I18nBundle.message("wait.chat.load.tip")),

    /**
     * 未选择编辑器
     */
    NOT_SELECT_EDITOR(I18nBundle.message("open.editor.and.select.text.tip")),

    /**
     * 未选择代码文本
     */
    NOT_SELECT_TEXT(I18nBundle.message("select.text.tip")),

    /**
     * 选中内容不为空
     */
    NOT_EMPTY_TEXT(I18nBundle.message("select.not.empty.text.tip")),

    /**
     * 会话初始化
     */
    WAIT_CHAT_INIT(I18nBundle.message("wait.chat.init.tip")),

    /**
     * 会话完成再操作
     */
    WAIT_CHAT_DONE(I18nBundle.message("wait.chat.done.tip")),

    /**
     * 输入框内请求生成结束再操作
     */
    WAIT_INLINE_CHAT_END(I18nBundle.message("chat.wait.inline.chat.end")),

    /**
     * 安装Python插件
     */
    NO_INSTALLED_PYTHON_PLUGIN(I18nBundle.message("install.python.plugin.tip")),

    /**
     * 未找到Java测试类
     */
    NO_TEST_CLASS_FILE(I18nBundle.message("no.test.class.file")),

    /**
     * 无效JavaScript方法
     */
    NO_VALID_JAVA_SCRIPT_FUNCTION(I18nBundle.message("javascript.select.valid.function.tip"));

    /**
     * Each description is the result of I18nBundle.message, taken once when the enum class is
     * initialized; getDescription returns that stored string and does not look the key up again.
     */
    private final String description;

    ChatActionAvailableEnum(String description) {
        this.description = description;
    }

    /**
     * SUPPORTED carries a message as well, so a caller can show the description of any result
     * without handling success separately.
     */
    public String getDescription() {
        return description;
    }
}
