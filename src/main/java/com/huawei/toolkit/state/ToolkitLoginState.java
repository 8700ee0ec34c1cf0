/*
 * Stores a remembered-login flag, privacy-statement consent, the chosen login type, a session id
 * and three values named like those in HcsToolkitLoginState, as an application-level IntelliJ
 * persistent component with its own settings file. getInstance returns the shared service; the
 * platform serializes the object getState returns, which is this instance, and feeds saved data
 * back through loadState. The three same-named values here are held and saved apart from the ones
 * in HcsToolkitLoginState.
 */
package com.huawei.toolkit.state;

import com.huawei.toolkit.bean.enumtype.LoginType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.XmlSerializerUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 工具登录信息管理类
 */
@State(name = "com.huawei.toolkit.state.ToolkitLoginState", storages = {@Storage("HuaweiCloudToolkitLoginSettings.xml")})
public class ToolkitLoginState implements PersistentStateComponent<ToolkitLoginState> {
    // These initializers also supply the value for any property missing from the saved file,
    // because the deserialized instance that loadState copies from is built with them.
    private boolean myMemoryStatus = false;

    private boolean isAgreePrivacyStatement = false;

    // Null until a login type is set, so readers of getLoginType must handle null.
    private LoginType loginType = null;

    private String sessionId = null;

    private boolean isMemoryHcs;

    private String hcsDomain;

    private boolean isHcsLogin;

    /**
     * 获取单例
     *
     * @return ToolkitLoginState
     */
    public static ToolkitLoginState getInstance() {
        // Returns the application service, shared by every caller.
        return ApplicationManager.getApplication().getService(ToolkitLoginState.class);
    }

    /**
     * getState
     *
     * @return ToolkitLoginState
     */
    @Nullable
    @Override
    public ToolkitLoginState getState() {
        // Hands the platform this live instance to serialize, so setter changes are saved without
        // a separate copy.
        return this;
    }

    /**
     * loadState
     *
     * @param toolkitLoginState toolkitLoginState
     */
    @Override
    public void loadState(@NotNull ToolkitLoginState toolkitLoginState) {
        // Copies saved values into this instance rather than replacing it, so objects already
        // obtained from getInstance see them.
        XmlSerializerUtil.copyBean(toolkitLoginState, this);
    }

    /**
     * 获取记住登录状态
     *
     * @return boolean
     */
    public boolean isMyMemoryStatus() {
        return myMemoryStatus;
    }

    /**
     * 获取隐私声明是否同意状态
     *
     * @return boolean
     */
    public boolean isAgreePrivacyStatement() {
        return isAgreePrivacyStatement;
    }

    /**
     * 获取登录类型
     *
     * @return LoginType
     */
    public LoginType getLoginType() {
        return loginType;
    }

    /**
     * getSessionId
     *
     * @return String
     */
    public String getSessionId() {
        return sessionId;
    }

    public boolean isMemoryHcs() {
        return isMemoryHcs;
    }

    public String getHcsDomain() {
        return hcsDomain;
    }

    public boolean isHcsLogin() {
        return isHcsLogin;
    }

    /**
     * 设置记住登录状态
     *
     * @param myMemoryStatus
     */
    public void setMyMemoryStatus(boolean myMemoryStatus) {
        this.myMemoryStatus = myMemoryStatus;
    }

    /**
     * 设置隐私声明是否同意状态
     *
     * @param agreePrivacyStatement
     */
    public void setAgreePrivacyStatement(boolean agreePrivacyStatement) {
        // Pairs with isAgreePrivacyStatement to form the bean property agreePrivacyStatement that
        // the serializer reads and writes.
        isAgreePrivacyStatement = agreePrivacyStatement;
    }

    /**
     * 设置登录方式
     *
     * @param loginType
     */
    public void setLoginType(LoginType loginType) {
        this.loginType = loginType;
    }

    /**
     * 设置sessionId
     *
     * @param sessionId
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setMemoryHcs(boolean memoryHcs) {
        isMemoryHcs = memoryHcs;
    }

    public void setHcsDomain(String hcsDomain) {
        this.hcsDomain = hcsDomain;
    }

    public void setHcsLogin(boolean hcsLogin) {
        isHcsLogin = hcsLogin;
    }
}
