package com.huawei.snap.chat.skills.filelistener;

/**
 * 文件改变时候通知注册器
 *
 */
@FunctionalInterface
public interface FileChangeListener {
    /**
     * 通知文件改变
     * @param event 文件改变事件
     */
    void onFileChange(FileChangeEvent event);
}
