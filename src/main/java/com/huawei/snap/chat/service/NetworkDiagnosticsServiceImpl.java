/*
 * Times one HEAD request to the chat answer URL and packs connectivity, latency, a quality grade
 * and the proxy settings into a NetworkStatus. returnNetworkDiagnostics runs this check and posts
 * the result to the project's chat page as a type/value message.
 */
package com.huawei.snap.chat.service;

import com.alibaba.fastjson.JSON;
import com.huawei.codeelf.common.util.EnvCheckUtil;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.intellij.openapi.project.Project;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 网络诊断：测量到服务地址的连接延迟并给出网络质量与代理配置
 */
public class NetworkDiagnosticsServiceImpl implements NetworkDiagnosticsService {
    private static final Logger log = LoggerFactory.getLogger(NetworkDiagnosticsServiceImpl.class);

    /**
     * Used for both connecting and reading, so a stalled server can make the check last about 16
     * seconds before it fails.
     */
    private static final int TIMEOUT_MS = 8000;

    @Override
    public void returnNetworkDiagnostics(Project project) {
        Map<String, Object> msg = new HashMap<>();
        msg.put("type", ChatMessagePostType.RETURN_NETWORK_DIAGNOSTICS.getType());
        // The status is encoded to a JSON string before the whole message is encoded, so the page
        // receives value as a string, not as a nested object.
        msg.put("value", JSON.toJSONString(checkNetworkStatus()));
        ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(msg), false, false);
    }

    @Override
    public EnvCheckUtil.NetworkStatus checkNetworkStatus() {
        EnvCheckUtil.NetworkStatus status = new EnvCheckUtil.NetworkStatus();
        // -1 marks a failed check. It is replaced only when the request completes.
        long latencyMs = -1L;
        long start = System.currentTimeMillis();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(TsBotServiceUtil.getChatGetAnswerUrl())
                .openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("HEAD");
            // Any HTTP status counts as a reply, so a 404 or 500 response still yields a latency.
            connection.getResponseCode();
            // Floored at 1 so that a reply in under a millisecond still passes the latencyMs > 0
            // test below.
            latencyMs = Math.max(1L, System.currentTimeMillis() - start);
            connection.disconnect();
        } catch (IOException | RuntimeException e) {
            log.warn("network check failed: {}", e.getMessage());
        }
        status.setConnected(latencyMs > 0);
        status.setLatencyMs(latencyMs);
        status.setQuality(EnvCheckUtil.evaluateQuality(latencyMs));
        // Proxy settings are reported whether or not the request succeeded.
        status.setProxyConfig(EnvCheckUtil.detectProxyConfig());
        return status;
    }
}
