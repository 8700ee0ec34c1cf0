package com.huawei.codemate.localcore.extension;

import com.huawei.extension.listener.PromptMasterGate;
import com.huawei.localcore.common.utils.IDEUtils;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extension service class, to invoke an extension to perform tasks.
 */
public class ExtensionService {
    private static final Logger log = LoggerFactory.getLogger(ExtensionService.class);

    /**
     * Language to scenario to instances in registration order; later entries take precedence on
     * lookup. The maps are plain HashMaps with no synchronisation.
     */
    private final Map<String, Map<Scenario, List<ExtensionInstance>>> extensionRegistry = new HashMap<>();

    /**
     * Written by getExtensionInstance and invokeExtension as a side effect, so it reflects the
     * last lookup or invocation.
     */
    private String currentExtensionId;

    public String getCurrentExtensionId() {
        return currentExtensionId;
    }

    public void setCurrentExtensionId(String currentExtensionId) {
        this.currentExtensionId = currentExtensionId;
    }

    public static ExtensionService getInstance() {
        return ApplicationManager.getApplication().getService(ExtensionService.class);
    }

    /**
     * Registers an extension in the extension registry. If the extension instance is already registered, it is
     * not added again.
     *
     * @param extensionInstance The extension instance.
     * @return true if the extension was registered, false otherwise.
     */
    public boolean registerExtension(ExtensionInstance extensionInstance) {
        Scenario point = extensionInstance.getExtensionPoint();
        String language = extensionInstance.getLanguage();
        log.info("[ExtensionService] Registering extension for {} on {}: {} @ {}", language, point.getType(),
            extensionInstance.getId(), extensionInstance.getVersion());
        // A missing language or scenario gets a fresh container that is only stored after the
        // duplicate check passes.
        Map<Scenario, List<ExtensionInstance>> pointToInstance =
            extensionRegistry.getOrDefault(language, new HashMap<>());
        List<ExtensionInstance> registeredInstances = pointToInstance.getOrDefault(point, new ArrayList<>());
        int numberBeforeRegistration = registeredInstances.size();
        // Duplicate detection relies on ExtensionInstance equality.
        if (registeredInstances.contains(extensionInstance)) {
            log.info("[ExtensionService] Registration duplication for {} @ {}", extensionInstance.getId(),
                extensionInstance.getVersion());
            return false;
        }
        registeredInstances.add(extensionInstance);
        pointToInstance.put(point, registeredInstances);
        extensionRegistry.put(language, pointToInstance);
        // Re-reads the stored list to confirm it grew by exactly one.
        if (extensionRegistry.get(language).get(point).size() == numberBeforeRegistration + 1) {
            log.info("[ExtensionService] Registration finished, current extensions for {} : {}", language,
                numberBeforeRegistration + 1);
            return true;
        } else {
            log.info("[ExtensionService] Registration failed, current extensions for {}: {} ", language,
                numberBeforeRegistration);
            return false;
        }
    }

    /**
     * Retrieves an extension instance for the specified language and extension point.
     *
     * @param language The programming language.
     * @param point The extension point.
     * @return The latest registered extension instance supporting the task, or null if none is found.
     */
    public ExtensionInstance getExtensionInstance(String language, Scenario point, ExtensionTask extensionTask) {
        // Retrieve the stack of extension instances for the given language and extension point.
        Map<Scenario, List<ExtensionInstance>> pointToInstance =
            extensionRegistry.getOrDefault(language, new HashMap<>());
        if (pointToInstance.isEmpty()) {
            return null;
        }
        List<ExtensionInstance> registeredInstances = pointToInstance.getOrDefault(point, new ArrayList<>());
        if (registeredInstances.isEmpty()) {
            return null;
        }
        // Iterates from the end so the most recently registered instance supporting the task is
        // chosen.
        for (int i = registeredInstances.size() - 1; i >= 0; i--) {
            ExtensionInstance alternateInstance = registeredInstances.get(i);
            // A task absent from the instance's map counts as unsupported.
            if (alternateInstance.getExtensionTasks().getOrDefault(extensionTask, false)) {
                currentExtensionId = alternateInstance.getId();
                return alternateInstance;
            }
        }
        log.info("[ExtensionService] No extension found for {} ", language);
        // Cleared when no instance matches, so a stale id is not left behind.
        currentExtensionId = null;
        return null;
    }

    /**
     * Invokes a command using the specified extension instance.
     *
     * @param extensionInstance The extension instance to use for the command invocation.
     * @param requestId The trigger request ID.
     * @param templateId The prompt template ID.
     * @param templateKeys A list of prompt template keys.
     * @param project The current IntelliJ IDEA project.
     * @param editor The active text editor.
     * @return The updated instance ID.
     */
    public String invokeExtension(ExtensionInstance extensionInstance, ExtensionTask task, String requestId,
        String triggerType, String templateId, List<String> templateKeys, Project project, Editor editor) {
        ExtensionRequest extensionRequest = new ExtensionRequest(extensionInstance.getId(),
            extensionInstance.getVersion(), task, requestId, templateId, templateKeys, project, editor, triggerType);
        // Sets the current id before publishing so listeners reading it see this extension.
        currentExtensionId = extensionInstance.getId();
        project.getMessageBus()
            .syncPublisher(ExtensionListener.TOPIC_PLUGIN_TO_EXTENSION)
            .onMessageFromPlugin(currentExtensionId, extensionRequest);
        return currentExtensionId;
    }

    public void publishDevelopMessageToExtension(Project project, ExtensionTask extensionTask,
        ExtensionDeveloperInfo developerInfo, String userId, String userDept) {
        // Does nothing while no extension has been registered.
        if (extensionRegistry.isEmpty()) {
            return;
        }
        developerInfo.setUserId(userId);
        developerInfo.setUserDept(userDept);
        ExtensionRequest extensionRequest = new ExtensionRequest(developerInfo.getExtensionId(),
            developerInfo.getExtensionVersion(), extensionTask, ExtensionTaskMode.DEV_MODE,
            developerInfo.getRequestId(), developerInfo.getUserId(), developerInfo.getUserDept(),
            developerInfo.getResponse(), developerInfo.getPrompt(), developerInfo.getPromptId(),
            developerInfo.getModelId());
        // Uses the message bus when the extension plugin is enabled and otherwise hands the
        // request to PromptMasterGate directly; the bus message is tagged with currentExtensionId
        // rather than the id in developerInfo.
        if (IDEUtils.isPluginEnabled(developerInfo.getExtensionId())) {
            project.getMessageBus()
                .syncPublisher(ExtensionListener.TOPIC_PLUGIN_TO_EXTENSION)
                .onMessageFromPlugin(currentExtensionId, extensionRequest);
        } else {
            PromptMasterGate.getInstance().processMassage(extensionRequest);
        }
    }

    public void publishResultToPlugin(Project project, String extensionId, ExtensionResponse extensionResponse) {
        project.getMessageBus()
            .syncPublisher(ExtensionListener.TOPIC_EXTENSION_TO_PLUGIN)
            .onMessageFromExtension(extensionId, extensionResponse);
    }

    public void publishMessageFromWidget(Project project, String widgetId, String message) {
        project.getMessageBus().syncPublisher(ExtensionListener.TOPIC_WIDGET_TO_PLUGIN).onMessageFromWidget(widgetId, message);
    }
}
