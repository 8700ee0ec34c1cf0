/*
 * Keeps one process-wide WebSocket connection to a server that sends tool requests. Each incoming
 * JSON message is routed by tool_name to one of two kernel tools, which run on a pooled thread.
 * sendMessage is passed to the tool as the callback that writes results back over the same static
 * instance. getInstance with a path builds a new client and blocks until it connects; with a blank
 * path it returns the current instance, which may be null.
 */
package com.huawei.snap.chat.agent.codeagent.util;

import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.util.OkHttpUtil;
import com.huawei.snap.chat.agent.codeagent.handler.part.DTToolPartHandler;
import com.huawei.snap.chat.agent.codeagent.tools.dt.KernelCoverageAnalysisTool;
import com.huawei.snap.chat.agent.codeagent.tools.dt.KernelGetErrorMessageTool;
import com.huawei.utcore.common.utils.ApplicationUtil;
import com.intellij.openapi.project.Project;

import java.net.URI;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WebSocket 客户端类，继承自 WebSocketClient
 */
public class WebSocketClientUtil extends WebSocketClient {
    private static final Logger log = LoggerFactory.getLogger(WebSocketClientUtil.class);
    private static WebSocketClientUtil instance;

    // 创建并连接客户端，路径为空时返回已有实例
    public synchronized static WebSocketClientUtil getInstance(String path) {
        // 判断路径是否为空
        if (path == null || path.trim().isEmpty()) {
            return instance;
        }

        try {
            // A case-insensitive map makes header names match regardless of their case.
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            headers.put("Authorization", OkHttpUtil.getBase64UserNamePwd());

            // Each non-blank call overwrites the static reference, so sendMessage then uses the
            // new connection.
            instance = new WebSocketClientUtil(new URI(path), headers);
            // Waits for the handshake to finish; on false the instance is still kept and returned.
            boolean isConn = instance.connectBlocking();
            if (isConn) {
                log.info("WebSocket Client Connect Success");
            } else {
                log.error("WebSocket Client Connect Failed");
            }
        } catch (Exception e) {
            log.error("Failed to initialize the WebSocket client :{}", e.getMessage(), e);
        }
        // After an exception this is the previous instance, or the new one if it was already
        // assigned, or null.
        return instance;
    }

    private WebSocketClientUtil(URI serverUri, Map<String, String> httpHeaders) {
        super(serverUri, httpHeaders);
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        log.info("WebSocket Client Connected");
    }

    @Override
    public void onMessage(String message) {
        log.info("WebSocket Client Messages received from the server" + message);
        JSONObject jsonObject = JSONObject.parseObject(message);

        // 执行工具的名称
        String toolName = jsonObject.getString("tool_name");

        // 工具的参数
        JSONObject arguments = jsonObject.getJSONObject("arguments");

        // 会话ID
        String sessionId = jsonObject.getString("session_id");

        // 当前用户打开的项目
        Project project = DTToolPartHandler.getSESSION_AND_PROJECT_MAP().get(sessionId);

        // 回调方法
        Consumer<String> consumer = WebSocketClientUtil::sendMessage;

        // Any other tool name is ignored without a reply.
        if ("getErrorMessage".equals(toolName)) {
            ApplicationUtil.executeOnPooledThread(() -> KernelGetErrorMessageTool.execute(project, arguments,
                    consumer, sessionId));
        } else if ("coverageAnalysis".equals(toolName)) {
            ApplicationUtil.executeOnPooledThread(() -> KernelCoverageAnalysisTool.execute(project, arguments,
                    consumer, sessionId));
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        log.info("websocket The client has been shut down");
    }

    @Override
    public void onError(Exception ex) {
        log.error("WebSocket An error occurred on the client: " + ex.getMessage());
    }

    /**
     * Static so it can serve as a Consumer callback; it always writes through the current static
     * instance.
     */
    public static void sendMessage(String message) {

        // 发送消息到服务器
        if (instance != null) {
            instance.send(message);
            log.info("WebSocket Messages sent by the client: " + message);
        } else {
            log.info("Failed to create a WebSocket connection");
        }
    }

}
