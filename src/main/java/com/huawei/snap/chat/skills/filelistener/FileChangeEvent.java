/*
 * Immutable record of one file change that holds its path and kind of action, both set once in the
 * constructor and only read afterwards.
 */
package com.huawei.snap.chat.skills.filelistener;

/**
 * 文件改变事件
 *
 */
public class FileChangeEvent {
    // 文件路径
    private final String filePath;

    // 操作类型
    private final ActionType actionType;

    /**
     * 操作枚举定义
     */
    public enum ActionType {
        OVERFLOW, ENTRY_CREATE, ENTRY_DELETE, ENTRY_MODIFY
    }

    /**
     * Neither argument is checked, so either value may be null.
     */
    public FileChangeEvent(String filePath, ActionType actionType) {
        this.filePath = filePath;
        this.actionType = actionType;
    }

    public String getFilePath() {
        return filePath;
    }

    public ActionType getActionType() {
        return actionType;
    }
}
