/*
 * Reports which plugin build and host IDE the code runs in. The static initializer takes the
 * plugin descriptor from the class loader once, and the name, id and version getters read it. The
 * flavor checks combine the settable integrationEnv (default "internal") with the plugin name, and
 * the IDE checks read the platform build number. Plugin properties are held in a shared
 * AtomicReference that setPluginProperties swaps.
 */
package com.huawei.utcore.common.utils;

import com.intellij.ide.plugins.cl.PluginClassLoader;
import com.intellij.openapi.util.BuildNumber;
import com.intellij.openapi.extensions.PluginDescriptor;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import lombok.Getter;
import lombok.Setter;

public class PluginInfoUtils {
    /**
     * Computed once at class load; a string such as "CL-" followed by the build number, whose
     * prefix isCLion reads.
     */
    private static final String IDEA_VERSION = BuildNumber.currentVersion().asString();
    private static PluginDescriptor PLUGIN_INFO;
    private static final String INTERNAL = "internal";
    private static final String HC = "hc";
    private static final String HCS = "hcs";
    private static final String POC = "poc";
    /**
     * Starts as an empty Properties, so readers get an object even before setPluginProperties
     * runs.
     */
    private static final AtomicReference<Properties> PLUGIN_PROPERTIES = new AtomicReference<>(new Properties());
    @Getter
    @Setter
    private static String integrationEnv = INTERNAL;

    static {
        ClassLoader cl = PluginInfoUtils.class.getClassLoader();
        // The descriptor is only reachable when this class was loaded by the platform's plugin
        // class loader; otherwise the field stays null and an error is logged.
        if (cl instanceof PluginClassLoader) {
            PluginClassLoader pcl = (PluginClassLoader) cl;
            PLUGIN_INFO = pcl.getPluginDescriptor();
        } else {
            PLUGIN_INFO = null;
            LogUtil.error("PLUGIN_INFO init error");
        }
    }

    public static String getPluginId() {
        return PLUGIN_INFO.getPluginId().getIdString();
    }

    public static String getPluginName() {
        return PLUGIN_INFO.getName();
    }

    public static String getPluginVersion() {
        return PLUGIN_INFO.getVersion();
    }

    public static String getIdeaVersion() {
        return IDEA_VERSION;
    }

    public static boolean isUTBot() {
        return getPluginName().equals("UTBot");
    }

    public static boolean isCodeMate() {
        // With the default environment "internal" this is true without reading the plugin name,
        // because || short-circuits.
        return integrationEnv.equals(INTERNAL) || getPluginName().equals("CodeMate");
    }

    public static boolean isCodeArtsSnap() {
        // True for any of the environments hc, hcs or poc, or when the plugin name contains the
        // checked text; so isCodeArtsSnapHCS, isCodeArtsSnapPoc and isHC each imply this.
        return integrationEnv.equals(HC) || integrationEnv.equals(HCS) || integrationEnv.equals(POC) || getPluginName().contains("CodeArts Snap");
    }
    public static boolean isCodeArtsSnapHCS() {
        return integrationEnv.equals(HCS);
    }
    public static boolean isCodeArtsSnapPoc() {
        return integrationEnv.equals(POC);
    }
    public static boolean isHC() {
        return integrationEnv.equals(HC);
    }
    public static boolean isCodeMateOrSnap(){
        return isCodeMate() || isCodeArtsSnap();
    }

    /**
     * 判断当前的编辑器产品类型是否为CLion
     *
     * @return true/false
     */
    public static boolean isCLion() {
        // Takes the product code before the first '-' of the build string, e.g. "CL-..." gives
        // "CL".
        String[] result = IDEA_VERSION.split("-");
        return "CL".equals(result[0]);
    }

    public static boolean isInDeveco() {
        String product = BuildNumber.currentVersion().getProductCode();
        return "DS".equals(product);
    }

    /**
     * 判断当前 IDE 是否为 GoLand （Go IDE）
     */
    public static boolean isGoLand() {
        String ideType = BuildNumber.currentVersion().getProductCode();
        return "GO".equals(ideType);
    }

    public static void setPluginProperties(Properties pluginProperties) {
        PLUGIN_PROPERTIES.set(pluginProperties);
    }

    /**
     * Returns the holder itself, so callers can read the current Properties or replace it.
     */
    public static AtomicReference<Properties> getPLUGIN_PROPERTIES() {
        return PLUGIN_PROPERTIES;
    }
}
