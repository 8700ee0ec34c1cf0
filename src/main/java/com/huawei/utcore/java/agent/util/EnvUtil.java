/*
 * Reports Java environment details as strings: the project SDK version, the version of the JVM
 * running this code, and a Java home path. JAVA_HOME is preferred, with the project SDK home as
 * the fallback. Lookups that find nothing return a fixed message or "" instead of null.
 */
package com.huawei.utcore.java.agent.util;

import com.huawei.utcore.common.utils.LogUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.roots.ProjectRootManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 获取环境工具类
 *
 */
public class EnvUtil {

    /**
     * 获取jdk版本
     *
     * @param project 项目
     * @return String
     */
    public static String getJdkVersion(Project project) {
        // A null project, a missing SDK and a missing version string all return the same
        // placeholder text.
        if (project == null) {
            LogUtil.error("getJdkVersion::project is null");
            return "JDK version not found";
        }
        Sdk projectSdk = ProjectRootManager.getInstance(project).getProjectSdk();
        if (projectSdk != null) {
            String versionString = projectSdk.getVersionString();
            if (versionString != null) {
                return versionString;
            }
        }
        return "JDK version not found";
    }

    /**
     * 获取当前运行环境的java版本
     *
     * @param project 项目
     * @return String
     */
    public static String getRuntimeJdkVersion(Project project) {
        // The project is ignored; this is the version of the JVM hosting the plugin, which can
        // differ from the project SDK.
        return System.getProperty("java.version");
    }

    /**
     * 获取java环境
     *
     * @param project 项目
     * @return String
     */
    public static String getJavaHomePath(Project project) {
        // JAVA_HOME wins over the project SDK even when they differ; if it is set but empty, "" is
        // returned.
        Map<String, String> env = new HashMap<>(System.getenv());
        if (env.containsKey("JAVA_HOME")) {
            return env.get("JAVA_HOME");
        } else {
            Sdk sdk = ProjectRootManager.getInstance(project).getProjectSdk();
            if (sdk != null) {
                String sdkPath = sdk.getHomePath();
                if (sdkPath != null) {
                    // Converts forward slashes to the platform separator, e.g. "C:/jdk" becomes
                    // "C:\jdk" on Windows.
                    sdkPath = sdkPath.replace("/", File.separator);
                    return sdkPath;
                }
            }
        }
        return "";
    }
}
