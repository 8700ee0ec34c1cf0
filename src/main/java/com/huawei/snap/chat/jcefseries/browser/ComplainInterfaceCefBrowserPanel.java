/*
 * Application-level service that creates the JCEF browser for the complaint page and wires up its
 * handlers. createCefBrowser builds a browser with a fresh client and picks off-screen rendering
 * from a registry flag. It then creates the native browser at once if needed and calls addHandler.
 * addHandler attaches a keyboard handler that opens developer tools on F12 but does not reload on
 * F5. It also attaches a load handler that injects the complaint data built from content into the
 * page on each load.
 */
package com.huawei.snap.chat.jcefseries.browser;

import com.huawei.codeelf.common.util.RegistryUtils;
import com.huawei.snap.chat.jcefseries.browser.handler.ComplainInterfaceUrlLoadHandler;
import com.huawei.snap.chat.jcefseries.browser.handler.DevToolsKeyboardHandler;
import com.huawei.snap.chat.util.ChatMessageUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.ui.jcef.JBCefApp;
import com.intellij.ui.jcef.JBCefBrowser;
import com.intellij.ui.jcef.JBCefBrowserBuilder;
import com.intellij.ui.jcef.JBCefClient;

/**
 * 申诉信息窗口脚手架（单例的）
 *
 */
public class ComplainInterfaceCefBrowserPanel {

    /**
     * getInstance
     *
     * @return ComplainInterfaceCefBrowserPanel
     */
    public static ComplainInterfaceCefBrowserPanel getInstance() {
        // The instance comes from the application service container, so every project gets the
        // same one.
        return ApplicationManager.getApplication().getService(ComplainInterfaceCefBrowserPanel.class);
    }

    /**
     * 创建CEF浏览器窗口
     *
     * @param project 系统类
     * @param defaultUrl 初始地址
     * @param content 页面内容
     * @return 浏览器对象CefBrowser
     */
    public JBCefBrowser createCefBrowser(Project project, String defaultUrl, String content) {
        // create
        JBCefBrowser cefBrowser = new JBCefBrowserBuilder()
                .setOffScreenRendering(
                        RegistryUtils.isComplaintReportingOsrEnabled()
                )
                .setClient(JBCefApp.getInstance().createClient())
                .setUrl(defaultUrl)
                .createBrowser();
        // When the Swing loading path is on, the native browser is created right away instead of
        // waiting for the component to be shown.
        if (ChatMessageUtil.useLoadingBySwing()) {
            cefBrowser.createImmediately();
        }
        addHandler(cefBrowser, project, content);
        return cefBrowser;
    }

    /**
     * 为创建的页面添加监听handler
     *
     * @param cefBrowser 浏览器对象
     * @param project 系统类
     * @param content 页面内容
     */
    public void addHandler(JBCefBrowser cefBrowser, Project project, String content) {
        JBCefClient client = cefBrowser.getJBCefClient();
        // Passing false turns off the F5 reload shortcut for this page.
        client.addKeyboardHandler(new DevToolsKeyboardHandler(cefBrowser, false), cefBrowser.getCefBrowser());
        client.addLoadHandler(new ComplainInterfaceUrlLoadHandler(content, project), cefBrowser.getCefBrowser());
    }
}
