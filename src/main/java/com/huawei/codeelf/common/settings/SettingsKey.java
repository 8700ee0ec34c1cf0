/*
 * Collects string constants used as settings keys: most are fixed strings, while NEWLINE and
 * MODELLEVELATUO come from the message bundle and UT_SA_ENHANCE is built from the plugin ID when
 * the class initializes.
 */
package com.huawei.codeelf.common.settings;

import com.huawei.codeelf.common.CommonBundle;
import com.huawei.codeelf.common.util.PluginInfoUtils;

public class SettingsKey {
    // 换行
    public static final String NEWLINE = CommonBundle.message("settings.newline.key");
    /**
     * Read from the message bundle once at class initialization, so this key's text is whatever
     * the bundle holds at that moment.
     */
    public static final String MODELLEVELATUO = CommonBundle.message("settings.modellevel.key");
    /**
     * Fixed key strings share the SettingsPanel prefix and do not depend on the plugin ID, unlike
     * UT_SA_ENHANCE.
     */
    public static final String RESIDENCETIME = "com.huawei.code.spirit.ui.settings.SettingsPanel.residencetime";
    public static final String DEBOUNCETIMEMIN = "com.huawei.code.spirit.ui.settings.SettingsPanel.debouncetimemin";
    public static final String OPEN_SOURCE_RETRIEVAL = "com.huawei.code.spirit.ui.settings.SettingsPanel.OpenSourceRetrieval";

    // ut补齐开关
    public static final String UT_SA_ENHANCE = PluginInfoUtils.getPluginIdString() + ".use.sa.enhance";
    // 自动代码格式化
    public static final String ENABLEAUTOREFORMATBEFORE = "com.huawei.code.spirit.ui.settings.SettingsPanel.enableautoreformatbefore";
    /**
     * Separate from the before key, so formatting before and after can be switched independently.
     */
    public static final String ENABLEAUTOREFORMATAFTER = "com.huawei.code.spirit.ui.settings.SettingsPanel.enableautoreformatafter";
    // 勿扰模式
    public static final String DO_NOT_DISTURB_MODE = "com.huawei.code.spirit.ui.settings.SettingsPanel.noDisturbMode";
    // 代码工具栏
    public static final String CODE_GEN_TOOLBAR = "com.huawei.code.spirit.ui.settings.SettingsPanel.codeGenToolbarSwitch";
    // 代码快捷键提示
    public static final String CODE_GEN_SHORTCUTS = "com.huawei.code.spirit.ui.settings.SettingsPanel.codeGenShortKeyTipsSwitch";
    // add to chat浮窗
    public static final String ADD_TO_CHAT_OVERLAY = "com.huawei.code.spirit.ui.settings.SettingsPanel.addToChatOverlaySwitch";
}
