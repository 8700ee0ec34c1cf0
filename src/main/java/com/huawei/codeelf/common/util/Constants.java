package com.huawei.codeelf.common.util;

import java.awt.Dimension;
import java.io.File;

/**
 * Common constants.
 */
public final class Constants {
    /**
     * Project-level folder of the plug-in, relative to the project base path (starts and ends with a separator).
     */
    public static final String PROJECT_LEVEL_CACHE_PATH = File.separator + ".snap" + File.separator;

    /**
     * Folder of the MCP settings file, joined after a base path (starts and ends with a separator).
     */
    public static final String MCP_SETTINGS_DIR = PROJECT_LEVEL_CACHE_PATH;

    /**
     * Folder of the files kept before an agent's edits are accepted; a separator and the chat id follow.
     */
    public static final String ACCEPT_DIR = PROJECT_LEVEL_CACHE_PATH + "accept";

    /**
     * Gap after a label in the settings rows.
     */
    public static final Dimension DEFAULT_LABEL_WIDTH = new Dimension(10, 0);

    /**
     * Gap after a radio button in the settings rows.
     */
    public static final Dimension DEFAULT_RADIO_WIDTH = new Dimension(20, 0);

    /**
     * Not instantiable. Paths start and end with the platform separator, e.g. ACCEPT_DIR is
     * /.snap/accept on Unix-like systems.
     */
    private Constants() {
    }
}
