package com.huawei.localcore.common.util;

import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.extensions.PluginId;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * Which language plug-ins the IDE has enabled, so the completion core uses a language's PSI only where it exists.
 */
public final class CommonUtil {
    /**
     * A class each language plug-in brings, asked for when the platform cannot list its plug-ins.
     */
    private static final Map<String, String> PLUGIN_MARKER_CLASSES = Map.of(
        "com.intellij.java", "com.intellij.psi.PsiJavaFile",
        "PythonCore", "com.jetbrains.python.psi.PyFile",
        "org.jetbrains.plugins.go", "com.goide.psi.GoFile",
        "com.intellij.cidr.lang", "com.jetbrains.cidr.lang.psi.OCFile",
        "org.jetbrains.plugins.vue", "org.jetbrains.vuejs.lang.html.VueFile",
        "JavaScript", "com.intellij.lang.javascript.psi.JSFile");

    private CommonUtil() {
    }

    /**
     * Whether a plug-in is installed and enabled.
     *
     * @param pluginId plug-in id
     * @return true when it is
     */
    public static boolean hasEnablePlugin(String pluginId) {
        try {
            // PluginManagerCore.getPlugin(PluginId) of the IDE, looked up at run time: the platform core this
            // build compiles against has no plug-in registry
            Method getPlugin = PluginManagerCore.class.getMethod("getPlugin", PluginId.class);
            // invoke is given null as the receiver because getPlugin is static.
            IdeaPluginDescriptor plugin = (IdeaPluginDescriptor) getPlugin.invoke(null, PluginId.getId(pluginId));
            // A plug-in that is installed but disabled gives false, as does one the registry does
            // not know.
            return plugin != null && (Boolean) IdeaPluginDescriptor.class.getMethod("isEnabled").invoke(plugin);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // The fallback can only tell whether the plug-in's classes are present, not whether
            // the plug-in is enabled. An id that is not in the map gives false.
            String marker = PLUGIN_MARKER_CLASSES.get(pluginId);
            return marker != null && isClassPresent(marker);
        }
    }

    public static boolean hasEnableJavaPlugin() {
        return hasEnablePlugin("com.intellij.java");
    }

    public static boolean hasEnablePythonPlugin() {
        return hasEnablePlugin("PythonCore");
    }

    public static boolean hasEnableGoPlugin() {
        return hasEnablePlugin("org.jetbrains.plugins.go");
    }

    public static boolean hasEnableCppPlugin() {
        return hasEnablePlugin("com.intellij.cidr.lang");
    }

    public static boolean hasEnableVuePlugin() {
        return hasEnablePlugin("org.jetbrains.plugins.vue");
    }

    private static boolean isClassPresent(String className) {
        try {
            // initialize is false, so finding the class does not run its static initializers.
            Class.forName(className, false, CommonUtil.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }
}
