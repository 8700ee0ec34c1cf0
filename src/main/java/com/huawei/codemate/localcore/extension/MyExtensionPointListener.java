/*
 * Keeps ExtensionPointService in step with extensions as the IntelliJ platform adds or removes
 * them. Each added extension is passed to updateExtensionPoint and each removed one to
 * removeExtensionPoint. After that, the event is logged with the id and version of the plugin that
 * provides it.
 */
package com.huawei.codemate.localcore.extension;

import com.intellij.openapi.extensions.ExtensionPointListener;
import com.intellij.openapi.extensions.PluginDescriptor;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyExtensionPointListener implements ExtensionPointListener<IExtensionPoint> {
    private static final Logger log = LoggerFactory.getLogger(MyExtensionPointListener.class);

    @Override
    public void extensionAdded(@NotNull IExtensionPoint extension, @NotNull PluginDescriptor pluginDescriptor) {
        // 扩展点新增时调用
        ExtensionPointService.getInstance().updateExtensionPoint(extension);
        // The service is updated before this log call, so if the service call throws, this line is
        // never logged.
        log.info("[MyExtensionPointListener] Extension {}:{} adding", pluginDescriptor.getPluginId(), pluginDescriptor.getVersion());
    }

    @Override
    public void extensionRemoved(@NotNull IExtensionPoint extension, @NotNull PluginDescriptor pluginDescriptor) {
        // 扩展点删除时调用
        ExtensionPointService.getInstance().removeExtensionPoint(extension);
        log.info("[MyExtensionPointListener] Extension {}:{} removed", pluginDescriptor.getPluginId(), pluginDescriptor.getVersion());
    }
}
