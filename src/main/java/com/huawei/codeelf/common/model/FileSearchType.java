package com.huawei.codeelf.common.model;

/**
 * Kinds of entries a file search can target.
 */
public enum FileSearchType {
    /**
     * Files only.
     */
    FILE,

    /**
     * Directories only.
     */
    DIRECTORY,

    /**
     * Files and directories.
     */
    ALL
}
