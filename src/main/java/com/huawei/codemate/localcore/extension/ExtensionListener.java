/*
 * Declares four IntelliJ message-bus topics for traffic between the plugin, extensions and
 * widgets, one per direction, all typed to this interface. Every handler is a no-op default, so a
 * subscriber overrides only the ones it needs.
 */
package com.huawei.codemate.localcore.extension;

import com.intellij.util.messages.Topic;

import java.util.EventListener;

public interface ExtensionListener extends EventListener {
    Topic<ExtensionListener> TOPIC_PLUGIN_TO_EXTENSION = new Topic<>("topic_plugin_to_extension", ExtensionListener.class);

    default void onMessageFromPlugin(String extensionId, ExtensionRequest extensionRequest) {
    }

    Topic<ExtensionListener> TOPIC_EXTENSION_TO_PLUGIN = new Topic<>("topic_extension_to_plugin", ExtensionListener.class);

    default void onMessageFromExtension(String extensionId, ExtensionResponse extensionResponse) {
    }

    Topic<ExtensionListener> TOPIC_PLUGIN_TO_WIDGET = new Topic<>("topic_plugin_to_widget", ExtensionListener.class);

    /**
     * Differs from the earlier onMessageFromPlugin only in its second parameter, which is a raw
     * String instead of an ExtensionRequest.
     */
    default void onMessageFromPlugin(String pluginId, String message) {
    }

    Topic<ExtensionListener> TOPIC_WIDGET_TO_PLUGIN = new Topic<>("topic_widget_to_plugin", ExtensionListener.class);

    default void onMessageFromWidget(String widgetId, String message) {
    }
}
