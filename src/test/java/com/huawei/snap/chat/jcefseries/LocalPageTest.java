package com.huawei.snap.chat.jcefseries;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.snap.chat.jcefseries.browser.handler.RequestHandler;
import com.huawei.snap.chat.jcefseries.browser.local.LocalLifeSpanHandler;
import com.huawei.snap.chat.jcefseries.browser.local.URLConstants;
import com.intellij.ui.jcef.JBCefApp;
import com.intellij.ui.jcef.JBCefBrowser;
import com.intellij.ui.jcef.JBCefBrowserBuilder;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.handler.CefLoadHandlerAdapter;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The chat page is served from the plug-in's class path: once the browser is created, the life span handler registers
 * the scheme handler of http://snap/, which reads webview/ (the fragment #/SnapChat is not part of the path). Only the
 * configured chat page loads in the view; other http(s) links go to the system browser.
 */
class LocalPageTest {
    /**
     * Returns the status of every load that ended in the view; an empty list means nothing was
     * loaded there.
     */
    private static List<Integer> load(String url) {
        JBCefBrowser browser = new JBCefBrowserBuilder().setClient(JBCefApp.getInstance().createClient())
            .setUrl(url)
            .createBrowser();
        List<Integer> statuses = new ArrayList<>();
        browser.getJBCefClient().addLifeSpanHandler(
            new LocalLifeSpanHandler(URLConstants.RESOURCE_DIR, URLConstants.DOMAIN_NAME), browser.getCefBrowser());
        browser.getJBCefClient().addRequestHandler(new RequestHandler(), browser.getCefBrowser());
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
        // Exactly one load, ending with 200, means the page was read from webview/.
        assertEquals(List.of(200), load(URLConstants.HOME_PAGE));
    }

    @Test
    void otherLinksOpenInTheSystemBrowser() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Handing a link to the system browser shows only as a "[browse] " line on standard
        // output, so that output is captured.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            assertEquals(List.of(), load("https://docs.example/guide.html"));
            assertEquals(List.of(), load(URLConstants.PROFILER_ORIGIN + "index.html#/InlineChat"));
        } finally {
            // Restored even when an assertion fails, so later tests print to the real output.
            System.setOut(out);
        }
        String text = printed.toString(StandardCharsets.UTF_8);
        assertTrue(text.contains("[browse] https://docs.example/guide.html"), text);
        assertTrue(text.contains("[browse] http://snap/index.html#/InlineChat"), text);
    }
}
