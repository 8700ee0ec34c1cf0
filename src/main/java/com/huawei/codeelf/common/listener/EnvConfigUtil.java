/*
 * Adds or removes LD_PRELOAD, LD_LIBRARY_PATH and TZ exports in the IDE's launcher shell script,
 * but only on a Linux system whose /etc/os-release ID matches a configured release id. checkOSEnv
 * and clearOSEnv both go through changeOSEnv. It reads feature flags and version thresholds from
 * CommonBundle, picks a library path, builds EnvConfig entries and passes them to updateIdeaSh.
 * updateIdeaSh filters the script through getNewLines, inserts any missing export lines after the
 * leading comment block, writes the file and, on install, offers an IDE restart. Every line this
 * class writes ends with the "#codearts" marker, which lets later runs find and drop outdated
 * lines.
 */
package com.huawei.codeelf.common.listener;

import com.huawei.codeelf.common.CommonBundle;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.util.CommonUtil;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.VersionCompareUtil;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.SystemInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 环境配置操作类
 */
public class EnvConfigUtil {
    private static final Logger log = LoggerFactory.getLogger(EnvConfigUtil.class);

    /**
     * One variable to export, with the exact script line that represents it.
     */
    static class EnvConfig {
        String envName;
        String envValue;
        boolean isPath;
        String line;
        /**
         * Starts false and is set to true by getNewLines when the exact line is already in the
         * script. Entries must therefore be freshly built for each run.
         */
        boolean exist;
        String suffix = "#codearts";

        public EnvConfig(String envName, String envValue, boolean isPath, boolean exist) {
            this.envName = envName;
            this.envValue = envValue;
            this.isPath = isPath;
            this.exist = exist;
            if (isPath) {
                // Path variables put the new value in front of any inherited one. For example,
                // LD_PRELOAD with /opt/a.so gives export LD_PRELOAD="/opt/a.so:$LD_PRELOAD".
                line = String.format(Locale.ROOT, "export %s=\"%s:$%s\"", envName, envValue, envName);
            } else {
                line = String.format(Locale.ROOT, "export %s=%s", envName, envValue);
            }
            // The trailing marker is what getNewLines uses to recognise lines written earlier,
            // including ones with outdated values.
            line = line + " " + suffix;
        }

        public String getPrefix() {
            return String.format(Locale.ROOT, "export %s=", envName);
        }
    }

    /**
     * 配置系统环境变量
     */
    public static void checkOSEnv() {
        log.info("Check OS env");
        changeOSEnv(true);
    }

    /**
     * 删除系统环境变量
     */
    public static void clearOSEnv() {
        log.info("Clear OS env");
        changeOSEnv(false);
    }

