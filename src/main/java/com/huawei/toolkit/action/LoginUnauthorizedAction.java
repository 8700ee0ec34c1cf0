/*
 * Action that opens CommonConstants.IAM_AUTHORIZATION_URL in the default browser through the
 * platform BrowserUtil.
 */
package com.huawei.toolkit.action;

import com.huawei.toolkit.constants.CommonConstants;
import com.intellij.ide.BrowserUtil;
import com.intellij.openapi.actionSystem.AnActionEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 未授权跳转登录动作
 */
public class LoginUnauthorizedAction extends MyAnAction{
    /**
     * 构造登录未授权操作对象
     *
     * @param text 登录未授权操作
     */
    public LoginUnauthorizedAction(@Nullable String text) {
        super(text);
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent anActionEvent) {
        // Takes nothing from the event, so every click opens the same fixed address.
        BrowserUtil.browse(CommonConstants.IAM_AUTHORIZATION_URL);
    }
}
