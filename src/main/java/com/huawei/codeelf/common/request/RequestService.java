/*
 * Application service contract for sending chat and code-generation requests as server-sent-event
 * streams and for plain synchronous POSTs. It also holds a git URL that RequestServiceImpl
 * attaches to stream headers. Most stream methods are no-op defaults for subclasses to override;
 * the four-argument applySyncPost is the only abstract member.
 */
package com.huawei.codeelf.common.request;

import com.huawei.codeelf.common.model.AgentType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

public abstract class RequestService {
    private String gitUrl;

    @NotNull
    public static RequestService getInstance() {
        return ApplicationManager.getApplication().getService(RequestService.class);
    }

    /**
     * No-op unless overridden, as are the other stream methods here that have empty bodies.
     */
    public void closeSseClientForChat(Project project) {
    }

    public void closeSseClientForCodeGeneration(Project project) {

    }

    public void applySseSyncPostForChat(Project project, @NotNull String traceId, String url, String requestBody,
                                        Consumer<ByteBuffer> callBack, Consumer<Throwable> onError, String taskTitle,
                                        String taskRequestType) {
    }

    /**
     * The base version drops maasType and forwards to the eight-argument overload, so a subclass
     * that overrides only that overload still handles this call.
     */
    public void applySseSyncPostForChat(Project project, @NotNull String traceId, String url, String requestBody,
                                        Consumer<ByteBuffer> callBack, Consumer<Throwable> onError, String taskTitle,
                                        String taskRequestType, String maasType) {
        applySseSyncPostForChat(project, traceId, url, requestBody, callBack, onError, taskTitle, taskRequestType);
    }

    public void applySseSyncPostForCodeGeneration(Project project, String url, String requestBody,
                                                  Consumer<ByteBuffer> callBack, Consumer<Throwable> onError,
                                                  String taskTitle) {
    }

    public Pair<Integer, String> applySyncPost(String url, Map<String, String> headers, Map<String, Object> body)
            throws IOException {
        return applySyncPost(url, headers, body, null);
    }

    public abstract Pair<Integer, String> applySyncPost(String url, Map<String, String> headers,
                                                        Map<String, Object> body, AgentType agentType)
            throws IOException;

    /**
     * One URL is held for the whole application service, so the value set last is used by every
     * later request.
     */
    public void setGitUrl(String gitUrl) {
        this.gitUrl = gitUrl;
    }

    public String getGitUrl() {
        return gitUrl;
    }
}
