/*
 * Base IntelliJ virtual-file listener that runs after each batch of file changes and passes every
 * event through two subclass checks before a subclass handler. Events with no file or an empty
 * path are logged and skipped before either check runs. The action check runs first, then the file
 * check, and handleFileChange runs only when both return true. Subclasses can call addFileToWatch
 * to register a directory so the platform reports changes under it.
 */
package com.huawei.snap.chat.skills.filelistener;

import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件监听基类
 *
 */
public abstract class AbstractFileActionListener implements BulkFileListener {
    private static final Logger log = LoggerFactory.getLogger(AbstractFileActionListener.class);


    /**
     * 文件变更后回调
     *
     * @param events events
     */
    @Override
    public void after(List<? extends VFileEvent> events) {
        // Each event is handled on its own, so skipping one event does not stop the rest of the
        // batch.
        for (VFileEvent event : events) {
            VirtualFile file = event.getFile();
            if (Objects.isNull(file)) {
                log.info("file is null: {}", event);
                continue;
            }
            String filePath = file.getPath();
            if (StringUtils.isEmpty(filePath)) {
                log.info("File path is empty: {}", filePath);
                continue;
            }

            // 判断文件操作是否需要监听
            if (!isInterestedAction(filePath, event)) {
                continue;
            }

            // 判断文件是否需要监听
            if (!isInterestedFile(filePath)) {
                continue;
            }

            // 处理文件改变逻辑
            handleFileChange(filePath, event);
        }
    }

    /**
     * 添加文件到 idea 监听中
     *
     * @param path path
     */
    protected void addFileToWatch(Path path) {
        LocalFileSystem lfs = LocalFileSystem.getInstance();
        // The refresh makes the path known to the virtual file system; if nothing exists there,
        // null comes back and no watch is added.
        VirtualFile virtualFile = lfs.refreshAndFindFileByPath(path.toString());
        if (virtualFile != null) {
            // The recursive flag is true, so changes in nested directories are reported too.
            lfs.addRootToWatch(path.toString(), true);
            // Loading the children and then refreshing recursively and asynchronously lets the
            // file system see the existing content, so later changes under the path produce
            // events.
            virtualFile.getChildren();
            virtualFile.refresh(true, true);
            log.debug("add file to watch: {}", path);
        }
    }


    /**
     * 判断是否需要监听此文件
     *
     * @param filePath 文件路径
     * @return true 表示监听此文件
     */
    protected abstract boolean isInterestedFile(String filePath);

    /**
     * 判断是否需要监听此操作
     *
     * @param filePath 文件路径
     * @param event 事件
     * @return true 表示监听此操作
     */
    protected abstract boolean isInterestedAction(String filePath, VFileEvent event);

    /**
     * 处理文件改变
     *
     * @param filePath 文件路径
     * @param event 事件
     */
    protected abstract void handleFileChange(String filePath, VFileEvent event);
}
