package com.huawei.extension.constants;

import java.io.File;

/**
 * Paths of the extension mode.
 */
public final class Constants {
    /**
     * Home folder of the extension mode (jars, downloaded plug-in packages, its properties).
     */
    public static final String MASTER_HOME_PATH =
        System.getProperty("user.home") + File.separator + ".promptmaster";

    /**
     * Folder the extension jars are downloaded to.
     */
    public static final String JAR_HOME_PATH = MASTER_HOME_PATH + File.separator + "jars";

    /**
     * Folder the plug-in update packages are downloaded to.
     */
    public static final String PLUGIN_PACKAGE_HOME_PATH = MASTER_HOME_PATH + File.separator + "plugins";

    /**
     * Properties file of the extension mode.
     */
    public static final String MASTER_PROPERTIES_PATH = MASTER_HOME_PATH + File.separator + "master.properties";

    /**
     * Only holds constants. The paths are fixed from user.home when the class loads and do not
     * follow later changes.
     */
    private Constants() {
    }
}
