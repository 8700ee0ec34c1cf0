/*
 * Stand-in for the IDE's JCEF browser (no Chromium here). It renders nothing and runs no script: loading a url runs the
 * client's life span, request and load handlers and reads the page through the scheme handler factory registered in
 * CefApp (or over HTTP); every script the plug-in sends is printed as "[js] ..."; post(...) plays the page calling its
 * query function, routing the request through the client's message routers to the Java handlers.
 */
package com.intellij.ui.jcef;

import com.intellij.openapi.Disposable;

import org.cef.CefApp;
import org.cef.CefClient;
import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.browser.CefMessageRouter;
import org.cef.callback.CefCallback;
import org.cef.callback.CefQueryCallback;
import org.cef.callback.CefSchemeHandlerFactory;
import org.cef.handler.CefLifeSpanHandler;
import org.cef.handler.CefLoadHandler;
import org.cef.handler.CefRequestHandler;
import org.cef.handler.CefResourceHandler;
import org.cef.misc.IntRef;
import org.cef.misc.StringRef;
import org.cef.network.CefRequest;
import org.cef.network.CefResponse;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Unlike JCEF, where pages load asynchronously on Chromium's threads, each load here runs the
 * handlers and reads the whole body synchronously on the calling thread, before loadURL, loadHTML
 * or getComponent returns.
 */
public class JBCefBrowser implements Disposable {
    private static final List<JBCefBrowser> BROWSERS = new CopyOnWriteArrayList<>();

    private static final AtomicLong QUERY_IDS = new AtomicLong();

    private final JBCefClient client;

    private final Page page = new Page();

    private final JPanel component = new JPanel(new BorderLayout()) {
        private boolean focused;

        /** No windows here: the browser takes the focus when asked and keeps it. */
        @Override
        public boolean requestFocusInWindow() {
            focused = true;
            return true;
        }

        @Override
        public boolean isFocusOwner() {
            return focused;
        }
    };

    private String url;

    private String html;

    private boolean created;

    private boolean loaded;

    private boolean disposed;

    public JBCefBrowser(JBCefClient client, String url) {
        this.client = client;
        this.url = url;
        BROWSERS.add(this);
    }

    public JBCefBrowser(String url) {
        this(JBCefApp.getInstance().createClient(), url);
    }

    public static JBCefBrowserBuilder createBuilder() {
        return new JBCefBrowserBuilder();
    }

    /** The live browsers, oldest first. */
    public static List<JBCefBrowser> getBrowsers() {
        return BROWSERS;
    }

    public CefBrowser getCefBrowser() {
        return page;
    }

    /** The live browser whose CefBrowser this is, or null. */
    public static JBCefBrowser getJBCefBrowser(CefBrowser browser) {
        for (JBCefBrowser candidate : BROWSERS) {
            if (candidate.page == browser) {
                return candidate;
            }
        }
        return null;
    }

    public JBCefClient getJBCefClient() {
        return client;
    }

    /** Showing the component creates the native browser, as in the IDE; it then loads its url. */
    public JComponent getComponent() {
        createImmediately();
        return component;
    }

    public void createImmediately() {
        if (!loaded) {
            loaded = true;
            load();
        }
    }

    public void loadURL(String newUrl) {
        url = newUrl;
        html = null;
        loaded = true;
        load();
    }

    public void loadHTML(String content) {
        html = content;
        loaded = true;
        load();
    }

    /**
     * Prints a line only, where JCEF opens a DevTools window for the page.
     */
    public void openDevtools() {
        host.Host.print("browser", "devtools " + url);
    }

    public String getURL() {
        return url;
    }

    /**
     * Unlike JCEF, disposing here closes no native browser and calls no life span handler's
     * onBeforeClose.
     */
    @Override
    public void dispose() {
        disposed = true;
        BROWSERS.remove(this);
        host.Host.print("browser", "disposed " + url);
    }

    public boolean isDisposed() {
        return disposed;
    }

    /** Posts the request as the page of the newest browser whose url contains the view name would. */
    public static void post(String view, String request) {
        for (int i = BROWSERS.size() - 1; i >= 0; i--) {
            JBCefBrowser browser = BROWSERS.get(i);
            if (browser.url != null && browser.url.contains(view)) {
                browser.post(request);
                return;
            }
        }
        host.Host.print("error", "no web view " + view);
    }

    /**
     * Plays the page calling its query function (window.promptServiceHandler({request}) for the chat page): the
     * request goes through the client's message routers to the first handler that takes it.
     */
    public boolean post(String request) {
        createImmediately();
        long queryId = QUERY_IDS.incrementAndGet();
        CefQueryCallback callback = new CefQueryCallback() {
            @Override
            public void success(String response) {
                if (response != null && !response.isEmpty()) {
                    host.Host.print("query", queryId + " success " + response);
                }
            }

            @Override
            public void failure(int errorCode, String errorMessage) {
                host.Host.print("query", queryId + " failure " + errorCode + " " + errorMessage);
            }
        };
        for (CefMessageRouter router : client.getCefClient().getMessageRouters()) {
            if (router.route(page, page, queryId, request, callback)) {
                return true;
            }
        }
        host.Host.print("query", queryId + " not handled");
        return false;
    }

