package com.huawei.snap.chat.jcefseries.browser.local;

import org.cef.CefApp;
import org.cef.browser.CefBrowser;
import org.cef.handler.CefLifeSpanHandlerAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Create a protocol handler within the webview based domain name.
 */
public class LocalLifeSpanHandler extends CefLifeSpanHandlerAdapter {
    private static final Logger log = LoggerFactory.getLogger(LocalLifeSpanHandler.class);
    /**
     * Resource path
     */
    private final String resourceDir;
    /**
     * Domain name
     */
    private final String domainName;

    public LocalLifeSpanHandler(String resourceDir, String domainName) {
        this.resourceDir = resourceDir;
        this.domainName = domainName;
    }

    /**
     * onAfterCreated
     *
     * @param browser the parameter
     */
    @Override
    public void onAfterCreated(CefBrowser browser) {
        log.info("[Snap ChatToolWebWindowPanel] [LifeSpanHandler onAfterCreated]");
        super.onAfterCreated(browser);
        registerAppSchemeHandler();
    }

    /**
     * Registration is application-wide in CefApp, so it applies to every browser, not only this
     * one.
     */
    private void registerAppSchemeHandler() {
        // serve requests to the domain from the local resource directory
        CefApp.getInstance().registerSchemeHandlerFactory(
            URLConstants.PROFILER_SCHEME_NAME, domainName,
            (cefBrowser, cefFrame, schemeName, cefRequest) -> new LocalResourceHandler(cefRequest.getURL(), resourceDir, domainName));
    }
}
