/*
 * Builds the inline chat HTML page from a bundled template by filling in string, image, theme and
 * background color placeholders. The raw template is loaded once per thread and cached, and each
 * call substitutes into a copy.
 */
package com.huawei.snap.chat.util;

import com.huawei.snap.chat.inline.InlineChatHtml;
import com.intellij.ui.ColorUtil;
import com.intellij.util.ResourceUtil;

import java.awt.Color;
import java.io.IOException;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HtmlReaderUtil {
    private static final Logger log = LoggerFactory.getLogger(HtmlReaderUtil.class);
    /**
     * Each thread loads inline_chat/index.html on its first get(). If loading fails, the empty
     * string is cached for that thread and later calls on it do not retry.
     */
    private static final ThreadLocal<String> INLINE_HTML = ThreadLocal.withInitial(() -> {
        String result = "";
        try {
            result = ResourceUtil.loadText(ResourceUtil.getResourceAsStream(HtmlReaderUtil.class.getClassLoader(),
                    "inline_chat", "index.html"));
        } catch (IOException e) {
            log.error("Failed to load inline webview: {}", e.getMessage());
        }
        return result;
    });

    /**
     * Substitutes placeholders in a fixed order: localized strings, images, the theme chosen from
     * the background's darkness, and finally the background color. replaceAll treats each template
     * as a regex and gives special meaning to $ and backslash in the replacement, so templates and
     * resources must avoid those or be escaped by InlineChatHtml.
     */
    public static String getInlineChatHTML(Color background) {
        String html = INLINE_HTML.get();
        for (var resource : InlineChatHtml.INLINE_CHAT_STRINGS) {
            html = html.replaceAll(InlineChatHtml.getStringResourceTemplate(resource), InlineChatHtml.getStringResource(resource));
        }
        for (var image : InlineChatHtml.INLINE_CHAT_IMAGES) {
            String imageResourceTemplate = InlineChatHtml.getImageResourceTemplate(image);
            String imageResource = InlineChatHtml.getImageResource(image);
            html = html.replaceAll(imageResourceTemplate, imageResource);
        }
        boolean isDark = ColorUtil.isDark(background);
        html = html.replaceAll(InlineChatHtml.getBasicResourceTemplate("chatTheme"), InlineChatHtml.getTheme(isDark));
        // The color is written as an upper-case hex string with a leading #; pure red, for
        // example, becomes #FF0000.
        html = html.replaceAll(InlineChatHtml.getBasicResourceTemplate("backgroundColor"), "#" + ColorUtil.toHex(background).toUpperCase(Locale.ROOT));
        return html;
    }

}
