package com.huawei.snap.code.editor;

import com.intellij.openapi.application.ApplicationManager;

/**
 * Application-level holder of flags for how a completion was accepted: Tab key, panel button or
 * menu button.
 */
public class EditorApplyManager {

    /**
     * Boxed but never null, since each starts false and the setters take primitives.
     */
    private Boolean useTab = false;
    private Boolean usePanelAcceptButton = false;
    private Boolean useMenuAcceptButton = false;

    /**
     * 获取当前对象的实例。
     *
     * @return 当前对象的实例
     */
    public static EditorApplyManager getInstance() {
        return ApplicationManager.getApplication().getService(EditorApplyManager.class);
    }

    /**
     * 设置是否使用 Tab 的标志。
     *
     * @param flag 是否使用 Tab
     */
    public void setUseTab(boolean flag) {
        this.useTab = flag;
    }

    /**
     * 获取是否使用 Tab 的标志
     *
     * @return 如果使用 Tab 则返回 true，否则返回 false
     */
    public boolean getUseTab() {
        return this.useTab;
    }

    /**
     * 设置是否使用面板接受按钮的标志
     *
     * @param flag 是否使用面板接受按钮（true表示使用，false表示不使用）
     */
    public void setUsePanelAcceptButton(boolean flag) {
        this.usePanelAcceptButton = flag;
    }

    /**
     * 获取使用面板接受按钮的标志
     *
     * @return true表示使用面板接受按钮，false表示不使用面板接受按钮
     */
    public boolean getUsePanelAcceptButton() {
        return this.usePanelAcceptButton;
    }

    /**
     * 设置是否使用菜单确认按钮。
     *
     * @param flag 是否使用菜单确认按钮，true表示使用，false表示不使用
     */
    public void setUseMenuAcceptButton(boolean flag) {
        this.useMenuAcceptButton = flag;
    }

    /**
     * 获取是否使用菜单接受按钮的标志位
     *
     * @return true 表示使用菜单接受按钮，false 表示不使用菜单接受按钮
     */
    public boolean getUseMenuAcceptButton() {
        return this.useMenuAcceptButton;
    }
}