    private void load() {
        if (!created) {
            created = true;
            for (CefLifeSpanHandler handler : client.handlers(CefLifeSpanHandler.class, page)) {
                handler.onAfterCreated(page);
            }
        }
        if (url == null && html == null) {
            return;
        }
        CefRequest request = CefRequest.create();
        request.setURL(url);
        if (html == null) {
            for (CefRequestHandler handler : client.handlers(CefRequestHandler.class, page)) {
                if (handler.onBeforeBrowse(page, page, request, false, false)) {
                    host.Host.print("browser", "navigation cancelled " + url);
                    return;
                }
            }
        }
        List<CefLoadHandler> loadHandlers = client.handlers(CefLoadHandler.class, page);
        for (CefLoadHandler handler : loadHandlers) {
            handler.onLoadingStateChange(page, true, false, false);
            handler.onLoadStart(page, page, CefRequest.TransitionType.TT_EXPLICIT);
        }
        int status;
        byte[] body;
        try {
            if (html != null) {
                status = 200;
                body = html.getBytes(java.nio.charset.StandardCharsets.UTF_8);
            } else {
                CefResponse response = CefResponse.create();
                body = fetch(request, response);
                status = response.getStatus();
            }
        } catch (Exception e) {
            for (CefLoadHandler handler : loadHandlers) {
                handler.onLoadError(page, page, CefLoadHandler.ErrorCode.ERR_FAILED, String.valueOf(e), url);
            }
            host.Host.print("browser", "load failed " + url + ": " + e);
            return;
        }
        host.Host.print("browser", "loaded " + (html != null ? "html" : url) + " (" + status + ", " + body.length
            + " bytes)");
        for (CefLoadHandler handler : loadHandlers) {
            handler.onLoadEnd(page, page, status);
            handler.onLoadingStateChange(page, false, false, false);
        }
    }

    private byte[] fetch(CefRequest request, CefResponse response) throws Exception {
        CefSchemeHandlerFactory factory = CefApp.getInstance().findSchemeHandlerFactory(url);
        if (factory != null) {
            CefResourceHandler resource = factory.create(page, page, url.substring(0, url.indexOf(':')), request);
            // JCEF waits for Continue before it reads the headers; this stub ignores both calls
            // and reads at once after processRequest returns true.
            CefCallback callback = new CefCallback() {
                @Override
                public void Continue() {
                }

                @Override
                public void cancel() {
                }
            };
            if (resource == null || !resource.processRequest(request, callback)) {
                response.setStatus(404);
                return new byte[0];
            }
            // The length and redirect refs are discarded, so a redirect the handler asks for is
            // not followed, unlike in JCEF.
            resource.getResponseHeaders(response, new IntRef(), new StringRef());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            IntRef read = new IntRef();
            while (resource.readResponse(buffer, buffer.length, read, callback)) {
                out.write(buffer, 0, read.get());
            }
            return out.toByteArray();
        }
        // Without a scheme handler the url is fetched with HttpURLConnection instead of Chromium's
        // network stack.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        response.setStatus(connection.getResponseCode());
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream()
            : connection.getErrorStream()) {
            return in == null ? new byte[0] : in.readAllBytes();
        }
    }

    /** The browser and its main frame as the handlers see them. */
    private final class Page implements CefBrowser, CefFrame {
        @Override
        public void executeJavaScript(String code, String scriptUrl, int line) {
            host.Host.print("js", code);
        }

        @Override
        public String getURL() {
            return url;
        }

        @Override
        public boolean isMain() {
            return true;
        }

        @Override
        public void loadURL(String newUrl) {
            JBCefBrowser.this.loadURL(newUrl);
        }

        @Override
        public void reload() {
            load();
        }

        @Override
        public void close(boolean force) {
            dispose();
        }

        @Override
        public Component getUIComponent() {
            return component;
        }

        @Override
        public CefClient getClient() {
            return client.getCefClient();
        }

        @Override
        public CefFrame getMainFrame() {
            return this;
        }

        @Override
        public CefBrowser getDevTools() {
            // Returns the page of a new registered browser on the same url, not a DevTools page as
            // JCEF does.
            return new JBCefBrowser(url).getCefBrowser();
        }

        /** No page runs here to take the key, so it is printed. */
        @Override
        public void sendKeyEvent(KeyEvent e) {
            host.Host.print("browser", "key " + KeyEvent.getKeyText(e.getKeyCode()) + " " + url);
        }
    }
}
