/*
 * Embeds a Chromium page in an IntelliJ panel and carries messages both ways. Java reaches the
 * page by turning type/value maps into JSON, wrapping them in window.postMessage calls and running
 * them through executeJavaScript. The page reaches Java through query functions registered with
 * addRouting. Load, keyboard, life-span and request handlers are attached to this panel's own
 * client and browser.
 */
package com.huawei.snap.chat.inline;

import com.alibaba.fastjson.JSON;
import com.huawei.snap.chat.jcefseries.browser.local.LocalLifeSpanHandler;
import com.huawei.snap.chat.jcefseries.browser.local.LocalRequestHandler;
import com.intellij.openapi.project.Project;
import com.intellij.ui.jcef.JBCefApp;
import com.intellij.ui.jcef.JCEFHtmlPanel;

import java.util.Map;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefMessageRouter;
import org.cef.handler.CefKeyboardHandler;
import org.cef.handler.CefLoadHandlerAdapter;
import org.cef.handler.CefMessageRouterHandlerAdapter;

/**
 * Jcef工具类,提供基础函数
 */
public class BaseJcefHtmlPanel extends JCEFHtmlPanel {

    private final Project project;

    public BaseJcefHtmlPanel(Project project, String url, boolean isOffScreenRendering) {
        // Each panel creates a new JCEF client, so the routers and handlers added later go on a
        // client that this panel uses.
        super(isOffScreenRendering, JBCefApp.getInstance().createClient(), url);
        this.project = project;
    }

    /**
     * 添加路由,用于页面js层通过query的方式,发送消息给Java层
     *
     * @param query   通信关键词
     * @param handler 处理器
     */
    public void addRouting(String query, CefMessageRouterHandlerAdapter handler) {
        // 定义routerConfig
        CefMessageRouter.CefMessageRouterConfig routerConfig = new CefMessageRouter.CefMessageRouterConfig();
        // The query name becomes the JavaScript function that CEF injects into the page, so the
        // page sends a message by calling that function; each distinct name gets its own router.
        routerConfig.jsQueryFunction = query;
        CefMessageRouter router = CefMessageRouter.create(routerConfig);
        // 注册监听
        router.addHandler(handler, true);
        // The query function only reaches the handler once the router is registered on the
        // browser's client.
        getCefBrowser().getClient().addMessageRouter(router);
    }

    public void addLoadHandler(CefLoadHandlerAdapter handler) {
        getJBCefClient().addLoadHandler(handler, getCefBrowser());
    }

    public void addKeyboardHandler(CefKeyboardHandler handler) {
        getJBCefClient().addKeyboardHandler(handler, getCefBrowser());
    }

    /**
     * 支持加载本地文件
     *
     * @param localPath    本地路径
     * @param urlDomainName 域名
     */
    public void handleResourcesFromDirectory(String localPath, String urlDomainName) {
        getJBCefClient().addLifeSpanHandler(new LocalLifeSpanHandler(localPath, urlDomainName), getCefBrowser());
    }

    /**
     * 格式化消息内容
     *
     * @param type 消息类型
     * @return 格式化的字符串
     */
    public static String formatPostMessage(String type) {
        // Map.of rejects null, so a null type throws NullPointerException; the page receives a
        // plain object with a type field.
        return String.format("window.postMessage(%s)", JSON.toJSONString(Map.of("type", type)));
    }

    /**
     * 格式化消息内容
     *
     * @param type  消息类型
     * @param value 消息内容
     * @return 格式化的字符串
     */
    public static String formatPostMessage(String type, String value) {
        // The value is a string, so it reaches the page as a JSON string even when it holds JSON
        // text; the Object overload sends structured data instead.
        return String.format("window.postMessage(%s)", JSON.toJSONString(Map.of("type", type, "value", value)));
    }

    /**
     * 格式化消息内容
     *
     * @param type  消息类型
     * @param value 消息内容
     * @return 格式化的字符串
     */
    public static String formatPostMessage(String type, Object value) {
        // fastjson serialises the value as nested JSON, so an Integer font size arrives as a
        // number rather than a string; a null value throws from Map.of.
        return String.format("window.postMessage(%s)", JSON.toJSONString(Map.of("type", type, "value", value)));
    }

    /**
     * 发送原始消息
     *
     * @param rawMessage 消息
     */
    public void postRawMessage(String rawMessage) {
        // rawMessage is inserted verbatim as the argument, so it must already be a valid
        // JavaScript expression, such as serialised JSON.
        executeJavaScript(String.format("window.postMessage(%s)", rawMessage));
    }

    /**
     * 发送消息
     *
     * @param type  消息类型
     * @param value 消息内容
     */
    public void postMessage(String type, String value) {
        executeJavaScript(formatPostMessage(type, value));
    }

    /**
     * 发送消息
     *
     * @param type 消息类型
     */
    public void postMessage(String type) {
        executeJavaScript(formatPostMessage(type));
    }

    /**
     * 发送消息
     *
     * @param type  消息类型
     * @param value 消息内容
     */
    public void postMessage(String type, Object value) {
        executeJavaScript(formatPostMessage(type, value));
    }

    /**
     * 执行js
     *
     * @param js 代码
     */
    public void executeJavaScript(String js) {
        CefBrowser cefBrowser = this.getCefBrowser();
        // The page's current URL is passed as the script source and 0 as the start line; these
        // only shape how script errors are reported.
        cefBrowser.executeJavaScript(js, cefBrowser.getURL(), 0);
    }

    /**
     * 添加请求处理器
     *
     * @param requestHandler 请求处理器
     */
    protected void addRequestHandler(LocalRequestHandler requestHandler) {
        getJBCefClient().addRequestHandler(requestHandler, getCefBrowser());
    }

    /**
     * getProject
     *
     * @return Project
     */
    public Project getProject() {
        return project;
    }
}
