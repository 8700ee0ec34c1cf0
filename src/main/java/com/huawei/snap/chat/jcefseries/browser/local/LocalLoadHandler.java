/*
 * Sets up the page's global window variables on every load start, giving the web app host-side
 * settings it reads: platform, release type, locale, font size, themes, login and disclaimer
 * state, and feature flags. Each value is built into a separate JavaScript assignment statement.
 * String settings are wrapped in single quotes; boolean settings are inserted unquoted, so the
 * page sees real true or false. Because the hook fires on each navigation, a reload picks up
 * current settings.
 */
package com.huawei.snap.chat.jcefseries.browser.local;

import com.huawei.codeelf.common.CommonBundle;
import com.huawei.codeelf.common.listener.EnvConfigUtil;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.huawei.codeelf.common.settings.LogLevel;
import com.huawei.codeelf.common.util.I18nUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.UiUtils;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.snap.chat.util.PlatformUtils;
import com.intellij.ide.impl.TrustedProjects;
import com.intellij.openapi.project.Project;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.handler.CefLoadHandlerAdapter;
import org.cef.network.CefRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalLoadHandler extends CefLoadHandlerAdapter {
    private static final Logger log = LoggerFactory.getLogger(LocalLoadHandler.class);
    /**
     * Used only for the workspace trust check at the end of onLoadStart.
     */
    public final Project project;

    public LocalLoadHandler(Project project) {
        this.project = project;
    }

    @Override
    public void onLoadStart(CefBrowser cefBrowser, CefFrame cefFrame, CefRequest.TransitionType transitionType) {
        // method called when navigation is initiated
        log.info("[Snap LoadHandler] [onLoadStart] cefBrowser.getURL()={}, cefFrame.getURL()={}, transitionType.getValue()={}",
            cefBrowser.getURL(), cefFrame.getURL(), transitionType.getValue());
        cefBrowser.executeJavaScript(
            "window.platform = 'Idea';", null, 0
        );
        // Quoted, so a release type R becomes the statement window.versionType = 'R'; and the page
        // receives a string.
        cefBrowser.executeJavaScript(
            "window.versionType = '" + VersionUtil.getReleaseType() + "';", null, 0
        );
        cefBrowser.executeJavaScript(
            "window.staticPath = '';", null, 0
        );
        cefBrowser.executeJavaScript(
                "window.locale = '" + I18nUtil.getLocaleLanguage() + "';", null, 0
        );
        cefBrowser.executeJavaScript(
                "window.fontSize = '" + CodeElfPersistentState.getInstance().fontSize + "';", null, 0
        );
        cefBrowser.executeJavaScript(
                "window.colorTheme = '" + UiUtils.getThemeColor() + "';", null, 0
        );
        cefBrowser.executeJavaScript(
            "window.editorColorTheme = '" + UiUtils.getEditorThemeColor() + "';", null, 0
        );
        // Quoted like the other bundle messages, so the page gets the message text as a string,
        // for example 'true', not a boolean.
        cefBrowser.executeJavaScript(
            "window.isAPIAgentEnable = '" + CommonBundle.message("isAPIAgentEnable") + "';", null, 0
        );
        cefBrowser.executeJavaScript(
            "window.customBrandName = '" + CommonBundle.message("custom.plugin.name") + "';", null, 0
        );
        // Unquoted, so isLogin() returning false yields window.isLogin = false; which is a boolean
        // on the page.
        cefBrowser.executeJavaScript(
                "window.isLogin = " + LoginService.getInstance().isLogin() + ";", null, 0
        );
        cefBrowser.executeJavaScript(
            "window.isAgreeDisclaimer = " + LoginService.getInstance().getServiceStatement() + ";", null, 0
            );
        // if support deveco platform, set this value to true.
        cefBrowser.executeJavaScript(
                "window.isDeveco = " + PluginInfoUtils.supportDevEco() + ";", null, 0
        );

        cefBrowser.executeJavaScript(
            "window.isDevecoPlatform = " + PluginInfoUtils.isDevEco() + ";", null, 0
        );

        cefBrowser.executeJavaScript(
            "window.isCodeBaseEnable = " + PluginInfoUtils.isCodebaseSupport() + ";", null, 0
        );

        cefBrowser.executeJavaScript(
            "window.isSupportWebUrl = " + VersionUtil.isSupportWebUrl() + ";", null, 0
        );

        // The leading empty string adds nothing. The flag is true when either isIDEAVersion() or
        // isPyCharmVersion() is true.
        cefBrowser.executeJavaScript("" +
            "window.isSymbolEnable = " + (PluginInfoUtils.isIDEAVersion() || PluginInfoUtils.isPyCharmVersion()) + ";",
            null,
            0);

        cefBrowser.executeJavaScript(
            "window.isSetRulesEnable = true;", null, 0
        );

        // The config is inserted as a raw JavaScript expression. It must be assigned before the
        // two later statements that add isSupportRules and allowLogger to this object.
        cefBrowser.executeJavaScript(
            "window.mateConfig = " + VersionUtil.getWindowMateConfig() + ";", null, 0
        );
        cefBrowser.executeJavaScript(
            "window.mateConfig.isSupportRules = " + VersionUtil.isSupportRules() + ";", null, 0
        );

        // True only when supportDevEco() is true and isHcs() is false. Either condition failing
        // gives false.
        cefBrowser.executeJavaScript(
            "window.allowUploadFile = " + (PluginInfoUtils.supportDevEco() && (!VersionUtil.isHcs())) + ";",
            null,
            0
        );
        // True only when logging is enabled and the persisted log level equals the DEBUG level's
        // string. For example, an enabled log set to an INFO level gives false.
        cefBrowser.executeJavaScript(
            "window.mateConfig.allowLogger = "
            + (VersionUtil.isLogEnabled() 
                && LogLevel.DEBUG.getLevel().equals(CodeElfPersistentState.getInstance().logLevel)
            )
            + ";", null, 0);
        cefBrowser.executeJavaScript(
                "window.isSupportUnicomOS = " + EnvConfigUtil.isUOS() + ";", null, 0
        );
        // Negated, so a trusted project sends false and an untrusted one sends true.
        cefBrowser.executeJavaScript(
            "window.unTrustedWorkSpace = " + !TrustedProjects.isTrusted(project) + ";", null, 0
        );
        // An Intel Mac gives true, while Apple Silicon or any non-Mac platform gives false.
        boolean isMacX86 = PlatformUtils.isMac() && !PlatformUtils.isArm64();
        cefBrowser.executeJavaScript(
            "window.isSandboxDisabled = " + isMacX86 + ";", null, 0
        );
    }
}
