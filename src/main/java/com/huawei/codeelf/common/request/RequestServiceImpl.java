/*
 * Sends requests through the toolkit platform. Chat and code-generation calls build a header map
 * from LoginService and add session, message, client, model and time headers derived from the JSON
 * body. They then open a POST server-sent-event stream whose client is stored in the project's
 * ProjectSaveService, so the previous stream of the same kind is closed first and a later close
 * call can stop the new one. Errors while opening the stream are logged and handed to onError.
 * Synchronous POSTs go through LoginService and return the status and body as a pair.
 */
package com.huawei.codeelf.common.request;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.login.ToolkitPlatformApiServer;
import com.huawei.codeelf.common.model.AgentType;
import com.huawei.codeelf.common.util.LogConfigUtil;
import com.huawei.codeelf.common.util.OkHttpUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.toolkit.bean.enumtype.CredentialType;
import com.huaweicloud.sdk.core.exception.SdkException;
import com.huaweicloud.sdk.core.http.HttpResponse;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestServiceImpl extends RequestService {
    private static final Logger log = LoggerFactory.getLogger(RequestServiceImpl.class);
    /**
     * 1800 * 1000 gives 1,800,000, which is 30 minutes if read as milliseconds.
     */
    private static final int REQUEST_TIMEOUT = 1800 * 1000;

    @Override
    public void closeSseClientForChat(Project project) {
        ProjectSaveService.getInstance(project).closeSseClientForChat();
    }

    @Override
    public void closeSseClientForCodeGeneration(Project project) {
        ProjectSaveService.getInstance(project).closeSseClientForCodeGeneration();
    }

    @Override
    public void applySseSyncPostForChat(Project project, @NotNull String traceId, String url, String requestBody,
                                        Consumer<ByteBuffer> callBack, Consumer<Throwable> onError, String taskTitle,
                                        String taskRequestType) {
        // Forwards with a null maasType, so chat requests still get the heartbeat headers but no
        // maas_type header.
        applySseSyncPostForChat(project, traceId, url, requestBody, callBack, onError, taskTitle, taskRequestType, null);
    }

    @Override
    public void applySseSyncPostForChat(Project project, @NotNull String traceId, String url, String requestBody,
                                        Consumer<ByteBuffer> callBack, Consumer<Throwable> onError, String taskTitle,
                                        String taskRequestType, String maasType) {
        Map<String, String> headers = LoginService.handleHeaders(traceId, AgentType.AGENT_CHAT);
        headers.put("X-Remote-Origin-Url", this.getGitUrl());
        // Only CHAT_REQUEST gets the heartbeat flag, the optional maas_type and the headers set by
        // setOtHeader. A batch unit-test request, or any other tag, skips all three.
        if (ChatRequestType.CHAT_REQUEST.getType().equals(taskRequestType)) {
            headers.put("heartbeat-enable", "true");
            if (maasType != null && !maasType.isEmpty()) {
                headers.put("maas_type", maasType);
            }
            LoginService.getInstance().setOtHeader(headers);
        }
        // A body that is not valid JSON makes parseObject throw here, outside the try block, so
        // that error reaches the caller instead of onError.
        JSONObject bodyObj = JSON.parseObject(requestBody);
        String chatId = bodyObj.getString("chat_id");
        if (chatId == null || chatId.isEmpty()) {
            // When the body has no chat_id, a random UUID with its hyphens removed (32 hex
            // characters) becomes the session id.
            chatId = UUID.randomUUID().toString().replaceAll("-", "");
        }
        headers.put("user-session-id", chatId);
        // The message id is the session id plus a UTC timestamp with second precision.
        // created-time below comes from a separate call and can fall in the next second.
        headers.put("user-msg-id", chatId + "-" + getCurrentTime());
        headers.put("x-ot-client-type", "JetBrains");
        headers.put("x-ot-client-version", PluginInfoUtils.getIdeaVersion());
        headers.put("x-ot-function", "chat");
        String modelId = bodyObj.getString("model_id");
        if (modelId != null && !modelId.isEmpty()) {
            headers.put("model-name", modelId);
        }
        headers.put("created-time", getCurrentTime());
        // End add new vs header reporter
        url = OkHttpUtil.getUrlAfterCheck(url);
        // Only the chat path passes the URL through getUrlAfterCheck before logging and sending.
        log.info(LogConfigUtil.getRequestInfo("post", url, headers, requestBody));
        try {
            // Closing the old stream first keeps at most one chat stream per project. Errors are
            // logged and passed to onError.
            if (ProjectSaveService.getInstance(project).getExternalSseClientForChat() != null) {
                ProjectSaveService.getInstance(project).getExternalSseClientForChat().close();
            }
            // The new client is stored before execute, so closeSseClientForChat can reach it while
            // the stream is running.
            ProjectSaveService.getInstance(project).setExternalSseClientForChat(ToolkitPlatformApiServer
                .getInstance()
                .getToolkitPlatformApi().getApiClientManager().getSseClient("POST", url, REQUEST_TIMEOUT));
            // Uses GLOBAL credentials, adds the built headers and body, and hands callBack,
            // onError and taskTitle to execute.
            ProjectSaveService.getInstance(project).getExternalSseClientForChat()
                    .withCredentialType(CredentialType.GLOBAL)
                    .addHeaders(headers)
                    .withBodyAsString(requestBody)
                    .execute(callBack, onError, taskTitle);
        } catch (Exception e) {
            // Any exception from closing, creating, configuring or executing the client is logged
            // and, when onError is set, passed to it.
            log.error("", e);
            if (onError != null) {
                onError.accept(e);
            }
        }

    }

    /**
     * No trace id is passed to handleHeaders here. The x-ot trace and span headers are filled from
     * the current context instead, with null read as an empty string.
     */
    @Override
    public void applySseSyncPostForCodeGeneration(Project project, String url, String requestBody,
                                                  Consumer<ByteBuffer> callBack, Consumer<Throwable> onError,
                                                  String taskTitle) {
        // headers
        Map<String, String> headers = LoginService.handleHeaders(null, AgentType.AGENT_CODE);
        // Trace and span ids come from the current context, not from a caller argument; they are
        // empty until the first prompt's telemetry (sent on its own thread) has set them.
        String traceId = java.util.Objects.toString(TsBotServiceUtil.getCurrentTraceId(), "");
        String spanId = java.util.Objects.toString(TsBotServiceUtil.getCurrentSpanId(), "");
        headers.put("x-ot-trace-id", traceId);
        headers.put("x-ot-span-id", spanId);
        headers.put("X-Remote-Origin-Url", this.getGitUrl());

        // Start add new vs header reporter
        JSONObject bodyObj = JSON.parseObject(requestBody);
        // Session, message, model and time headers follow the same rules as the chat path,
        // including x-ot-function set to chat.
        String chatId = bodyObj.getString("chat_id");
        if (chatId == null || chatId.isEmpty()) {
            chatId = UUID.randomUUID().toString().replaceAll("-", "");
        }
        headers.put("user-session-id", chatId);
        headers.put("user-msg-id", chatId + "-" + getCurrentTime());
        headers.put("x-ot-client-type", "JetBrains");
        headers.put("x-ot-client-version", PluginInfoUtils.getIdeaVersion());
        headers.put("x-ot-function", "chat");
        String modelId = bodyObj.getString("model_id");
        if (modelId != null && !modelId.isEmpty()) {
            headers.put("model-name", modelId);
        }

        // add created time
        headers.put("created-time", getCurrentTime());
        // End add new vs header reporter
        log.info(LogConfigUtil.getRequestInfo("post", url, headers, requestBody));
        try {
            // Replaces the previous code-generation stream the same way the chat path replaces its
            // stream.
            if (ProjectSaveService.getInstance(project).getExternalSseClientForGodeGeneration() != null) {
                ProjectSaveService.getInstance(project).getExternalSseClientForGodeGeneration().close();
            }
            ProjectSaveService.getInstance(project).setExternalSseClientForGodeGeneration(ToolkitPlatformApiServer
                .getInstance()
                .getToolkitPlatformApi().getApiClientManager().getSseClient("POST", url, REQUEST_TIMEOUT));
            ProjectSaveService.getInstance(project).getExternalSseClientForGodeGeneration()
                    .withCredentialType(CredentialType.GLOBAL)
                    .addHeaders(headers)
                    .withBodyAsString(requestBody)
                    .execute(callBack, onError, taskTitle);
        } catch (Exception e) {
            log.error("", e);
            if (onError != null) {
                onError.accept(e);
            }
        }
    }

    @Override
    public Pair<Integer, String> applySyncPost(String url, Map<String, String> headers, Map<String, Object> body,
                                               AgentType agentType) throws IOException {
        // The error callback rethrows whatever it receives, so failures reported to it surface as
        // exceptions from this method. The body map is serialized with fastjson.
        Optional<HttpResponse> httpResponse = LoginService.getInstance()
            .applySyncPost(null, url, JSON.toJSONString(body), error -> {
                throw error;
            }, agentType);
        // An empty response is reported as status -1 with a short message rather than as an
        // exception.
        if (httpResponse.isEmpty()) {
            return new Pair<>(-1, "HttpResponse is empty");
        }
        HttpResponse response = httpResponse.get();
        return new Pair<>(response.getStatusCode(), response.getBodyAsString());
    }

    /**
     * A new formatter is built on each call. The zone is fixed to UTC so that the literal Z suffix
     * matches the time shown.
     */
    private String getCurrentTime() {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC)
            .format(Instant.now());
    }
}
