/*
 * URL pieces for the locally served web pages. The "http" scheme and the "snap" domain are
 * registered with the scheme handler, and each page URL is PROFILER_ORIGIN plus "index.html" and a
 * hash route.
 */
package com.huawei.snap.chat.jcefseries.browser.local;

import com.intellij.openapi.util.text.Strings;

public class URLConstants {
    public static final String PROFILER_SCHEME_NAME = "http";

    public static final String PROFILER_URL_PREFIX = "http://";

    public static final String DOMAIN_NAME = "snap";

    /**
     * The origin joins the prefix, domain and trailing slash. HOME_PAGE appends
     * "index.html#/SnapChat" to it.
     */
    public static final String PROFILER_ORIGIN = Strings.join(
            PROFILER_URL_PREFIX,
            DOMAIN_NAME,
            "/");
    public static final String RESOURCE_DIR = "webview";

    public static final String HOME_PAGE =
            PROFILER_ORIGIN + "index.html#/SnapChat";
    public static final String INLINE_HOME_PAGE =
            PROFILER_ORIGIN + "index.html#/InlineChat";
    public static final String DOMAIN_NAME_PREVIEW = "preview";
}
