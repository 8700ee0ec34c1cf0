package com.huawei.extension.utils;

import com.huawei.codeelf.common.util.CommonUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.openapi.extensions.PluginId;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

/**
 * Names and versions of the IDE, of this plug-in and of the PromptMaster plug-in.
 */
public final class ExtensionUtil {
    /**
     * Id of the separate PromptMaster plug-in.
     */
    public static final String PROMPT_MASTER_ID = "com.huawei.common.promptmaster.java";

    private static final String PROMPT_MASTER_NAME = "PromptMaster";

    private ExtensionUtil() {
    }

    /**
     * Descriptor of an installed plug-in.
     *
     * @param id plug-in id
     * @return the descriptor, null when no such plug-in is installed
     */
    @Nullable
    public static IdeaPluginDescriptor getPlugin(String id) {
        // A blank id returns null before PluginId.getId is reached.
        if (StringUtils.isBlank(id)) {
            return null;
        }
        // This CommonUtil is the one imported from codeelf's common.util package, not the
        // localcore class of the same name.
        return CommonUtil.getPlugin(PluginId.getId(id));
    }

    /**
     * Version of an installed plug-in.
     *
     * @param id plug-in id
     * @return version, empty when it is not installed
     */
    public static String getPluginVersion(String id) {
        // For this plug-in's own id, the version comes from PluginInfoUtils rather than from the
        // plug-in registry.
        if (StringUtils.equals(id, PluginInfoUtils.getPluginIdString())) {
            return getCodeMateVersion();
        }
        IdeaPluginDescriptor plugin = getPlugin(id);
        // Empty, never null, both when the plug-in is missing and when its descriptor has no
        // version.
        return Objects.isNull(plugin) ? StringUtils.EMPTY : StringUtils.defaultString(plugin.getVersion());
    }

    public static String getPromptMasterName() {
        IdeaPluginDescriptor plugin = getPlugin(PROMPT_MASTER_ID);
        // Falls back to the fixed name when the plug-in is not installed, so the result is never
        // null on that path.
        return Objects.isNull(plugin) ? PROMPT_MASTER_NAME : plugin.getName();
    }

    /**
     * Version of the PromptMaster plug-in; when it is not installed, the extension mode built into this plug-in
     * answers for it with this plug-in's version.
     *
     * @return version
     */
    public static String getPromptMasterVersion() {
        IdeaPluginDescriptor plugin = getPlugin(PROMPT_MASTER_ID);
        return Objects.isNull(plugin) ? getCodeMateVersion() : plugin.getVersion();
    }

    public static String getCodeMateName() {
        return PluginInfoUtils.getPluginName();
    }

    public static String getCodeMateVersion() {
        // defaultString turns a missing version into an empty string.
        return StringUtils.defaultString(PluginInfoUtils.getPluginVersion());
    }

    public static String getIdeaName() {
        return PluginInfoUtils.getIdeFullName();
    }

    public static String getIdeaVersion() {
        return PluginInfoUtils.getIdeaVersion();
    }
}
