package com.huawei.codeelf.common.prompt;

import com.huawei.codeelf.common.exception.TsBotException;
import com.huawei.codeelf.common.model.PromptTaskEnum;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.util.messages.Topic;

import java.util.EventListener;

/**
 * Listener
 */
public interface PromptProviderListener extends EventListener {
    /**
     * Each topic below carries the same listener type. Subscribers override only the default
     * methods they care about.
     */
    Topic<PromptProviderListener> TOPIC_START_GENERATE =
        new Topic<PromptProviderListener>("Topic when start to complete code", PromptProviderListener.class);

    /**
     * New Prompt_master is created
     *
     * @param editor current editor
     */
    default void onGenerateStart(final Editor editor, final String promptProviderId, final PromptTaskEnum task)
        throws TsBotException {
    }


    Topic<PromptProviderListener> TOPIC_FINISH_GENERATE =
        new Topic<PromptProviderListener>("Topic when context generation finished", PromptProviderListener.class);

    /**
     * notify generated code context
     *
     * @param curPromptProviderId generated from which prompt provider
     * @param promptContext       generated prompt content
     */
    default void onGenerateFinished(String curPromptProviderId, String promptContext) throws TsBotException {

    }

    Topic<PromptProviderListener> TOPIC_WIDGET_TO_PLUGIN =
        new Topic<PromptProviderListener>("Topic when widget sends message", PromptProviderListener.class);

    /**
     * call after current conversation widget return result
     *
     * @param code    accepted code
     * @param message conversation id or trace id
     */
    default void onMessageFromWidget(final String code, final String message) {
    }

    /**
     * Publishers fire both overloads of onMessageFromWidget, so a listener that implements both
     * sees each message twice.
     */
    default void onMessageFromWidget(final String code, final String message, final Project project) {
    }

    /**
     * No publisher for this topic appears in PromptService.
     */
    Topic<PromptProviderListener> TOPIC_PLUGIN_TO_WIDGET =
        new Topic<PromptProviderListener>("Topic when send message to widget", PromptProviderListener.class);

    /**
     * trigger action for new prompt received
     *
     * @param code          code of user accepted
     * @param promptContext generated prompt
     */
    default void onMessageFromPlugin(final String code, final String promptContext) {
    }

    /**
     * Project-aware variant. Like the others, it does nothing unless overridden.
     */
    default void onMessageFromPlugin(final String code, final String message, final Project project) {
    }
}
