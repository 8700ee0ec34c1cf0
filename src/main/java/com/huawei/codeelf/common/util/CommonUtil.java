package com.huawei.codeelf.common.util;

import com.intellij.openapi.util.BuildNumber;

import java.util.Set;

/**
 * What IDE the plug-in runs in and which language plug-ins it has.
 */
public final class CommonUtil {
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
        return build == null ? "" : build.getProductCode();
    }

    private static boolean isClassPresent(String className) {
        try {
            Class.forName(className, false, CommonUtil.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }
}
