/*
 * Gets code-completion context for the current editor from a language-specific extension. It
 * prefers the extension plugin and falls back to a local PromptMaster when the plugin is disabled.
 * For an enabled plugin, getExtensionContext opens one message-bus subscription per project,
 * invokes the extension, and blocks on a future. The listener completes that future when a reply
 * with the matching extension ID and request ID arrives. Elapsed time goes to
 * LocalcoreTimeStampService on every path except a missing extension instance, and the source that
 * answered is kept for getExtensionType.
 */
package com.huawei.codemate.codecore.preprocessing;

import com.huawei.codemate.codecore.service.LocalcoreTimeStampService;
import com.huawei.codemate.localcore.api.ContextAnalyzer;
import com.huawei.codemate.localcore.extension.ExtensionInstance;
import com.huawei.codemate.localcore.extension.ExtensionListener;
import com.huawei.codemate.localcore.extension.ExtensionRequest;
import com.huawei.codemate.localcore.extension.ExtensionResponse;
import com.huawei.codemate.localcore.extension.ExtensionService;
import com.huawei.codemate.localcore.extension.ExtensionTask;
import com.huawei.codemate.localcore.extension.PromptMasterLocalService;
import com.huawei.codemate.localcore.extension.Scenario;
import com.huawei.extension.listener.PromptMasterGate;
import com.huawei.localcore.common.utils.IDEUtils;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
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
 * Context analyzer that calls the extension to get context
 *
 */
public class ContextAnalyzerByExtension implements ContextAnalyzer {
    private static final Logger log = LoggerFactory.getLogger(ContextAnalyzerByExtension.class);
    // Save a connection for each project
    private static final Map<Project, MessageBusConnection> projectConnections = new HashMap<>();
    /**
     * Holds "None" until a call sets it. It becomes "<id>:Plugin" after any plugin attempt, or
     * "<id>:Local" after a non-empty local answer; an empty local answer leaves the previous
     * value.
     */
    private String ExtensionType = "None";

    /**
     * Get the context through calling the extension
     *
     * @param requestId Request ID
     * @param triggerType Trigger Type
     * @param project Current Project
     * @param editor Current Editor
     * @param language Language used to select the extension
     * @return the extension context, or empty if none was obtained
     */
    @Override
    public Optional<ExtensionResponse> getExtensionContext(String requestId, String triggerType,
                                                           Project project, Editor editor, String language) {
        long timeStampStart = System.currentTimeMillis();

        // Only the language varies between lookups; scenario and task are always preprocessing and
        // code-complete.
        final ExtensionInstance extensionInstance = ExtensionService.getInstance()
                .getExtensionInstance(language, Scenario.PREPROCESSING, ExtensionTask.CODE_COMPLETE
                );

        // With no extension for the language, the method returns at once and records no timing.
        if (extensionInstance == null) {
            return Optional.empty();
        }
        // If the extension plugin is not enabled
        if (!IDEUtils.isPluginEnabled(extensionInstance.getId())) {
            // Use a local PromptMaster to retrieve context instead
            Optional<ExtensionResponse> localResult = getResponseByLocalPromptMaster(
                    extensionInstance, requestId, triggerType, project, editor);
            long timeStampEnd = System.currentTimeMillis();
            LocalcoreTimeStampService.setExtensionTime(timeStampStart, timeStampEnd);
            return localResult;
        }
        // If the extension exists
        // Get the context asynchronously from the extension
        Future<ExtensionResponse> extensionContextFuture =
                getExtensionContextAsync(requestId, triggerType, project, editor, extensionInstance);

        Optional<ExtensionResponse> responseOptional;
        try {
            // Set the timeout to 2 seconds
            responseOptional = Optional.of(extensionContextFuture.get(2000, TimeUnit.MILLISECONDS));
            if (responseOptional.isEmpty()) {
                // If no response is obtained from the extension, use the local PromptMaster instead
                Optional<ExtensionResponse> localResult = getResponseByLocalPromptMaster(
                        extensionInstance, requestId, triggerType, project, editor);
                long timeStampEnd = System.currentTimeMillis();
                LocalcoreTimeStampService.setExtensionTime(timeStampStart, timeStampEnd);
                return localResult;
            }
        } catch (InterruptedException | ExecutionException exception) {
            log.warn("[ExtensionService] Failed to get context: " + exception.getMessage());
            responseOptional = Optional.empty();
        } catch (TimeoutException timeoutException) {
            log.warn("[ExtensionService] Timeout while waiting for context: " + timeoutException.getMessage());
            responseOptional = Optional.empty();
        } catch (Exception exception) {
            log.warn("[ExtensionService] Failed to get context: " + exception.getMessage());
            responseOptional = Optional.empty();
        }
        // Reached after success and after each caught failure, so the plugin type is recorded even
        // when no context came back.
        long timeStampEnd = System.currentTimeMillis();
        LocalcoreTimeStampService.setExtensionTime(timeStampStart, timeStampEnd);
        ExtensionType = extensionInstance.getId() + ":" + "Plugin";
        return responseOptional;
    }

