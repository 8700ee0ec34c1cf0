package com.huawei.toolkit.server;

import com.intellij.openapi.project.Project;

import java.util.function.BiConsumer;

/**
 * 登录回调函数接口，无返回值
 */
@FunctionalInterface
public interface LoginFunctionInterface {
    /**
     * 执行方法
     *
     * @param accessToken 用户token
     * @param refreshToken 用户的刷新token
     * @param onLoginSuccessful 登录成功后的事件处理 BiConsumer<Project, String>
     * @param project 产生登录的项目 [nullable]
     */
    void accept(
        String accessToken,
        String refreshToken,
        BiConsumer<Project, String> onLoginSuccessful,
        Project project);
}
