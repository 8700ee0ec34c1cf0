/*
 * Declares an application-level service for login, locale, account details and upload file-path
 * settings. Each method has a default that does nothing or returns an empty map or false, so
 * callers work unchanged when an implementation overrides only some methods.
 */
package com.huawei.codeelf.common.service;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.ui.components.JBTextField;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * 登录服务接口
 */
public interface ToolkitService {
    /**
     * 获取登录接口实现
     *
     * @return ToolkitService 登录服务
     */
    static ToolkitService getInstance() {
        // Resolved at application level, so every project gets the same registered implementation.
        return ApplicationManager.getApplication().getService(ToolkitService.class);
    }

    /**
     * 设置国际化
     */
    default void setLocalCoreLanguage(Locale local) {}

    /**
     * 盘古登录方法
     * @param sendMessageConsumer 发送消息的回调函数
     */
    default void loginWithoutToolkit(String messageData, BiConsumer<Project, String> sendMessageConsumer, Project currentProjet) {}

    /**
     * 取消登录
     */
    default void cancelLogin() {}

    /**
     * 获取当前系统用户信息
     * @return 系统用户信息
     */
    default Map<String,Object> getSystemUserInfo() {return new HashMap<>();}

    /**
     * 获取当前idp用户信息
     * @return idp用户信息
     */
    default Map<String,Object> getIdpUserInfo() {return new HashMap<>();}

    /**
     * 获取当前iam用户信息
     * @return iam用户信息
     */
    default Map<String,Object> getIamUserInfo() {return new HashMap<>();}
    /**
     * get ak/sk
     * @return ak/sk
     */
    default Map<String,Object> getAkSkInfo() {return new HashMap<>();}

    /**
     * 初始化文件后缀名
     */
    default void initFilePath(JBTextField filePathField) {}

    /**
     * 设置上传文件后缀名
     */
    default void setHcsFilePath(JBTextField filePathField) {}

    /**
     * 判断文件后缀名是否更改
     *
     * @param filePathField 原始文本
     * @return 是否更改文本
     */
    default boolean isFilePathModified(JBTextField filePathField) {return false;}
}