    /**
     * Returns true only on Linux when the ID= value, with quotes stripped, equals the configured
     * release id, ignoring case. If the file cannot be read, releaseId stays empty and the result
     * is false unless the configured id is also empty.
     */
    public static boolean isUOS() {
        String osName = SystemInfo.OS_NAME;
        String targetReleaseId = CommonBundle.message("env.config.os.release.id");
        log.info("Current OS: {}", osName);

        if (!osName.contains("Linux")) {
            return false;
        }

        String osReleaseFile = "/etc/os-release";
        String releaseId = "";

        try (BufferedReader reader = new BufferedReader(new FileReader(osReleaseFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                log.info("OS release line: {}", line);
                if (line.startsWith("NAME=")) {
                    String releaseName = line.split("=")[1].replace("\"", "");
                    log.info("os-release NAME: {}", releaseName);
                } else if (line.startsWith("VERSION=")) {
                    String releaseVersion = line.split("=")[1].replace("\"", "");
                    log.info("os-release VERSION: {}", releaseVersion);
                } else if (line.startsWith("ID=")) {
                    // A line such as ID="abc" becomes abc. The NAME and VERSION values above are
                    // only logged.
                    releaseId = line.split("=")[1].replace("\"", "");
                    log.info("os-release ID: {}", releaseId);
                }
            }
        } catch (IOException e) {
            log.error("Get OS info fail", e);
        }
        log.info("Current targetReleaseId: {}", targetReleaseId);
        return releaseId.equalsIgnoreCase(targetReleaseId);
    }

    private static void changeOSEnv(boolean isInstall) {
        // Boolean.parseBoolean gives false for any text other than "true" (ignoring case), so a
        // missing or mistyped flag turns the feature off.
        boolean enableConfigOS = Boolean.parseBoolean(CommonBundle.message("env.config.os.enable"));
        boolean enableConfigTZ = Boolean.parseBoolean(CommonBundle.message("env.config.timezone.enable"));
        if (!enableConfigOS && !enableConfigTZ) {
            return;
        }

        String minVersion = CommonBundle.message("env.config.libcef.ide.min.version");
        String midVersion = CommonBundle.message("env.config.libcef.ide.mid.version");
        if (isUOS()) {
            String ideVersion = CommonUtil.getIdeFullVersion();
            String homePath = PathManager.getHomePath();
            String ideaShPath = homePath + CommonBundle.message("env.config.sh.relative.path");
            String soPath;
            String tz = CommonBundle.message("env.config.timezone");
            // The mid threshold is checked first: if it passes, the library inside the IDE home is
            // used; otherwise, if the min threshold passes, a library shipped in the plugin
            // directory is used. If neither passes, the script is left alone.
            if (VersionCompareUtil.checkIDEVersion(midVersion, ideVersion)) {
                soPath = homePath + CommonBundle.message("env.config.libcef.relative.path");
            } else if (VersionCompareUtil.checkIDEVersion(minVersion, ideVersion)) {
                Path pluginPath = PluginInfoUtils.getPluginPath();
                soPath = pluginPath + CommonBundle.message("env.config.glibc.relative.path");
            } else {
                log.info("Unsupported IDE version: {}", ideVersion);
                return;
            }

            // The order of entries here is the order in which missing lines are inserted into the
            // script.
            List<EnvConfig> envConfigs = new ArrayList<>() {
                {
                    if (enableConfigOS) {
                        add(new EnvConfig("LD_PRELOAD", soPath, true, false));
                        add(new EnvConfig("LD_LIBRARY_PATH", soPath, true, false));
                    }
                    if (enableConfigTZ) {
                        add(new EnvConfig("TZ", tz, false, false));
                    }
                }
            };

            updateIdeaSh(ideaShPath, envConfigs, isInstall);
        }
    }

    /**
     * Does nothing if there are no entries or the script file is missing.
     */
    private static void updateIdeaSh(String ideaShPath, List<EnvConfig> envConfigs, boolean isInstall) {
        if (CollectionUtils.isEmpty(envConfigs)) {
            log.info("No config need to update");
            return;
        }

        if (!new File(ideaShPath).exists()) {
            log.error("Get sh file fail, path: {}", ideaShPath);
            return;
        }

        if (isInstall) {
            for (EnvConfig envConfig : envConfigs) {
                // On install, a missing library file for any path variable stops the whole update
                // before the script is read, so no partial set of exports is written.
                if (envConfig.isPath && !new File(envConfig.envValue).exists()) {
                    log.error("Get env file fail, path: {}", envConfig.envValue);
                    return;
                }
            }
        }

        try {
            List<String> newLines = getNewLines(ideaShPath, envConfigs, isInstall);

            if (isInstall) {
                // If every line was already present, the file is not rewritten and no restart is
                // offered.
                if (envConfigs.stream().anyMatch(envConfig -> !envConfig.exist)) {
                    int insertPosition = 0;

                    // New lines go after the leading comment lines, such as the shebang. For a
                    // script "#!/bin/sh", "# note", "set -e", they land at index 2. A blank line
                    // ends the scan, because it does not start with "#".
                    while (insertPosition < newLines.size() &&
                            newLines.get(insertPosition).trim().startsWith("#")) {
                        insertPosition++;
                    }

                    for (EnvConfig envConfig : envConfigs) {
                        if (!envConfig.exist && ObjectUtils.isNotEmpty(envConfig.envValue)) {
                            // The post-increment keeps the inserted lines in list order.
                            newLines.add(insertPosition++, envConfig.line);
                        }
                    }
                } else {
                    log.info("No need to update file, path: {}", ideaShPath);
                    return;
                }
            }

            // On removal, newLines is written as returned, so every marked line is gone and
            // nothing is inserted.
            Files.write(Paths.get(ideaShPath), newLines);
            log.info("Update file success, path: {}", ideaShPath);

            if (isInstall) {
                NotificationUtil.info(ProjectManager.getInstance().getDefaultProject(),
                    PluginInfoUtils.getPluginName(),
                    I18nBundle.message("env.config.change.info.restart"),
                    new NotificationAction(I18nBundle.message("notify.restart.title")) {
                        @Override
                        public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
                            CommonUtil.restartIde();
                        }
                    });
            }
        } catch (IOException e) {
            log.error("Update file fail, path: {}", ideaShPath);
        }
    }

    /**
     * Copies the script line by line. A line equal to a config line marks that config as present;
     * it is kept on install and dropped on removal. Any other line that ends with the marker and
     * matches no config line, such as an export with an older path, is dropped. All other lines
     * are kept unchanged.
     */
    @NotNull
    private static List<String> getNewLines(String ideaShPath, List<EnvConfig> envConfigs, boolean isInstall)
        throws IOException {
        List<String> lines = Files.readAllLines(Paths.get(ideaShPath));
        final List<String> newLines = new ArrayList<>();
        for (String line : lines) {
            boolean found = false;
            for (EnvConfig envConfig : envConfigs) {
                if (line.equals(envConfig.line)) {
                    found = true;
                    envConfig.exist = true;
                    if (isInstall) {
                        newLines.add(line);
                    }
                    break;
                } else if (line.endsWith(envConfig.suffix)
                    && envConfigs.stream().noneMatch(other -> line.equals(other.line))) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                newLines.add(line);
            }
        }
        return newLines;
    }
}
