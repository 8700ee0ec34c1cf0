/*
 * Loads the plugin's icons from classpath resources in dark and light variants and hands out the
 * one that suits the current theme. The login-status icons are grouped into two maps keyed by
 * PluginStatus, and callers choose between the maps by theme themselves. The other getters compare
 * UiUtils.getThemeColor() with "dark" on each call and return the dark or light constant.
 */
package com.huawei.codeelf.common.statusbar;

import com.huawei.codeelf.common.util.UiUtils;
import com.intellij.openapi.util.IconLoader;

import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;

/**
 * Provide icons class
 */
public class IconProvider {
    /**
     * Filled only in the static block below. IN_LOGIN_PROGRESS has no entry, so looking it up
     * returns null in both maps.
     */
    public static final Map<PluginStatus, Icon> loginStatusIconDarkMap = new HashMap<>();
    public static final Map<PluginStatus, Icon> loginStatusIconLightMap = new HashMap<>();


    /**
     * Status icons stay private and are reached through the two maps or the login getters. Paths
     * start with a slash, so they resolve from the classpath root through IconProvider's class.
     */
    private static final Icon LOGIN_SUCCESS_DARK = IconLoader.getIcon("/icons/dark/login.svg", IconProvider.class);
    private static final Icon LOGIN_FAILED_DARK = IconLoader.getIcon("/icons/dark/logout.svg", IconProvider.class);
    private static final Icon DISABLE_DARK = IconLoader.getIcon("/icons/dark/disable.svg", IconProvider.class);

    private static final Icon LOGIN_SUCCESS_LIGHT = IconLoader.getIcon("/icons/light/login.svg", IconProvider.class);
    private static final Icon LOGIN_FAILED_LIGHT = IconLoader.getIcon("/icons/light/logout.svg", IconProvider.class);
    private static final Icon DISABLE_LIGHT = IconLoader.getIcon("/icons/light/disable.svg", IconProvider.class);

    public static final Icon HOT_KEY_ICON_DARK = IconLoader.getIcon("/icons/dark/hotkey.svg", IconProvider.class);
    public static final Icon FEEDBACK_ICON_DARK = IconLoader.getIcon("/icons/dark/problemFeedback.svg",
            IconProvider.class);
    public static final Icon SETTINGS_ICON_DARK = IconLoader.getIcon("/icons/dark/setting.svg", IconProvider.class);
    public static final Icon PLUGIN_DOC_ICON_DARK = IconLoader.getIcon("/icons/dark/pluginDoc.svg",
            IconProvider.class);
    public static final Icon USER_SIGN_IN_DARK = IconLoader.getIcon("/icons/dark/sign.svg", IconProvider.class);
    /**
     * Unlike the other icons, the JDK upgrade icon is a PNG in both themes.
     */
    public static final Icon JDK_UPGRADE_ICON_DARK = IconLoader.getIcon("/icons/dark/jdkUpgrade.png",
            IconProvider.class);

    public static final Icon HOT_KEY_ICON_LIGHT = IconLoader.getIcon("/icons/light/hotkey.svg", IconProvider.class);
    public static final Icon FEEDBACK_ICON_LIGHT = IconLoader.getIcon("/icons/light/problemFeedback.svg",
            IconProvider.class);
    public static final Icon SETTINGS_ICON_LIGHT = IconLoader.getIcon("/icons/light/setting.svg", IconProvider.class);
    public static final Icon PLUGIN_DOC_ICON_LIGHT = IconLoader.getIcon("/icons/light/pluginDoc.svg",
            IconProvider.class);
    public static final Icon USER_SIGN_IN_LIGHT = IconLoader.getIcon("/icons/light/sign.svg", IconProvider.class);
    public static final Icon JDK_UPGRADE_ICON_LIGHT = IconLoader.getIcon("/icons/light/jdkUpgrade.png",
            IconProvider.class);

    /**
     * Any theme value other than this exact string, including null, selects the light icons.
     */
    private static final String DARK_THEME = "dark";

    static {
        // Runs once when the class initializes, so the maps are filled before any caller can read
        // them.
        loginStatusIconDarkMap.put(PluginStatus.LOGIN, LOGIN_SUCCESS_DARK);
        loginStatusIconDarkMap.put(PluginStatus.LOGOUT, LOGIN_FAILED_DARK);
        loginStatusIconDarkMap.put(PluginStatus.DISABLE, DISABLE_DARK);

        loginStatusIconLightMap.put(PluginStatus.LOGIN, LOGIN_SUCCESS_LIGHT);
        loginStatusIconLightMap.put(PluginStatus.LOGOUT, LOGIN_FAILED_LIGHT);
        loginStatusIconLightMap.put(PluginStatus.DISABLE, DISABLE_LIGHT);
    }

    /**
     * get login Icon dark
     *
     * @return {@link Icon }
     */
    public static Icon getLoginIconDark() {
        // Always the dark login icon, whatever the current theme; the caller chooses between this
        // and getLoginIconLight.
        return LOGIN_SUCCESS_DARK;
    }

    /**
     * get login Icon light
     *
     * @return {@link Icon }
     */
    public static Icon getLoginIconLight() {
        return LOGIN_SUCCESS_LIGHT;
    }

    /**
     * Get icon <i>hot key</i>
     *
     * @return icon {@link Icon}
     */
    public static Icon getHotKeyIcon() {
        // The theme is read on every call, so a theme switch shows up the next time an icon is
        // requested.
        return DARK_THEME.equals(UiUtils.getThemeColor()) ? HOT_KEY_ICON_DARK : HOT_KEY_ICON_LIGHT;
    }

    /**
     * Get icon <i>question feedback</i>
     *
     * @return icon {@link Icon}
     */
    public static Icon getFeedbackIcon() {
        return DARK_THEME.equals(UiUtils.getThemeColor()) ? FEEDBACK_ICON_DARK : FEEDBACK_ICON_LIGHT;
    }

    /**
     * Get icon <i>settings</i>
     *
     * @return icon {@link Icon}
     */
    public static Icon getSettingsIcon() {
        return DARK_THEME.equals(UiUtils.getThemeColor()) ? SETTINGS_ICON_DARK : SETTINGS_ICON_LIGHT;
    }

    /**
     * get plugin doc icon
     *
     * @return {@link Icon }
     */
    public static Icon getPluginDocIcon() {
        return DARK_THEME.equals(UiUtils.getThemeColor()) ? PLUGIN_DOC_ICON_DARK : PLUGIN_DOC_ICON_LIGHT;
    }

    /**
     * get sign in icon
     *
     * @return {@link Icon }
     */
    public static Icon getSignInIcon() {
        return DARK_THEME.equals(UiUtils.getThemeColor()) ? USER_SIGN_IN_DARK : USER_SIGN_IN_LIGHT;
    }

    /**
     * get jdk upgrade icon
     *
     * @return {@link Icon }
     */
    public static Icon getJdkUpgradeIcon() {
        return DARK_THEME.equals(UiUtils.getThemeColor()) ? JDK_UPGRADE_ICON_DARK : JDK_UPGRADE_ICON_LIGHT;
    }
}
