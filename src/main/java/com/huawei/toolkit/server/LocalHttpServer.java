/*
 * Serves a loopback-only HTTP endpoint on a port the OS picks, for the browser's login redirect.
 * The constructor binds and starts the server at once, so getUrl can be handed out; init then
 * registers the callback context. One single-thread executor serves both the HTTP exchanges and
 * the login handler. Each callback gets the fixed page first, then its secret and code (null when
 * absent) go to the handler.
 */
package com.huawei.toolkit.server;

import com.intellij.openapi.project.Project;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Web登录的本地回调服务：监听127.0.0.1上的空闲端口，浏览器登录后重定向到回调地址，携带授权码(code)或密钥(secret)
 */
public class LocalHttpServer {
    private static final Logger log = LoggerFactory.getLogger(LocalHttpServer.class);
    private static final String LOCAL_HOST = "127.0.0.1";
    private static final String SUCCESS_PAGE = "<html><body><p>Login completed. You can close this page and "
        + "return to the IDE.</p></body></html>";

    private final HttpServer httpServer;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * 在空闲端口上启动回调服务
     *
     * @throws IOException 端口绑定失败
     */
    public LocalHttpServer() throws IOException {
        // Port 0 lets the OS choose a free port, which getPort reads back; backlog 0 means the
        // system default.
        httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName(LOCAL_HOST), 0), 0);
        httpServer.setExecutor(executor);
        httpServer.start();
        log.info("Local login callback server started on port {}", getPort());
    }

    public int getPort() {
        return httpServer.getAddress().getPort();
    }

    /**
     * 回调地址
     *
     * @return http://127.0.0.1:port/oauth/callback
     */
    public String getUrl() {
        return "http://" + LOCAL_HOST + ":" + getPort() + LocalAuthServer.CALLBACK_PATH;
    }

    /**
     * 注册回调处理：收到回调后先返回页面，再把secret和code交给处理函数
     *
     * @param handler 处理函数，参数依次为secret、code、消息函数、项目
     * @param sendMessageConsumer 消息函数
     * @param project 当前项目
     */
    public void init(LoginFunctionInterface handler, BiConsumer<Project, String> sendMessageConsumer,
        Project project) {
        httpServer.createContext(LocalAuthServer.CALLBACK_PATH, exchange -> {
            Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
            // The page goes out before the handler is queued, so the browser sees it even if login
            // handling later fails; if writing it throws, the handler is not queued.
            respond(exchange);
            // With one executor thread, this task runs only after the current exchange returns,
            // and later callbacks wait behind it.
            executor.execute(() -> handler.accept(params.get("secret"), params.get("code"), sendMessageConsumer,
                project));
        });
    }

    /**
     * 停止服务
     */
    public void stop() {
        // Delay 0 closes at once; shutdown still lets an already queued handler task run.
        httpServer.stop(0);
        executor.shutdown();
        log.info("Local login callback server stopped.");
    }

    private void respond(HttpExchange exchange) throws IOException {
        byte[] body = SUCCESS_PAGE.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            // Limit 2 keeps any '=' inside the value: "code=a%3Db&x" gives code to "a=b" and x to
            // "", and a repeated key keeps its last value.
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }
}
