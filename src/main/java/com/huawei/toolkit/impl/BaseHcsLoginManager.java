/*
 * Login manager for the HCS plugin. Login info comes from the HcsLoginInfo singleton, and logout
 * goes to one of two services chosen by the saved login state.
 */
package com.huawei.toolkit.impl;

import com.huawei.toolkit.api.ToolkitLoginManager;
import com.huawei.toolkit.api.domain.LoginInfo;
import com.huawei.toolkit.bean.HcsLoginInfo;
import com.huawei.toolkit.service.HcsService;
import com.huawei.toolkit.service.HcsThirdService;
import com.huawei.toolkit.state.HcsToolkitLoginState;

import io.reactivex.rxjava3.core.Observable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 华为云登录API基础实现
 *
 */
public class BaseHcsLoginManager implements ToolkitLoginManager {
    private static final Logger log = LoggerFactory.getLogger(BaseHcsLoginManager.class);

    @Override
    public Observable<LoginInfo> getLoginInfos() {
        return HcsLoginInfo.getInstance().getLoginInfo();
    }

    @Override
    public void logout() {
        // The useThirdFirst flag picks the service: when true only HcsThirdService logs out,
        // otherwise only HcsService does, and the other is left untouched.
        final boolean isThird = HcsToolkitLoginState.getInstance().isUseThirdFirst();
        if (isThird) {
            HcsThirdService.getInstance().logout();
        } else {
            HcsService.getInstance().logout();
        }
        log.info("Logout by BaseHcsLoginManager");
    }
}
