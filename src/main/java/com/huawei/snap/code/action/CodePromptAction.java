package com.huawei.snap.code.action;

/**
 * 标识编码提示快捷键
 *
 */
public interface CodePromptAction {
}
