package com.huawei.extension.service;

import com.huawei.cloud.hicode.common.hwuser.HwUser;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.extension.model.UserInfo;
import com.intellij.openapi.application.ApplicationManager;

/**
 * The extension mode's view of the plug-in's sign-in: whether the user is signed in, who, and the token to send.
 */
public class LoginServiceLocal {
    /**
     * An application service, so there is one instance for the whole IDE, not one per project.
     */
    public static LoginServiceLocal getInstance() {
        return ApplicationManager.getApplication().getService(LoginServiceLocal.class);
    }

    public boolean isLogin() {
        return LoginService.getInstance().isLogin();
    }

    /**
     * Builds a new object on each call. It is a snapshot and does not follow a later sign-in or
     * sign-out.
     */
    public UserInfo getUserInfo() {
        LoginService loginService = LoginService.getInstance();
        return new UserInfo(loginService.getUserId(), loginService.getUserName());
    }

    public String getAuthToken() {
        return LoginService.getInstance().getToken();
    }

    /**
     * Only the account name is filled, taken from the signed-in user name. Every other field stays
     * as a new HwUser leaves it.
     */
    public HwUser getHWUser() {
        HwUser hwUser = new HwUser();
        hwUser.setsAMAccountName(LoginService.getInstance().getUserName());
        return hwUser;
    }
}
