/*
 * Fetches preprocessing context for unit-test generation from a language extension over the
 * project message bus. getExtensionContext finds the extension registered for the language and
 * proceeds only if its plugin is enabled. getExtensionContextAsync then subscribes a listener and
 * invokes the extension. It returns a future that the listener completes when a matching response
 * arrives. The caller waits on that future for a bounded time and gets an empty result on error or
 * timeout. PROJECT_CONNECTIONS is static, so it is shared by all instances and keeps the latest
 * connection per project.
 */
package com.huawei.codemate.utcore.preprocessing;

import com.huawei.codemate.localcore.api.ContextAnalyzer;
import com.huawei.codemate.localcore.extension.ExtensionInstance;
import com.huawei.codemate.localcore.extension.ExtensionListener;
import com.huawei.codemate.localcore.extension.ExtensionResponse;
import com.huawei.codemate.localcore.extension.ExtensionService;
import com.huawei.codemate.localcore.extension.ExtensionTask;
import com.huawei.codemate.localcore.extension.Scenario;
import com.huawei.localcore.common.utils.IDEUtils;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.util.messages.MessageBusConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ut analyze context
 *
 */
public class UTContextAnalyzerImpl implements ContextAnalyzer {
    private static final Logger log = LoggerFactory.getLogger(UTContextAnalyzerImpl.class);

    /**
     * Keyed by project; each new request replaces and disposes that project's previous connection.
     */
    private static final Map<Project, MessageBusConnection> PROJECT_CONNECTIONS = new HashMap<>();

    /**
     * Both time-cost getters report zero.
     */
    @Override
    public long getLocalCodeSearchTimeCost() {
        return 0;
    }

    @Override
    public long getXlContextExtractionTimeCost() {
        return 0;
    }

    @Override
    public Optional<ExtensionResponse> getExtensionContext(String requestId, String triggerType, Project project, Editor editor, String language) {
        ExtensionInstance extensionInstance = ExtensionService.getInstance().getExtensionInstance(language, Scenario.PREPROCESSING, ExtensionTask.UT_GENERATE);
        if (extensionInstance == null || !IDEUtils.isPluginEnabled(extensionInstance.getId())) {
            return Optional.empty();
        }
        try {
            Future<ExtensionResponse> extensionContextFuture = getExtensionContextAsync(requestId, triggerType, project, editor, extensionInstance);
            // Blocks the calling thread for up to 30000 ms; if no matching response completes the
            // future in time, the TimeoutException branch logs and an empty Optional is returned.
            return Optional.of(extensionContextFuture.get(30000L, TimeUnit.MILLISECONDS));
        } catch (InterruptedException | ExecutionException e) {
            log.error("[ExtensionService] Failed to get context: {}", e.getMessage());
        } catch (TimeoutException e) {
            log.error("[ExtensionService] Timeout while waiting for context: {}", e.getMessage());
        }
        return Optional.empty();
    }

    private Future<ExtensionResponse> getExtensionContextAsync(String requestId, String triggerType, Project project, Editor editor, ExtensionInstance extensionInstance) {
        CompletableFuture<ExtensionResponse> futureExtensionResponse = new CompletableFuture<>();
        // Disconnect first to ensure only up-to-date subscriptions
        if (PROJECT_CONNECTIONS.containsKey(project)) {
            // Disposing unsubscribes the earlier listener, so a still-pending earlier request can
            // no longer complete and will time out.
            PROJECT_CONNECTIONS.get(project).dispose();
            PROJECT_CONNECTIONS.remove(project);
        }
        MessageBusConnection connection = project.getMessageBus().connect();
        connection.subscribe(ExtensionListener.TOPIC_EXTENSION_TO_PLUGIN, new ExtensionListener() {
            @Override
            public void onMessageFromExtension(String extensionId, ExtensionResponse extensionResponse) {
                log.info("[ExtensionService] Receive context from {} : {}", extensionId, extensionResponse.getTemplateValues());
                // A message completes the future only if both the sender equals the current
                // extension id and the request id matches; other messages are only logged.
                if (extensionId.equals(ExtensionService.getInstance().getCurrentExtensionId()) && requestId.equals(extensionResponse.getRequestId())) {
                    futureExtensionResponse.complete(extensionResponse);
                }
            }
        });
        PROJECT_CONNECTIONS.put(project, connection);
        // The listener is subscribed before the extension is invoked, so a reply sent right away
        // is not missed.
        String currentExtensionId = ExtensionService.getInstance().invokeExtension(extensionInstance, ExtensionTask.UT_GENERATE, requestId, triggerType, "", new ArrayList<>(), project, editor);
        log.info("[ExtensionService] Start listening to Extension: {}", currentExtensionId);
        return futureExtensionResponse;
    }

    /**
     * Runs the same lookup and enabled check as getExtensionContext without invoking anything, so
     * callers can test availability cheaply.
     */
    public static boolean isInstalledExtension(String language) {
        ExtensionInstance extensionInstance = ExtensionService.getInstance().getExtensionInstance(language, Scenario.PREPROCESSING, ExtensionTask.UT_GENERATE);
        return extensionInstance != null && IDEUtils.isPluginEnabled(extensionInstance.getId());
    }
}