    /**
     * A fixed zero; no such time is measured in this class.
     */
    @Override
    public long getLocalCodeSearchTimeCost() {
        return 0;
    }

    @Override
    public long getXlContextExtractionTimeCost() {
        return 0;
    }

    /**
     * Returns empty without sending anything when the local PromptMaster service is disabled.
     * Otherwise it sends PromptMasterGate a request shaped like the plugin invocation, with an
     * empty string and an empty list as the remaining arguments.
     */
    private Optional<ExtensionResponse> getResponseByLocalPromptMaster(ExtensionInstance extensionInstance,
                                                               String requestId, String triggerType,
                                                               Project project, Editor editor) {
        if (!PromptMasterLocalService.isEnable()) {
            return Optional.empty();
        }
        ExtensionRequest localExtensionRequest = new ExtensionRequest(
                extensionInstance.getId(), extensionInstance.getVersion(),
                ExtensionTask.CODE_COMPLETE, requestId, "", new ArrayList<>(),
                project, editor, triggerType
        );
        Optional<ExtensionResponse> response = PromptMasterGate.getInstance().processMassage(localExtensionRequest);
        // Only a non-empty answer marks the local path as the source.
        if (!response.isEmpty()) {
            ExtensionType = extensionInstance.getId() + ":" + "Local";
        }
        return response;
    }

    private Future<ExtensionResponse> getExtensionContextAsync(
            String requestId, String triggerType, Project project,
            Editor editor, ExtensionInstance extensionInstance) {
        // Completed at most once by the listener; a reply that arrives after the caller stopped
        // waiting does not change the returned result.
        CompletableFuture<ExtensionResponse> futureExtensionResponse = new CompletableFuture<>();

        // There is an existing connection. Clear it before creating a new one
        if (projectConnections.containsKey(project)) {
            // Disposing the old connection ends its subscription, so a listener from an earlier
            // request can no longer react to messages.
            Disposer.dispose(projectConnections.get(project));
            projectConnections.remove(project);
        }
        // Create a new connection
        MessageBusConnection connection = project.getMessageBus().connect(project);
        // The two-argument remove deletes the entry only while it still maps to this connection,
        // so disposing an old connection cannot drop a newer one stored for the same project.
        Disposer.register(connection, () -> projectConnections.remove(project, connection));
        // Subscribing before invokeExtension runs means a fast reply cannot be published before
        // the listener exists.
        connection.subscribe(ExtensionListener.TOPIC_EXTENSION_TO_PLUGIN, new ExtensionListener() {
            @Override
            public void onMessageFromExtension(String extensionId, ExtensionResponse extensionResponse) {
                log.info(
                        "[ExtensionService] Receive context from {} : {}", extensionId,
                        extensionResponse.getTemplateValues());
                // Return only when the extension id and request id match the current ones
                if (extensionId.equals(ExtensionService.getInstance().getCurrentExtensionId())
                        && requestId.equals(extensionResponse.getRequestId())) {
                    futureExtensionResponse.complete(extensionResponse);
                }
            }
        });
        projectConnections.put(project, connection);

        // The returned ID is used only for the log line below.
        String currentExtensionId = ExtensionService.getInstance().invokeExtension(extensionInstance,
                ExtensionTask.CODE_COMPLETE, requestId, triggerType, "", new ArrayList<>(), project, editor
        );

        log.info("[ExtensionService] Start listening to Extension: {}", currentExtensionId);
        return futureExtensionResponse;
    }

    public String getExtensionType() {
        return ExtensionType;
    }
}
