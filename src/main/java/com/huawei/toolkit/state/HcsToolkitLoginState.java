/*
 * Keeps a small set of login flags and strings as an application-level IntelliJ persistent
 * component stored in ToolkitLoginSettings.xml. getInstance returns the shared service. The
 * platform calls getState to serialize this same object and loadState to copy saved values into
 * it, so whatever the setters last wrote is what the next save stores.
 */
package com.huawei.toolkit.state;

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
@State(name = "com.huawei.codeelf.toolkit.state.ToolkitLoginState", storages = {@Storage("ToolkitLoginSettings.xml")})
public class HcsToolkitLoginState implements PersistentStateComponent<HcsToolkitLoginState> {
    // Serialized as a bean property through isMemoryHcs and setMemoryHcs, so the stored name
    // follows the accessor pair rather than this field name; the same holds for isHcsLogin.
    private boolean isMemoryHcs;

    private String hcsDomain;

    private String hcsFilePath;

    private boolean isHcsLogin;

    private boolean useThirdFirst;

    private boolean useSingleSignOn;

    private boolean dataMigration;

    /**
     * 获取单例
     *
     * @return HcsToolkitLoginState
     */
    public static HcsToolkitLoginState getInstance() {
        // Looks up the application service, so every caller gets the same instance rather than a
        // new object.
        return ApplicationManager.getApplication().getService(HcsToolkitLoginState.class);
    }

    /**
     * getState
     *
     * @return HcsToolkitLoginState
     */
    @Nullable
    @Override
    public HcsToolkitLoginState getState() {
        // Returning the live object means no snapshot is kept; whatever the fields hold at save
        // time is written.
        return this;
    }

    /**
     * loadState
     *
     * @param hcsToolkitLoginState hcsToolkitLoginState
     */
    @Override
    public void loadState(@NotNull HcsToolkitLoginState hcsToolkitLoginState) {
        // Copies the deserialized values into this instance instead of replacing it, so references
        // already taken from getInstance see the loaded data.
        XmlSerializerUtil.copyBean(hcsToolkitLoginState, this);
    }

    public boolean isMemoryHcs() {
        return isMemoryHcs;
    }

    public String getHcsDomain() {
        return hcsDomain;
    }

    public String getHcsFilePath() {
        return hcsFilePath;
    }

    public boolean isHcsLogin() {
        return isHcsLogin;
    }

    public boolean isUseThirdFirst() {
        return useThirdFirst;
    }

    public boolean isUseSingleSignOn() {
        return useSingleSignOn;
    }

    public boolean isDataMigration() {
        return dataMigration;
    }

    public void setMemoryHcs(boolean memoryHcs) {
        isMemoryHcs = memoryHcs;
    }

    public void setHcsDomain(String hcsDomain) {
        this.hcsDomain = hcsDomain;
    }

    public void setHcsFilePath(String hcsFilePath) {
        this.hcsFilePath = hcsFilePath;
    }

    public void setHcsLogin(boolean hcsLogin) {
        isHcsLogin = hcsLogin;
    }

    public void setUseThirdFirst(boolean useThirdFirst) {
        this.useThirdFirst = useThirdFirst;
    }

    public void setUseSingleSignOn(boolean useSingleSignOn) {
        this.useSingleSignOn = useSingleSignOn;
    }

    public void setDataMigration(boolean dataMigration) {
        this.dataMigration = dataMigration;
    }
}
