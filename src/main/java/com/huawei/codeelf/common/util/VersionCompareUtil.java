package com.huawei.codeelf.common.util;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * VersionCompareUtil
 */
public class VersionCompareUtil {

    private static final Logger log = LoggerFactory.getLogger(VersionCompareUtil.class);

    /**
     * compare IDE version
     *
     * @param currentVersion current version
     * @param targetVersion target version
     * @return true if current version is not larger than target version, or either version is empty
     */
    public static boolean checkIDEVersion(String currentVersion, String targetVersion) {
        // An empty version on either side skips the check and reports true, so no incompatibility
        // is raised.
        if (StringUtils.isEmpty(currentVersion) || StringUtils.isEmpty(targetVersion)) {
            log.info("IDE currentVersion[{}] or targetVersion[{}] is empty, no need to check IDE version",
                    currentVersion, targetVersion);
            return true;
        }

        return checkVersion(currentVersion, targetVersion, false);
    }

    /**
     * compare plugin version
     *
     * @param currentVersion current version
     * @param targetVersion target version
     * @return whether need to upgrade
     */
    public static boolean checkPluginVersionIfNeedUpgrade(String currentVersion, String targetVersion) {
        // An empty version here reports false, meaning no upgrade is prompted.
        if (StringUtils.isEmpty(currentVersion) || StringUtils.isEmpty(targetVersion)) {
            log.error("Plugin currentVersion[{}] or targetVersion[{}] is empty", currentVersion, targetVersion);
            return false;
        }

        return checkVersion(currentVersion, targetVersion, true);
    }

    /**
     * check version
     *
     * @param currentVersion current version
     * @param targetVersion target version
     * @param checkPlugin whether compare plugin version
     * @return true if current version is smaller than target version; on equal versions, true only for IDE check
     */
    public static boolean checkVersion(String currentVersion, String targetVersion, boolean checkPlugin) {
        log.info("Start to check current version[{}] with target version[{}]", currentVersion, targetVersion);

        if (currentVersion == null || targetVersion == null) {
            if (checkPlugin) {
                log.error("Check Plugin version fail, currentVersion or targetVersion is null");
                return false;
            } else {
                log.info("No need to check IDE version, currentVersion or targetVersion is null");
                return true;
            }
        }

        // Splits on literal dots. For example, "2023.3.1" becomes ["2023", "3", "1"].
        String[] currentVersionArr = currentVersion.split("\\.");
        if (ObjectUtils.isEmpty(currentVersionArr)) {
            log.error("Current version is empty");
            return false;
        }

        String[] targetVersionArr = targetVersion.split("\\.");
        if (ObjectUtils.isEmpty(targetVersionArr)) {
            log.error("Target version is empty");
            return false;
        }

        int compareVersionNumber;
        // plugin版本固定比较前两位版本，IDE版本比较两者共有的位数。
        if (checkPlugin) {
            compareVersionNumber = 2;
        } else {
            // Only the common prefix is compared. For example, "2023.3" against "2023.3.2"
            // compares two parts and ends up equal.
            compareVersionNumber = Math.min(currentVersionArr.length, targetVersionArr.length);
        }

        for (int i = 0; i < compareVersionNumber; i++) {
            try {
                // A "*" in the target turns that part into MAX_VALUE against -1, so it always
                // counts as current being smaller and returns true. For example, target "2023.*"
                // against current "2023.5" returns true at the second part.
                int targetVersionNum =
                        "*".equals(targetVersionArr[i]) ? Integer.MAX_VALUE : Integer.parseInt(targetVersionArr[i]);
                int currentVersionNum = "*".equals(targetVersionArr[i]) ? -1 : Integer.parseInt(currentVersionArr[i]);
                // The first differing part decides the result, and later parts are not read. For
                // example, "1.10" against "1.9" compares 10 with 9 numerically, not as text.
                if (targetVersionNum > currentVersionNum) {
                    log.info("Current version is smaller than target version");
                    return true;
                } else if (targetVersionNum < currentVersionNum) {
                    log.info("Current version is larger than target version");
                    return false;
                }
            } catch (NumberFormatException e) {
                log.error("Error version number format");
                return false;
            }
        }

        // 比较的版本号都相同：IDE检查返回true，插件检查返回false（无需升级）
        log.info("Current version equals with target version");
        // Equal compared parts mean the IDE is within the target (true) and the plugin needs no
        // upgrade (false).
        return !checkPlugin;
    }
}
