package com.huawei.codeelf.common.util;

import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.ide.plugins.cl.PluginAwareClassLoader;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.util.BuildNumber;

import java.lang.reflect.Method;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * What IDE the plug-in runs in and which language plug-ins it has.
 */
public final class CommonUtil {
    private static final Logger log = LoggerFactory.getLogger(CommonUtil.class);

    private static final Set<String> INTELLIJ_PRODUCT_CODES = Set.of("IC", "IU", "IE", "AI");

    private static final String GOLAND_PRODUCT_CODE = "GO";

    private static final String CLION_PRODUCT_CODE = "CL";

    private CommonUtil() {
    }

    public static String getPluginVersion() {
        return PluginInfoUtils.getPluginVersion();
    }

    public static boolean isInIntellij() {
        return INTELLIJ_PRODUCT_CODES.contains(getProductCode());
    }

    public static boolean isInGoLand() {
        return GOLAND_PRODUCT_CODE.equals(getProductCode());
    }

    public static boolean isInClion() {
        return CLION_PRODUCT_CODE.equals(getProductCode());
    }

    /**
     * The language plug-ins are optional dependencies of this plug-in: their classes can be loaded exactly when the
     * plug-in is installed and enabled.
     */
    public static boolean hasEnableJavaPlugin() {
        return isClassPresent("com.intellij.psi.PsiJavaFile");
    }

    public static boolean hasEnableCppPlugin() {
        return isClassPresent("com.jetbrains.cidr.lang.OCLanguage");
    }

    public static boolean hasEnableGoPlugin() {
        return isClassPresent("com.goide.GoLanguage");
    }

    public static boolean hasEnablePythonPlugin() {
        return isClassPresent("com.jetbrains.python.PythonLanguage");
    }

    public static boolean hasOhosPlugin() {
        return isClassPresent("com.huawei.ace.language.JavaScriptLanguage");
    }

    private static String getProductCode() {
        BuildNumber build = BuildNumber.currentVersion();
        // With no current build the code is "", so every isIn check is false.
        return build == null ? "" : build.getProductCode();
    }

