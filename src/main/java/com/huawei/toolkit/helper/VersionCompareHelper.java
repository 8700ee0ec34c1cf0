package com.huawei.toolkit.helper;

public class VersionCompareHelper {
    /**
     * compare version, ignoring any suffix after '-'
     *
     * @param currentVersion version to compare
     * @param compareVersion version to compare against
     * @return if currentVersion beyond compareVersion return 1, if currentVersion small than compareVersion return -1,
     *         if is equal return 0
     */
    public static int compareVersion(String currentVersion, String compareVersion) {
        // Only an exact match returns 0 here; strings that differ only by suffix still reach the
        // numeric comparison below.
        if (currentVersion.equals(compareVersion)) {
            return 0;
        }
        String[] currentVersionNumsPart = currentVersion.split("\\-");
        String[] compareVersionNumsPart = compareVersion.split("\\-");
        String[] currentVersions = currentVersionNumsPart[0].split("\\.");
        String[] dependenceVersions = compareVersionNumsPart[0].split("\\.");

        int currentVersionsLen = currentVersions.length;
        int dependenceVersionsLen = dependenceVersions.length;
        int baseVersionLength = Math.min(currentVersionsLen, dependenceVersionsLen);
        for (int i = 0; i < baseVersionLength; i++) {
            if (!currentVersions[i].equals(dependenceVersions[i])) {
                // Parts are compared numerically, so 1.10 is greater than 1.9; a non-numeric part
                // throws NumberFormatException.
                return Integer.parseInt(currentVersions[i]) > Integer.parseInt(dependenceVersions[i]) ? 1 : -1;
            }
        }
        // When the shared parts are equal the longer version wins, so 1.0.1 is greater than 1.0
        // and 1.0.0 is also greater than 1.0.
        if (currentVersionsLen != dependenceVersionsLen) {
            return currentVersionsLen > dependenceVersionsLen ? 1 : -1;
        }
        return 0;
    }


}
