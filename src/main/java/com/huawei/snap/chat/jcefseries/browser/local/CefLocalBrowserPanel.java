/*
 * Hosts the chat web page in an embedded Chromium browser for one project and owns the browser's
 * lifetime. The constructor builds a JBCef browser with its own client, then attaches the
 * keyboard, context menu, load, request, life-span, display and JS message-router handlers to that
 * client, and records a load event. The handler fields exist so that dispose() can detach exactly
 * the instances that were attached before it disposes the browser. Callers embed the component
 * from getJbCefBrowser() and must call dispose() once the panel is no longer shown.
 */
package com.huawei.snap.chat.jcefseries.browser.local;

import com.huawei.codeelf.common.otlp.OtlpContext;
import com.huawei.codeelf.common.otlp.OtlpUtil;
import com.huawei.codeelf.common.util.RegistryUtils;
import com.huawei.snap.chat.jcefseries.browser.CefMessageRouterProvider;
import com.huawei.snap.chat.jcefseries.browser.handler.ContextMenuHandler;
import com.huawei.snap.chat.jcefseries.browser.handler.DevToolsKeyboardHandler;
import com.huawei.snap.chat.service.OtlpService;
import com.huawei.snap.chat.service.WebviewTrackerService;
import com.huawei.snap.chat.util.ChatMessageUtil;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.ui.jcef.JBCefApp;
import com.intellij.ui.jcef.JBCefBrowser;
import com.intellij.ui.jcef.JBCefBrowserBuilder;
import com.intellij.ui.jcef.JBCefClient;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefMessageRouter;
import org.cef.handler.CefContextMenuHandler;
import org.cef.handler.CefDisplayHandler;
import org.cef.handler.CefKeyboardHandler;
import org.cef.handler.CefLifeSpanHandler;
import org.cef.handler.CefLoadHandler;
import org.cef.handler.CefMessageRouterHandler;
import org.cef.handler.CefRequestHandler;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CefLocalBrowserPanel implements Disposable {
    private static final Logger log = LoggerFactory.getLogger(CefLocalBrowserPanel.class);

    // The Jetbrains specific embedded Chromium browser. Intellij environment.
    private CefBrowser cefBrowser;

    // the second advanced wrapper provided by JetBrains
    private JBCefBrowser jbCefBrowser;

    /**
     * The client is created for this browser alone, so handlers added to it affect only this
     * panel.
     */
    private JBCefClient jbCefClient;

    /**
     * chat tool window panel handlers.
     */
    private CefLifeSpanHandler cefLifeSpanHandler;

    private CefKeyboardHandler cefKeyboardHandler;

    private CefContextMenuHandler cefContextMenuHandler;

    private CefLoadHandler cefLoadHandler;

    private CefRequestHandler cefRequestHandler;

    /**
     * Kept separately from the router so that removeHandler() can unregister it before the router
     * itself is detached.
     */
    private CefMessageRouterHandler cefMessageRouterHandler;

    private CefMessageRouter cefMessageRouter;

    private CefDisplayHandler cefDisplayHandler;

    private final Project project;

    /**
     * The native browser is created during construction, so the project must be usable as soon as
     * the constructor is called.
     */
    public CefLocalBrowserPanel(@NotNull Project project, String initUrl) {
        this.project = project;
        createCefBrowser(initUrl);
    }

    /**
     * The order matters: the handlers are attached before createImmediately(). This lets the
     * life-span handler see onAfterCreated and register the local resource scheme before the first
     * page request. When useLoadingBySwing() is false, the JBCef wrapper decides when the native
     * browser is created.
     */
    private void createCefBrowser(String initUrl) {
        jbCefBrowser = new JBCefBrowserBuilder()
            .setOffScreenRendering(RegistryUtils.isOsrEnabled())
            .setClient(JBCefApp.getInstance().createClient())
            .setUrl(initUrl)
            .createBrowser();
        cefBrowser = jbCefBrowser.getCefBrowser();
        jbCefClient = jbCefBrowser.getJBCefClient();
        // Depends on cefBrowser and jbCefClient having been assigned on the two lines above.
        addHandler(project);
        logRecord();
        if (ChatMessageUtil.useLoadingBySwing()) {
            jbCefBrowser.createImmediately();
        }
    }

    /**
     * Each handler is stored in a field so that removeHandler() can pass the same instance back.
     * Call it once per client and pair it with removeHandler().
     */
    public void addHandler(Project project) {
        // add handlers to jbCefClient
        cefKeyboardHandler = new DevToolsKeyboardHandler(jbCefBrowser, false);
        jbCefClient.addKeyboardHandler(cefKeyboardHandler, cefBrowser);
        cefContextMenuHandler = new ContextMenuHandler();
        jbCefClient.addContextMenuHandler(cefContextMenuHandler, cefBrowser);
        cefLoadHandler = new LocalLoadHandler(project);
        jbCefClient.addLoadHandler(cefLoadHandler, cefBrowser);
        // The request handler lets the browser itself load only HOME_PAGE.
        cefRequestHandler = new LocalRequestHandler(URLConstants.HOME_PAGE, project);
        jbCefClient.addRequestHandler(cefRequestHandler, cefBrowser);
        // These literals are equal to URLConstants.RESOURCE_DIR and DOMAIN_NAME, so the scheme
        // handler serves the same origin that HOME_PAGE points to.
        cefLifeSpanHandler = new LocalLifeSpanHandler("webview", "snap");
        jbCefClient.addLifeSpanHandler(cefLifeSpanHandler, cefBrowser);

        // add handlers to jsQuery
        Pair<CefMessageRouterHandler, CefMessageRouter> messageRouterPair = CefMessageRouterProvider.getMessageRouter(project);
        cefMessageRouterHandler = messageRouterPair.getFirst();
        cefMessageRouter = messageRouterPair.getSecond();
        jbCefClient.getCefClient().addMessageRouter(cefMessageRouter);

        // add displayHandler to jbCefClient
        cefDisplayHandler = new LocalDisplayHandlerAdapter(project);
        // Added to the underlying CefClient without a browser argument, which is why removal uses
        // the no-argument removeDisplayHandler().
        jbCefClient.getCefClient().addDisplayHandler(cefDisplayHandler);
    }

    /**
     * Undoes addHandler() in the same order, using the stored instances. It needs addHandler() to
     * have run first, or the fields are null.
     */
    public void removeHandler() {
        // remove handlers from jbCefClient
        jbCefClient.removeKeyboardHandler(cefKeyboardHandler, cefBrowser);
        jbCefClient.removeContextMenuHandler(cefContextMenuHandler, cefBrowser);
        jbCefClient.removeLoadHandler(cefLoadHandler, cefBrowser);
        jbCefClient.removeRequestHandler(cefRequestHandler, cefBrowser);
        jbCefClient.removeLifeSpanHandler(cefLifeSpanHandler, cefBrowser);

        //  remove js handler from jsQuery
        cefMessageRouter.removeHandler(cefMessageRouterHandler);
        jbCefClient.getCefClient().removeMessageRouter(cefMessageRouter);

        // remove displayhandler from jbCefClient
        jbCefClient.getCefClient().removeDisplayHandler();
    }

    /**
     * Handlers are detached before the browser is disposed so that no callback reaches a disposed
     * browser.
     */
    @Override
    public void dispose() {
        removeHandler();

        // the browser must be disposed when it's no longer needed
        jbCefBrowser.dispose();
    }

    /**
     * Starts the webview tracker and sends a "plugin.webview.load" event whose "start.timestamp"
     * attribute is the current time formatted by OtlpUtil.
     */
    private void logRecord() {
        // Log module load time
        WebviewTrackerService.instance(project).init(true);
        AttributesBuilder attributes = Attributes.builder()
                .put("start.timestamp",
                        OtlpUtil.dateFormat(System.currentTimeMillis()));
        OtlpService.instance(project).handle("plugin.webview.load",
                new OtlpContext().attributes(attributes), project);
    }

    /**
     * Returns the wrapper so callers can place its component in the tool window and reach the
     * browser.
     */
    public JBCefBrowser getJbCefBrowser() {
        return jbCefBrowser;
    }
}
