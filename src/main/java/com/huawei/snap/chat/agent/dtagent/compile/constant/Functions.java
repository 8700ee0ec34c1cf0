/*
 * Shared lambdas that read user and session state: the user's department from LoginService, and
 * the chat id and init flag from the project's ChatMessageManager.
 */
package com.huawei.snap.chat.agent.dtagent.compile.constant;

import com.huawei.codeelf.common.login.LoginService;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.intellij.openapi.project.Project;

import java.util.function.Function;

public interface Functions {
    /**
     * 获取用户部门
     */
    Function<String, String> DEPART = str -> {
        return LoginService.getInstance().getUserDepart();
    };

    /**
     * 获取会话Id
     */
    Function<Project, String> CHAT_ID = project -> ChatMessageManager.getInstance(project).getMyChatId();

    Function<Project, Boolean> IS_INIT = project -> {
        return ChatMessageManager.getInstance(project).isInit();
    };

}
