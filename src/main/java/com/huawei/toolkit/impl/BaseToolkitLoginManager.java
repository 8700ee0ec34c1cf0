/*
 * Login API for the non-HCS plugin. Login info and logout both go to the LoginService singleton,
 * and a log line is written after logout.
 */
package com.huawei.toolkit.impl;

import com.huawei.toolkit.api.ToolkitLoginManager;
import com.huawei.toolkit.api.domain.LoginInfo;
import com.huawei.toolkit.service.LoginService;

import io.reactivex.rxjava3.core.Observable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 登录API的基础实现类
 *
 */
public class BaseToolkitLoginManager implements ToolkitLoginManager {
    private static final Logger log = LoggerFactory.getLogger(BaseToolkitLoginManager.class);

    @Override
    public Observable<LoginInfo> getLoginInfos() {
        return LoginService.getInstance().getLoginInfo();
    }

    @Override
    public void logout() {
        LoginService.getInstance().logout();
        // Written only if LoginService.logout returns without throwing.
        log.info("Logout by BaseToolkitLoginManager");
    }
}
