/*
 * Controls navigation inside the embedded browser. Only a URL that matches the configured
 * chat.get.webIdea.url, ignoring case, is allowed to load. Any other http or https URL is opened
 * in the system browser instead.
 */
package com.huawei.snap.chat.jcefseries.browser.handler;

import com.huawei.snap.chat.util.AICodeConfig;
import com.intellij.ide.BrowserUtil;

import java.util.Locale;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.handler.CefRequestHandlerAdapter;
import org.cef.network.CefRequest;

/**
 * 请求处理Handler
 *
 */
public class RequestHandler extends CefRequestHandlerAdapter {
    private static final String HTTP_URL_PREFIX = "http://";
    private static final String HTTPS_URL_PREFIX = "https://";

    @Override
    public boolean onBeforeBrowse(CefBrowser browser, CefFrame frame, CefRequest request,
                                  boolean userGesture, boolean isRedirect) {
        // 禁止页面内跳转，http(s)链接交由外部浏览器打开
        String url = request.getURL();
        String urlLowerCase = url.toLowerCase(Locale.ROOT);
        // Both sides are lower-cased with the root locale, so the comparison ignores case.
        if (urlLowerCase.equals(AICodeConfig.get("chat.get.webIdea.url").toLowerCase(Locale.ROOT))) {
            return false;
        }
        if (urlLowerCase.startsWith(HTTP_URL_PREFIX) || urlLowerCase.startsWith(HTTPS_URL_PREFIX)) {
            BrowserUtil.browse(url);
        }
        // Returning true cancels the navigation, so every URL except the configured one is blocked
        // here, including non-http schemes.
        return true;
    }
}
