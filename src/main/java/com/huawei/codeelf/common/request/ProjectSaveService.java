/*
 * Per-project service holding two live SSE clients, one for chat and one for code generation. This
 * lets a new request close the previous stream of its kind and lets a caller stop the current one.
 */
package com.huawei.codeelf.common.request;

import com.huawei.toolkit.sse.SseClient;
import com.intellij.openapi.project.Project;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectSaveService {
    private static final Logger log = LoggerFactory.getLogger(ProjectSaveService.class);

    private final Project project;
    /**
     * Both start null and are replaced only through the setters. The old client is not closed here
     * on replacement; RequestServiceImpl closes it before setting a new one.
     */
    private SseClient externalSseClientForChat = null;
    private SseClient externalSseClientForGodeGeneration = null;

    public ProjectSaveService(Project project) {
        this.project = project;
    }


    public static ProjectSaveService getInstance(Project project) {
        return project.getService(ProjectSaveService.class);
    }

    /**
     * Closes the chat client if one is present and only logs a failure. The field is not cleared,
     * so the getter keeps returning the closed client until a new one is set.
     */
    public void closeSseClientForChat() {
        if (externalSseClientForChat != null) {
            try {
                externalSseClientForChat.close();
            } catch (Exception e) {
                log.error(e.getMessage());
            }
        }
    }

    /**
     * Same handling, applied to the code-generation client.
     */
    public void closeSseClientForCodeGeneration() {
        if (externalSseClientForGodeGeneration != null) {
            try {
                externalSseClientForGodeGeneration.close();
            } catch (Exception e) {
                log.error(e.getMessage());
            }
        }
    }

    public SseClient getExternalSseClientForChat() {
        return externalSseClientForChat;
    }

    public void setExternalSseClientForChat(SseClient externalSseClientForChat) {
        this.externalSseClientForChat = externalSseClientForChat;
    }

    public SseClient getExternalSseClientForGodeGeneration() {
        return externalSseClientForGodeGeneration;
    }

    public void setExternalSseClientForGodeGeneration(SseClient externalSseClientForGodeGeneration) {
        this.externalSseClientForGodeGeneration = externalSseClientForGodeGeneration;
    }
}
