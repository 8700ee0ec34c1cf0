/*
 * Process-wide holder for HCS login state: one eagerly created instance wraps a ReplaySubject that
 * keeps only the latest LoginInfo, so a late subscriber immediately receives the current state.
 */
package com.huawei.toolkit.bean;

import com.huawei.toolkit.api.domain.LoginInfo;

import io.reactivex.rxjava3.subjects.ReplaySubject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HCS登录信息类
 */
public class HcsLoginInfo {
    private static final Logger log = LoggerFactory.getLogger(HcsLoginInfo.class);
    private static final HcsLoginInfo INSTANCE = new HcsLoginInfo();

    private final ReplaySubject<LoginInfo> loginInfo;

    private HcsLoginInfo() {
        // 长度为1，只保留最新的登录信息
        this.loginInfo = ReplaySubject.createWithSize(1);
        // Subscribed in the constructor, so every value pushed through addLoginInfo is logged with
        // its user name and login flag.
        loginInfo.subscribe(userInfo -> log.info("HCS login status change message received, the login status" + " for user {} is: {}",
                userInfo.getUserName(), userInfo.isLogin()));
    }

    /**
     * 获取HcsLoginInfo实例：HcsLoginInfo结果
     *
     * @return hcsloginInfo
     */
    public static HcsLoginInfo getInstance() {
        return INSTANCE;
    }

    /**
     * 添加LoginInfo
     *
     * @param loginInfo LoginInfo
     */
    public void addLoginInfo(LoginInfo loginInfo) {
        // Replaces the single buffered value and delivers it to all current subscribers.
        this.loginInfo.onNext(loginInfo);
    }

    /**
     * 获取
     *
     * @return 返回登录信息
     */
    public ReplaySubject<LoginInfo> getLoginInfo() {
        return this.loginInfo;
    }
}
