/*
 * Per-request Chromium resource handler. The constructor maps the request URL to a class path
 * resource path. processRequest opens that resource, getResponseHeaders picks a content type from
 * its extension, and readResponse streams it in chunks until the end, then closes it. The open
 * stream is the state these calls share, so processRequest must succeed before headers and reads
 * are used; cancel closes the stream early.
 */
package com.huawei.snap.chat.jcefseries.browser.local;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Map;

import org.cef.callback.CefCallback;
import org.cef.handler.CefResourceHandlerAdapter;
import org.cef.misc.IntRef;
import org.cef.misc.StringRef;
import org.cef.network.CefRequest;
import org.cef.network.CefResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves the webview's pages from the plug-in's class path: http://&lt;domain&gt;/a/b.js is read from
 * /&lt;resourceDir&gt;/a/b.js; the query and the fragment (e.g. #/SnapChat) are not part of the path.
 */
public class LocalResourceHandler extends CefResourceHandlerAdapter {
    private static final Logger log = LoggerFactory.getLogger(LocalResourceHandler.class);

    /**
     * Maps lower-case file extensions to content types; any extension not listed is sent as
     * application/octet-stream.
     */
    private static final Map<String, String> MIME_TYPES = Map.ofEntries(
        Map.entry("html", "text/html"),
        Map.entry("htm", "text/html"),
        Map.entry("js", "text/javascript"),
        Map.entry("mjs", "text/javascript"),
        Map.entry("css", "text/css"),
        Map.entry("json", "application/json"),
        Map.entry("svg", "image/svg+xml"),
        Map.entry("png", "image/png"),
        Map.entry("jpg", "image/jpeg"),
        Map.entry("jpeg", "image/jpeg"),
        Map.entry("gif", "image/gif"),
        Map.entry("ico", "image/x-icon"),
        Map.entry("woff", "font/woff"),
        Map.entry("woff2", "font/woff2"),
        Map.entry("ttf", "font/ttf"),
        Map.entry("wasm", "application/wasm"));

    private final String resourcePath;

    private InputStream inputStream;

    /**
     * 构造
     *
     * @param url requested url
     * @param resourceDir class path folder of the pages
     * @param domainName domain the pages are served under
     */
    public LocalResourceHandler(String url, String resourceDir, String domainName) {
        String path = url;
        // Everything up to and including the domain is cut. If the domain is not found, the whole
        // URL is kept as the path.
        int domainStart = path.indexOf("://" + domainName);
        if (domainStart >= 0) {
            path = path.substring(domainStart + 3 + domainName.length());
        }
        int end = path.length();
        // The path ends at whichever of '?' or '#' comes first, so "/index.html#/x?y" is cut at
        // the '#' and gives "/index.html".
        for (char stop : new char[] {'?', '#'}) {
            int index = path.indexOf(stop);
            if (index >= 0 && index < end) {
                end = index;
            }
        }
        path = path.substring(0, end);
        // An empty path or a bare slash means the site root and is served as index.html.
        if (path.isEmpty() || "/".equals(path)) {
            path = "/index.html";
        }
        // With resourceDir "web", both "a/b.js" and "/a/b.js" become "/web/a/b.js".
        this.resourcePath = "/" + resourceDir + (path.startsWith("/") ? path : "/" + path);
    }

    @Override
    public boolean processRequest(CefRequest cefRequest, CefCallback cefCallback) {
        inputStream = LocalResourceHandler.class.getResourceAsStream(resourcePath);
        if (inputStream == null) {
            log.warn("[LocalResourceHandler] resource not found: {}", resourcePath);
            // Returning false without calling Continue declines the request.
            return false;
        }
        cefCallback.Continue();
        return true;
    }

    @Override
    public void getResponseHeaders(CefResponse cefResponse, IntRef responseLength, StringRef redirectUrl) {
        cefResponse.setMimeType(mimeType(resourcePath));
        cefResponse.setStatus(200);
        cefResponse.setHeaderByName("Access-Control-Allow-Origin", "*", true);
        // A length of -1 leaves the size unknown, so the response ends only when readResponse
        // returns false.
        responseLength.set(-1);
    }

    @Override
    public boolean readResponse(byte[] dataOut, int bytesToRead, IntRef bytesRead, CefCallback cefCallback) {
        try {
            int read = inputStream.read(dataOut, 0, bytesToRead);
            // read returns -1 at the end of the stream; the stream is closed here, and false ends
            // the response.
            if (read <= 0) {
                bytesRead.set(0);
                inputStream.close();
                return false;
            }
            bytesRead.set(read);
            return true;
        } catch (IOException e) {
            log.error("[LocalResourceHandler] read {} failed: {}", resourcePath, e.getMessage());
            bytesRead.set(0);
            // A read error reports no bytes and ends the response, just as end of stream does.
            return false;
        }
    }

    @Override
    public void cancel() {
        // The stream is still null if cancel comes before processRequest, or after the resource
        // was not found.
        if (inputStream == null) {
            return;
        }
        try {
            inputStream.close();
        } catch (IOException e) {
            log.warn("[LocalResourceHandler] close {} failed: {}", resourcePath, e.getMessage());
        }
    }

    private static String mimeType(String path) {
        int dot = path.lastIndexOf('.');
        // Only the text after the last dot counts, lower-cased: "/web/app.min.JS" gives "js". A
        // path with no dot gives an empty extension and the default type.
        String extension = dot < 0 ? "" : path.substring(dot + 1).toLowerCase(Locale.ROOT);
        return MIME_TYPES.getOrDefault(extension, "application/octet-stream");
    }
}
