/*
 * Three kinds of file change, each paired with the lowercase name that getChangeType returns; for
 * example, MODIFY gives "modify".
 */
package com.huawei.snap.codebase.model;

public enum FileChangeType {
    /**
     * 创建
     */
    CREATE("create"),

    /**
     * 修改
     */
    MODIFY("modify"),

    /**
     * 删除
     */
    DELETE("delete"),

    ;

    private final String changeType;

    FileChangeType(String changeType) {
        this.changeType = changeType;
    }

    public String getChangeType() {
        return changeType;
    }
}
