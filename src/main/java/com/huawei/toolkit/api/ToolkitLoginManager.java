/*
 * Login contract that publishes login state as an Observable stream and offers logout.
 */
package com.huawei.toolkit.api;

import com.huawei.toolkit.api.domain.LoginInfo;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.ReplaySubject;

/**
 * Toolkit提供的登录管理
 */
public interface ToolkitLoginManager {
    @Deprecated
    default ReplaySubject<? extends LoginInfo> getLoginInfo() {
        // Raw cast: getLoginInfos() must actually return a ReplaySubject, or this throws
        // ClassCastException.
        return (ReplaySubject) getLoginInfos();
    }

    /**
     * 获取登录管理信息
     * @return 返回登录信息
     */
    Observable<LoginInfo> getLoginInfos();

    /**
     * 注销
     */
    void logout();
}
