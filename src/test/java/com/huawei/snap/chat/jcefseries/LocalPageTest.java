package com.huawei.snap.chat.jcefseries;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.snap.chat.jcefseries.browser.local.LocalLifeSpanHandler;
import com.huawei.snap.chat.jcefseries.browser.local.URLConstants;
import com.intellij.ui.jcef.JBCefApp;
import com.intellij.ui.jcef.JBCefBrowser;
import com.intellij.ui.jcef.JBCefBrowserBuilder;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.handler.CefLoadHandlerAdapter;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat page is served from the plug-in's class path: once the browser is created, the life span handler registers
 * the scheme handler of http://snap/, which reads webview/ (the fragment #/SnapChat is not part of the path).
 */
class LocalPageTest {
    private static List<Integer> load(String url) {
        JBCefBrowser browser = new JBCefBrowserBuilder().setClient(JBCefApp.getInstance().createClient())
            .setUrl(url)
            .createBrowser();
        List<Integer> statuses = new ArrayList<>();
        browser.getJBCefClient().addLifeSpanHandler(
            new LocalLifeSpanHandler(URLConstants.RESOURCE_DIR, URLConstants.DOMAIN_NAME), browser.getCefBrowser());
        browser.getJBCefClient().addLoadHandler(new CefLoadHandlerAdapter() {
            @Override
            public void onLoadEnd(CefBrowser cefBrowser, CefFrame frame, int httpStatusCode) {
                statuses.add(httpStatusCode);
            }
        }, browser.getCefBrowser());
        browser.createImmediately();
        browser.dispose();
        return statuses;
    }

    @Test
    void homePageIsServedFromWebviewFolder() {
        assertEquals(List.of(200), load(URLConstants.HOME_PAGE));
    }

    @Test
    void missingResourceIsNotFound() {
        assertEquals(List.of(404), load(URLConstants.PROFILER_ORIGIN + "no-such-page.html"));
    }
}
