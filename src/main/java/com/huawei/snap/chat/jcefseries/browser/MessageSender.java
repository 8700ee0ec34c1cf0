/*
 * Posts a string into the page with window.postMessage. The message goes through
 * StringUtils.convert and is then placed inside single quotes in the script.
 */
package com.huawei.snap.chat.jcefseries.browser;

import com.huawei.snap.chat.jcefseries.util.StringUtils;

import org.cef.browser.CefBrowser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * postMessage 给浏览器（单例的）
 *
 */
public final class MessageSender {
    private static final Logger LOG = LoggerFactory.getLogger(MessageSender.class);

    private MessageSender() {
    }

    public static void sendMessage(CefBrowser cefBrowser, String message) {
        String jsCode = "window.postMessage('" + StringUtils.convert(message) + "');";
        cefBrowser.executeJavaScript(jsCode, null, 0);
    }
}
