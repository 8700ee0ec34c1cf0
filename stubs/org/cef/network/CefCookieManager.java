/* Stand-in for JCEF (no Chromium here): the browsers' cookie store (in memory, per url). */
package org.cef.network;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CefCookieManager {
    private static final CefCookieManager GLOBAL = new CefCookieManager();

    private final Map<String, List<CefCookie>> cookies = new ConcurrentHashMap<>();

    public static CefCookieManager getGlobalManager() {
        return GLOBAL;
    }

    /**
     * Cookies are kept per exact url string and replace only a cookie of the same name, whereas
     * the browser's cookie store matches by domain and path.
     */
    public boolean setCookie(String url, CefCookie cookie) {
        List<CefCookie> list = cookies.computeIfAbsent(url, key -> new CopyOnWriteArrayList<>());
        list.removeIf(old -> old.name.equals(cookie.name));
        list.add(cookie);
        return true;
    }

    public List<CefCookie> getCookies(String url) {
        return cookies.getOrDefault(url, List.of());
    }
}