    private static boolean isClassPresent(String className) {
        try {
            // initialize=false checks presence without running static initializers; LinkageError
            // covers a class found but unloadable, which counts as absent.
            Class.forName(className, false, CommonUtil.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    // The platform core this build compiles against lacks the IDE's plug-in registry (PluginManagerCore.getPlugin,
    // isDisabled, isCompatible, enable/disable), ApplicationInfo.getInstance() and Application.restart(). The helpers
    // below call them in the IDE, looked up at run time; where the IDE has none (the host stand-in), the plug-ins are
    // the plug-in itself and those whose class loaders its class loader delegates to (the IDE's bundled plug-ins), and
    // the IDE names itself through the system properties idea.version.name and idea.full.version.

    /**
     * The installed plug-in with the id (PluginManagerCore.getPlugin), null when there is none.
     */
    public static IdeaPluginDescriptor getPlugin(PluginId pluginId) {
        Object plugin = callIde(PluginManagerCore.class, "getPlugin", new Class<?>[] {PluginId.class}, pluginId);
        if (plugin instanceof IdeaPluginDescriptor descriptor) {
            return descriptor;
        }
        // The first plug-in class loader in the chain with that id wins.
        for (ClassLoader loader = CommonUtil.class.getClassLoader(); loader != null; loader = loader.getParent()) {
            if (loader instanceof PluginAwareClassLoader pluginLoader
                && pluginLoader.getPluginDescriptor() instanceof IdeaPluginDescriptor found
                && found.getPluginId().equals(pluginId)) {
                return found;
            }
        }
        return null;
    }

    /**
     * Whether the plug-in is disabled (PluginManagerCore.isDisabled).
     */
    public static boolean isPluginDisabled(PluginId pluginId) {
        // A missing isDisabled yields null, which counts as not disabled.
        return Boolean.TRUE.equals(callIde(PluginManagerCore.class, "isDisabled", new Class<?>[] {PluginId.class},
            pluginId));
    }

    /**
     * Whether the installed plug-in is enabled (IdeaPluginDescriptor.isEnabled).
     */
    public static boolean isPluginEnabled(IdeaPluginDescriptor plugin) {
        try {
            // A null result fails to unbox with a NullPointerException, which takes the fallback
            // like a missing method; when isDisabled is missing too, the plug-in counts as
            // enabled.
            return (Boolean) plugin.getClass().getMethod("isEnabled").invoke(plugin);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return !isPluginDisabled(plugin.getPluginId());
        }
    }

    /**
     * Whether the plug-in fits this IDE's build (PluginManagerCore.isCompatible); without the IDE's check, its
     * since/until build range is compared with the current build.
     */
    public static boolean isCompatible(IdeaPluginDescriptor plugin) {
        Object compatible = callIde(PluginManagerCore.class, "isCompatible",
            new Class<?>[] {IdeaPluginDescriptor.class}, plugin);
        if (compatible instanceof Boolean result) {
            return result;
        }
        BuildNumber current = BuildNumber.currentVersion();
        BuildNumber since = parseBuild(plugin.getSinceBuild());
        BuildNumber until = parseBuild(plugin.getUntilBuild());
        // && binds tighter than ||: with no current build every plug-in counts as compatible; a
        // missing or unparsable bound leaves that side open.
        return current == null || (since == null || since.compareTo(current) <= 0)
            && (until == null || current.compareTo(until) <= 0);
    }

    private static BuildNumber parseBuild(String build) {
        if (build == null || build.isBlank()) {
            return null;
        }
        try {
            // A wildcard bound such as "251.*" becomes "251.999999", so any later component of 251
            // stays within it; a string that still fails to parse counts as no bound.
            return BuildNumber.fromString(build.replace("*", "999999"));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Enables the plug-in (PluginManager.enablePlugin).
     */
    public static void enablePlugin(String pluginId) {
        // Succeeds or does nothing; a failure is neither reported nor thrown.
        callIde(com.intellij.ide.plugins.PluginManager.class, "enablePlugin", new Class<?>[] {String.class}, pluginId);
    }

    /**
     * Disables the plug-in (PluginManager.disablePlugin).
     */
    public static void disablePlugin(String pluginId) {
        callIde(com.intellij.ide.plugins.PluginManager.class, "disablePlugin", new Class<?>[] {String.class}, pluginId);
    }

    /**
     * Restarts the IDE (Application.restart).
     */
    public static void restartIde() {
        Object application = ApplicationManager.getApplication();
        try {
            // A failed restart is logged, not thrown, so the caller goes on running.
            application.getClass().getMethod("restart").invoke(application);
        } catch (ReflectiveOperationException | RuntimeException e) {
            log.warn("the IDE can't be restarted from here: {}", e.toString());
        }
    }

    /**
     * The IDE's name and version, e.g. "IntelliJ IDEA 2025.1" (ApplicationInfo.getFullApplicationName).
     */
    public static String getIdeFullApplicationName() {
        Object name = callApplicationInfo("getFullApplicationName");
        // The trim drops the trailing space when the version is "".
        return name != null ? name.toString() : (getIdeFullProductName() + " " + getIdeFullVersion()).trim();
    }

    /**
     * The IDE's product name, e.g. "IntelliJ IDEA" (ApplicationNamesInfo.getFullProductName).
     */
    public static String getIdeFullProductName() {
        try {
            Object names = com.intellij.openapi.application.ApplicationNamesInfo.class.getMethod("getInstance")
                .invoke(null);
            return String.valueOf(names.getClass().getMethod("getFullProductName").invoke(names));
        } catch (ReflectiveOperationException | RuntimeException e) {
            return System.getProperty("idea.version.name", "IntelliJ IDEA");
        }
    }

    /**
     * The IDE's short product name, e.g. "IDEA" (ApplicationNamesInfo.getProductName).
     */
    public static String getIdeProductName() {
        try {
            Object names = com.intellij.openapi.application.ApplicationNamesInfo.class.getMethod("getInstance")
                .invoke(null);
            return String.valueOf(names.getClass().getMethod("getProductName").invoke(names));
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Inside IntelliJ the short name is "IDEA"; elsewhere the full product name stands in.
            return isInIntellij() ? "IDEA" : getIdeFullProductName();
        }
    }

    /**
     * Runs the action so that its changes form no undo step of their own (CommandProcessor.runUndoTransparentAction);
     * the platform core has no such call and keeps no undo history, so there the action just runs.
     */
    public static void runUndoTransparentAction(Runnable action) {
        Object processor = com.intellij.openapi.command.CommandProcessor.getInstance();
        Method method;
        try {
            // Only a missing method makes the action run directly; a failure during the call is
            // not retried that way.
            method = processor.getClass().getMethod("runUndoTransparentAction", Runnable.class);
        } catch (NoSuchMethodException e) {
            action.run();
            return;
        }
        try {
            // The action's own unchecked exceptions and errors are unwrapped so they reach the
            // caller unchanged; only a checked cause is wrapped.
            method.invoke(processor, action);
        } catch (java.lang.reflect.InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException cause) {
                throw cause;
            }
            if (e.getCause() instanceof Error cause) {
                throw cause;
            }
            throw new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The IDE's version, e.g. "2025.1" (ApplicationInfo.getFullVersion).
     */
    public static String getIdeFullVersion() {
        Object version = callApplicationInfo("getFullVersion");
        return version != null ? version.toString() : System.getProperty("idea.full.version", "");
    }

    /**
     * The IDE's API version (ApplicationInfo.getApiVersion), its build when it has none.
     */
    public static String getIdeApiVersion() {
        Object version = callApplicationInfo("getApiVersion");
        BuildNumber build = BuildNumber.currentVersion();
        // With neither an API version nor a build the result is "".
        return version != null ? version.toString() : build == null ? "" : build.asString();
    }

    private static Object callApplicationInfo(String method) {
        try {
            Object info = ApplicationInfo.class.getMethod("getInstance").invoke(null);
            // Any failure, including a missing instance, yields null, which each caller replaces
            // with its own fallback.
            return info.getClass().getMethod(method).invoke(info);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    private static Object callIde(Class<?> owner, String name, Class<?>[] types, Object... args) {
        try {
            Method method = owner.getMethod(name, types);
            // Instance methods are invoked on the owner's static INSTANCE field. Null comes back
            // both on any failure and for void methods, so callers can't tell them apart.
            Object target = java.lang.reflect.Modifier.isStatic(method.getModifiers()) ? null
                : owner.getField("INSTANCE").get(null);
            return method.invoke(target, args);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
