/*
 * Application-level registry of prompt providers grouped by language, plus the id of the provider
 * currently in use. Providers are added with addPromptProvider and looked up by language, and the
 * one registered latest wins. The publish methods send prompt events synchronously over the
 * project's message bus to PromptProviderListener subscribers. publishPromptContextGenerateStart
 * also records the provider id that getCurPromptProviderId later returns, and getPromptProvider
 * clears that id when no provider is found.
 */
package com.huawei.codeelf.common.prompt;

import com.huawei.codeelf.common.exception.TsBotException;
import com.huawei.codeelf.common.model.PromptTaskEnum;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * source provider service mapping
 */

public class PromptService {
    private static final Logger log = LoggerFactory.getLogger(PromptService.class);

    /**
     * prompt provider map
     */
    private final Map<String, List<PromptProvider>> promptProviderMap;

    /**
     * current prompt provider id
     */
    private String curPromptProviderId;

    public PromptService() {
        this.promptProviderMap = new HashMap<>();
    }

    public String getCurPromptProviderId() {
        return curPromptProviderId;
    }

    public void setCurPromptProviderId(String curPromptProviderId) {
        this.curPromptProviderId = curPromptProviderId;
    }

    public static PromptService getInstance() {
        return ApplicationManager.getApplication().getService(PromptService.class);
    }

    /**
     * Returns true only when the language is new and a list is created for it. Later providers for
     * the same language are appended and return false, with no check for a repeated id.
     */
    public boolean addPromptProvider(PromptProvider promptProvider) {
        log.info("Prompt Service - registerPromptProvider:{}", promptProvider.getId());
        if (promptProviderMap.containsKey(promptProvider.getLanguage())) {
            promptProviderMap.get(promptProvider.getLanguage()).add(promptProvider);
            return false;
        } else {
            List<PromptProvider> promptProviderList = new ArrayList<>();
            promptProviderList.add(promptProvider);
            promptProviderMap.put(promptProvider.getLanguage(), promptProviderList);
            log.info("Prompt Service - registerPromptProvider finished: totalSize={}", promptProviderMap.size());
            return true;
        }
    }

    /**
     * Picks the last element, so the most recently registered provider for a language shadows
     * earlier ones. An unknown language or an empty list gives null.
     */
    @Nullable
    public PromptProvider getPromptProviderByLanguage(String language) {
        List<PromptProvider> promptProviderList = promptProviderMap.get(language);
        if (CollectionUtils.isEmpty(promptProviderList)) {
            return null;
        } else {
            return promptProviderList.get(promptProviderList.size() - 1);
        }
    }

    /**
     * A miss also resets curPromptProviderId to null, so an id from an earlier generation is no
     * longer reported.
     */
    public PromptProvider getPromptProvider(String language) {
        PromptProvider promptProvider = getPromptProviderByLanguage(language);
        if (promptProvider == null) {
            log.info("Prompt Service - no prompt provider found");
            curPromptProviderId = null;
            return null;
        }
        return promptProvider;
    }

    public String publishPromptContextGenerateStart(Project project, Editor editor, PromptTaskEnum task,
        PromptProvider promptProvider) throws TsBotException {
        log.info("Prompt Service - fire TOPIC_START_GENERATE to prompt master: {}", promptProvider);
        // set current prompt provider id
        this.curPromptProviderId = promptProvider.getId();

        // The id is set before publishing, so listeners that read getCurPromptProviderId during
        // onGenerateStart see this provider; syncPublisher delivers on the calling thread.
        project.getMessageBus().syncPublisher(PromptProviderListener.TOPIC_START_GENERATE).onGenerateStart(editor,
                promptProvider.getId(), task);
        return curPromptProviderId;
    }

    public void publishPromptContextGenerateFinished(Project project, String id, String promptContext)
        throws TsBotException {
        project.getMessageBus().syncPublisher(PromptProviderListener.TOPIC_FINISH_GENERATE).onGenerateFinished(id,
                promptContext);
    }

    /**
     * Publishes the same message twice on TOPIC_WIDGET_TO_PLUGIN, once to each onMessageFromWidget
     * overload, so a listener that overrides both receives it twice.
     */
    public void publishMessageFromWidget(Project project, String code, String message) {
        // Topic widget to plugin
        project.getMessageBus().syncPublisher(PromptProviderListener.TOPIC_WIDGET_TO_PLUGIN).onMessageFromWidget(code,
                message);


        // Topic widget to plugin
        project.getMessageBus().syncPublisher(PromptProviderListener.TOPIC_WIDGET_TO_PLUGIN).onMessageFromWidget(code,
                message, project);
    }
}
