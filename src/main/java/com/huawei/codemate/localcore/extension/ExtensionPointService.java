/*
 * Keeps a registry that maps a language, task and scenario key to the IDE extension that handles
 * it, and routes pre- and post-processing requests to that extension. Extensions arrive through
 * the IntelliJ extension point named from the plugin id once initExtensionService attaches a
 * listener. updateExtensionPoint and removeExtensionPoint add or drop one key for each combination
 * an extension declares. The invoke methods look up the key, build a request object, call the
 * extension method matching the scenario and wrap the result in an Optional. A lookup miss, null
 * reply, unmatched scenario or thrown exception each yields an empty Optional, so callers need no
 * exception handling.
 */
package com.huawei.codemate.localcore.extension;

import com.huawei.codemate.localcore.extension.request.ExtensionPostprocessRequest;
import com.huawei.codemate.localcore.extension.request.ExtensionPreprocessRequest;
import com.huawei.codemate.localcore.extension.response.ExtensionPostprocessResponse;
import com.huawei.codemate.localcore.extension.response.ExtensionPreprocessResponse;
import com.huawei.localcore.common.util.PluginInfoUtils;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kotlin.Pair;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtensionPointService {
    private static final Logger log = LoggerFactory.getLogger(ExtensionPointService.class);

    /**
     * Lookup key for the registry. equals and hashCode cover all three fields, so a freshly built
     * key with the same language, task and scenario finds the stored entry. Objects.equals lets a
     * null language compare equal to another null.
     */
    private static class RegisterInfo {
        String language;
        ExtensionTask task;
        Scenario scenario;

        RegisterInfo(String language, ExtensionTask task, Scenario scenario) {
            this.language = language;
            this.task = task;
            this.scenario = scenario;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            RegisterInfo that = (RegisterInfo) o;
            return Objects.equals(language, that.language) && Objects.equals(task, that.task) && Objects.equals(scenario, that.scenario);
        }

        @Override
        public int hashCode() {
            return Objects.hash(language, task, scenario);
        }
    }

    /**
     * The extension point id is the plugin id string plus ".codemateExtensionPoint", so it follows
     * the plugin id rather than a fixed literal.
     */
    private static final String EP_NAME_SPACE = PluginInfoUtils.getPluginIdString() + ".codemateExtensionPoint";
    private static final ExtensionPointName<IExtensionPoint> EP_NAME = ExtensionPointName.create(EP_NAME_SPACE);
    /**
     * Static, so it is shared by all callers. Each key holds at most one extension, and a later
     * registration for the same key replaces the earlier one.
     */
    private static final Map<RegisterInfo, IExtensionPoint> registerInfo = new HashMap<>();

    /**
     * Call once at startup, before any lookup. The true flag makes the platform run the listener
     * for extensions already loaded as well as for later ones. The null parent disposable means
     * the listener is not tied to any disposal scope.
     */
    public static void initExtensionService() {
        log.debug("[ExtensionPointService]: Initializing extension point listener...");
        EP_NAME.getPoint().addExtensionPointListener(new MyExtensionPointListener(), true, null);
        log.debug("[ExtensionPointService]: Initializing extension point listener Finished!");
    }

    /**
     * Returns the application-level service instance from the platform. The invoke, update and
     * remove methods are instance methods reached through it, while lookup is static.
     */
    public static ExtensionPointService getInstance() {
        return ApplicationManager.getApplication().getService(ExtensionPointService.class);
    }

    /**
     * Builds a throwaway key and looks it up; a missing entry gives getOrDefault's null, which
     * becomes an empty Optional. For example, language "java" with PREPROCESSING and CODE_COMPLETE
     * matches only if an extension registered exactly that triple.
     */
    public static Optional<IExtensionPoint> getExtensionPoint(String language, Scenario scenario, ExtensionTask task) {
        RegisterInfo pointInfo = new RegisterInfo(language, task, scenario);
        IExtensionPoint point = registerInfo.getOrDefault(pointInfo, null);
        if (point != null) {
            return Optional.of(point);
        }
        return Optional.empty();
    }

    public static Optional<ExtensionResponse> invokeExtensionPoint(String language,
                                                                   Scenario scenario,
                                                                   ExtensionTask task,
                                                                   String triggerType,
                                                                   String templateId,
                                                                   List<String> templateKeys,
                                                                   Project project,
                                                                   Editor editor) {
        return Optional.empty();
    }

    /**
     * Only the two streaming post-processing scenarios call the extension: POSTPROCESSINGSTREAM
     * goes to postprocessStream and POSTPROCESSINGAFTERSTREAM goes to postprocessAfterStream. The
     * request carries the task, the caller's parameters, the text to post-process and the IDE
     * context, but not the extension's id or version.
     */
    public Optional<ExtensionPostprocessResponse> invokeExtensionPointPostProcess(String language,
                                                                                  Scenario scenario,
                                                                                  ExtensionTask task,
                                                                                  Map<String, Object> parameters,
                                                                                  String contentToPostProcess,
                                                                                  Project project,
                                                                                  Editor editor) {
        Optional<IExtensionPoint> targetPointOptional = getExtensionPoint(language, scenario, task);
        if (targetPointOptional.isEmpty()) {
            // The miss is logged only at debug level, since having no extension for a combination
            // is an ordinary case.
            log.debug("[ExtensionPointService] No suitable extension point found for language="
                    + language + " scenario=" + scenario.toString() + " task=" + task.toString());
            return Optional.empty();
        }
        try {
            IExtensionPoint extensionPoint = targetPointOptional.get();
            ExtensionPostprocessRequest request = new ExtensionPostprocessRequest(task, parameters,
                    contentToPostProcess, project, editor);
            ExtensionPostprocessResponse response;
            switch (scenario) {
                case POSTPROCESSINGSTREAM:
                    response = extensionPoint.postprocessStream(request);
                    break;
                case POSTPROCESSINGAFTERSTREAM:
                    response = extensionPoint.postprocessAfterStream(request);
                    break;
                // Any other scenario, such as PREPROCESSING, is treated like a null reply and ends
                // in an empty Optional.
                default:
                    response = null;
                    break;
            }
            if (response == null) {
                log.debug("[ExtensionPointService] Empty response from extension!");
                return Optional.empty();
            }
            return Optional.of(response);

        } catch (Exception e) {
            // Failures inside the extension are logged by message only and turned into an empty
            // Optional, so one failing extension does not break the caller's flow. The stack trace
            // is not kept.
            log.warn("[ExtensionPointService] Exception happened when invoking extension point: " + e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Only the PREPROCESSING scenario reaches the extension's preprocess method. The request is
     * stamped with the extension's own id and version, plus the caller's request id, template id
     * and keys, IDE context and trigger type.
     */
    public Optional<ExtensionPreprocessResponse> invokeExtensionPointPreProcess(String language,
                                                                                Scenario scenario,
                                                                                ExtensionTask task,
                                                                                String requestId,
                                                                                String templateId,
                                                                                List<String> templateKeys,
                                                                                Project project,
                                                                                Editor editor,
                                                                                String triggerType) {
        Optional<IExtensionPoint> targetPointOptional = getExtensionPoint(language, scenario, task);
        if (targetPointOptional.isEmpty()) {
            log.debug("[ExtensionPointService] No suitable extension point found for language="
                    + language + " scenario=" + scenario.toString() + " task=" + task.toString());
            return Optional.empty();
        }

        try {
            IExtensionPoint extensionPoint = targetPointOptional.get();
            ExtensionPreprocessRequest request = new ExtensionPreprocessRequest(extensionPoint.getId(),
                    extensionPoint.getVersion(),
                    task,
                    requestId,
                    templateId,
                    templateKeys,
                    project,
                    editor,
                    triggerType);
            ExtensionPreprocessResponse response = null;
            switch (scenario) {
                case PREPROCESSING:
                    response = extensionPoint.preprocess(request);
                    break;
                // A key registered for any other scenario still resolves here, but no call is made
                // and the result is empty.
                default:
                    response = null;
                    break;
            }
            if (response == null) {
                log.debug("[ExtensionPointService] Empty response from extension!");
                return Optional.empty();
            }
            return Optional.of(response);

        } catch (Exception e) {
            log.warn("[ExtensionPointService] Exception happened when invoking extension point: " + e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Same flow as invokeExtensionPointPreProcess, but the request also carries the user's query,
     * the selected code and a free-form parameter map, passed as the last three constructor
     * arguments.
     */
    public Optional<ExtensionPreprocessResponse> invokeExtensionPointPreProcessWithParameters(String language,
                                                                                              Scenario scenario,
                                                                                              ExtensionTask task,
                                                                                              String requestId,
                                                                                              String templateId,
                                                                                              List<String> templateKeys,
                                                                                              String userQuery,
                                                                                              String selectedCode,
                                                                                              Map<String, Object> parameters,
                                                                                              Project project,
                                                                                              Editor editor,
                                                                                              String triggerType) {
        Optional<IExtensionPoint> targetPointOptional = getExtensionPoint(language, scenario, task);
        if (targetPointOptional.isEmpty()) {
            log.debug("[ExtensionPointService] No suitable extension point found for language="
                    + language + " scenario=" + scenario.toString() + " task=" + task.toString());
            return Optional.empty();
        }

        try {
            IExtensionPoint extensionPoint = targetPointOptional.get();
            ExtensionPreprocessRequest request = new ExtensionPreprocessRequest(extensionPoint.getId(),
                    extensionPoint.getVersion(),
                    task,
                    requestId,
                    templateId,
                    templateKeys,
                    project,
                    editor,
                    triggerType,
                    userQuery,
                    selectedCode,
                    parameters);
            ExtensionPreprocessResponse response = null;
            switch (scenario) {
                case PREPROCESSING:
                    response = extensionPoint.preprocess(request);
                    break;
                default:
                    response = null;
                    break;
            }
            if (response == null) {
                log.debug("[ExtensionPointService] Empty response from extension!");
                return Optional.empty();
            }
            return Optional.of(response);

        } catch (Exception e) {
            log.warn("[ExtensionPointService] Exception happened when invoking extension point: " + e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Registers one extension under every key it declares. If getSupportedInfo returns explicit
     * task and scenario pairs, only those pairs are used. Otherwise every supported task is paired
     * with every supported scenario, so two tasks and three scenarios give six keys. All keys
     * share the extension's single supported language. The method is synchronized on the service,
     * so concurrent add and remove calls do not interleave.
     */
    public synchronized void updateExtensionPoint(IExtensionPoint extensionPoint) {
        String language = extensionPoint.getSupportedLanguage();
        List<Scenario> supportedScenario = extensionPoint.getSupportedExtensionScenario();
        List<ExtensionTask> supportedExtensionTask = extensionPoint.getSupportedExtensionTask();
        List<Pair<ExtensionTask, Scenario>> supportedInfo = new ArrayList<>();
        // An Error thrown by getSupportedInfo is caught and logged at debug level. The list stays
        // empty, which sends registration to the task-by-scenario fallback below.
        try {
            supportedInfo = extensionPoint.getSupportedInfo();
        } catch (Error e) {
            log.debug("[ExtensionPointService] Old version plugin was used");
        }
        // An empty pair list is treated the same as the method being unavailable.
        if (supportedInfo.size() != 0) {
            for (Pair<ExtensionTask, Scenario> singleInfo: supportedInfo) {
                RegisterInfo singleRegisterInfo = new RegisterInfo(language, singleInfo.getFirst(), singleInfo.getSecond());
                registerInfo.put(singleRegisterInfo, extensionPoint);
            }
        } else {
            for (ExtensionTask registerTask : supportedExtensionTask) {
                for (Scenario registerScenario : supportedScenario) {
                    RegisterInfo singleRegisterInfo = new RegisterInfo(language, registerTask, registerScenario);
                    registerInfo.put(singleRegisterInfo, extensionPoint);
                }
            }
        }

    }

    /**
     * Mirrors updateExtensionPoint key for key, so it must see the same declarations the extension
     * gave at registration. Keys are removed by value, whichever extension currently holds them.
     */
    public synchronized void removeExtensionPoint(IExtensionPoint extensionPoint) {
        String language = extensionPoint.getSupportedLanguage();
        List<Scenario> supportedScenario = extensionPoint.getSupportedExtensionScenario();
        List<ExtensionTask> supportedExtensionTask = extensionPoint.getSupportedExtensionTask();
        List<Pair<ExtensionTask, Scenario>> supportedInfo = new ArrayList<>();
        // Errors are ignored silently here, unlike during registration, and again lead to the
        // cross-product fallback.
        try {
            supportedInfo = extensionPoint.getSupportedInfo();
        } catch (Error ignored) {
        }
        if (supportedInfo.size() != 0) {
            for (Pair<ExtensionTask, Scenario> singleInfo: supportedInfo) {
                RegisterInfo singleRegisterInfo = new RegisterInfo(language, singleInfo.getFirst(), singleInfo.getSecond());
                registerInfo.remove(singleRegisterInfo);
            }
        } else {
            for (ExtensionTask registerTask : supportedExtensionTask) {
                for (Scenario registerScenario : supportedScenario) {
                    RegisterInfo singleRegisterInfo = new RegisterInfo(language, registerTask, registerScenario);
                    registerInfo.remove(singleRegisterInfo);
                }
            }
        }
    }
}
