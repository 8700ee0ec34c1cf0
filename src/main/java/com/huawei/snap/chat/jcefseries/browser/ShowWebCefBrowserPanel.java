/*
 * Application-level service that creates a JCEF browser for showing a web page and attaches a load
 * handler to it. createCefBrowser uses a new client and the general off-screen rendering flag,
 * then calls addHandler. addHandler registers a ShowWebUrlLoadHandler with the project and page
 * type, so later navigations can be reported to the chat.
 */
package com.huawei.snap.chat.jcefseries.browser;

import com.huawei.codeelf.common.util.RegistryUtils;
import com.huawei.snap.chat.jcefseries.browser.handler.ShowWebUrlLoadHandler;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.ui.jcef.JBCefApp;
import com.intellij.ui.jcef.JBCefBrowser;
import com.intellij.ui.jcef.JBCefBrowserBuilder;
import com.intellij.ui.jcef.JBCefClient;

/**
 * web页面展示窗口脚手架（单例的）
 *
 */
public class ShowWebCefBrowserPanel {

    /**
     * getInstance
     *
     * @return ShowWebCefBrowserPanel
     */
    public static ShowWebCefBrowserPanel getInstance() {
        return ApplicationManager.getApplication().getService(ShowWebCefBrowserPanel.class);
    }

    /**
     * 创建CEF浏览器窗口
     *
     * @param project 系统类
     * @param defaultUrl 初始地址
     * @param content 页面内容
     * @param type 页面类型
     * @return 浏览器对象CefBrowser
     */
    public JBCefBrowser createCefBrowser(Project project, String defaultUrl, String content, String type) {
        // create

        JBCefBrowser cefBrowser = new JBCefBrowserBuilder().setOffScreenRendering(RegistryUtils.isOsrEnabled())
                .setClient(JBCefApp.getInstance().createClient())
                .setUrl(defaultUrl)
                .createBrowser();
        // Unlike the complaint panel, no keyboard handler is added and the native browser is not
        // created right away.
        addHandler(cefBrowser, project, content, type);
        return cefBrowser;
    }

    /**
     * 为创建的页面添加监听handler
     *
     * @param cefBrowser 浏览器对象
     * @param project 系统类
     * @param content 页面内容
     * @param type 页面类型
     */
    public void addHandler(JBCefBrowser cefBrowser, Project project, String content, String type) {
        JBCefClient client = cefBrowser.getJBCefClient();
        // The load handler is registered for this browser's CefBrowser, tying its callbacks to
        // this page.
        client.addLoadHandler(new ShowWebUrlLoadHandler(content, project, type), cefBrowser.getCefBrowser());
    }
}
