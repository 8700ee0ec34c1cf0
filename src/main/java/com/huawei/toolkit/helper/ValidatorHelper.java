package com.huawei.toolkit.helper;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class ValidatorHelper {

    /**
     * Support
     * 1.0.1
     * 1.0.8-Beta
     * 1.0.8-SNAPSHOT
     */
    public final static String REGEX_TOOLKIT_VERSION = "^[1-9]\\d{0,2}(\\.([1-9]\\d\\d|[1-9]\\d|\\d)){2}"
            + "(-[a-zA-Z]+(\\.[1-9]\\d*)?)?$";

    /**
     * Check invalid version
     * @param toolkitVersion Current version
     * @return true if invalid
     */
    public static boolean invalidToolkitVersion(String toolkitVersion) {
        // Blank or null input counts as invalid.
        if (StringUtils.isBlank(toolkitVersion)) {
            return true;
        }
        return !Pattern.matches(REGEX_TOOLKIT_VERSION, toolkitVersion);
    }


}
