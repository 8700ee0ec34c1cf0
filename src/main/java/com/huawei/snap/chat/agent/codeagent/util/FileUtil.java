/*
 * Normalizes paths through the IDE's virtual file system, deletes single files while logging each
 * kind of failure, and supports a write-then-rollback pattern. registerNewDirectories is called
 * before a write to record which ancestor directories do not exist yet. If the write fails,
 * cleanupEmptyNewDirectories takes that list and removes only those directories, deepest first,
 * while they are still empty. Both methods build the same absolute, normalized string form of each
 * path, so their results can be compared as plain strings.
 */
package com.huawei.snap.chat.agent.codeagent.util;

import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtil {
    private static final Logger log = LoggerFactory.getLogger(FileUtil.class);

    public static String transFormFilePath (String path) {
        // Refreshing before the lookup lets files created on disk outside the IDE be found; the
        // lookup yields null when no file exists at the path.
        VirtualFile virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(path);
        if (virtualFile != null) {
            return virtualFile.getPath();
        }else{
            // A path with no file behind it comes back unchanged, with its original separators.
            return path;
        }
    }

    /**
     * 统一格式化文件路径为 Unix 风格（强制使用 /）
     */
    public static String formatFilePath(String path) {
        String filePath = transFormFilePath(path);
        // For example, "C:\work\new.txt" with no file behind it passes through unchanged and
        // becomes "C:/work/new.txt".
        return filePath.replace("\\", "/");
    }


    /**
     * Never throws: blank input returns early and every failure is caught and logged, so callers
     * cannot tell whether the delete worked.
     */
    public static void deleteFile(String filePath) {
        if (filePath == null || filePath.isBlank()) {
            log.info("delete fail: file path is null or empty");
            return;
        }

        Path path = null;
        try {
            // Paths.get can throw InvalidPathException before path is assigned, which is why that
            // handler logs the raw string.
            path = Paths.get(filePath).toAbsolutePath().normalize();
            // Removes a file or an empty directory; a directory with content raises
            // DirectoryNotEmptyException instead.
            Files.delete(path);
            log.debug("delete success: {}", path);
        } catch (NoSuchFileException e) {
            log.error("delete fail: file does not exist: {}", path);
        } catch (DirectoryNotEmptyException e) {
            log.error("delete fail: cannot delete non-empty directory: {}", path);
        } catch (AccessDeniedException e) {
            log.error("delete fail: permission denied or file is occupied: {}", path);
        } catch (InvalidPathException e) {
            log.error("delete fail: invalid file path: {}, {}", filePath, e.getMessage());
        } catch (SecurityException e) {
            log.error("delete fail: security manager blocked deletion: {}, {}", path, e.getMessage());
        } catch (IOException e) {
            log.error("delete fail: IO exception: {}, {}", path, e.getMessage());
        } catch (Throwable e) {
            // path is still null when the failure happened before it was assigned, so the raw
            // input is logged instead.
            log.error("delete fail: unexpected exception, path: {}, {}", path != null ? path : filePath, e.getMessage());
        }
    }

    /**
     * 检测写入某个文件前，哪些中间目录不存在（需要被创建）
     *
     * @param filePath 要写入的完整文件路径
     * @return 不存在的目录列表（从上层到下层排序）
     */
    public static List<String> registerNewDirectories(String filePath) {
        Path file = Paths.get(filePath);
        Path dir = file.getParent();

        // A bare file name such as "a.txt" has no parent, so nothing needs to be created.
        if (dir == null) {
            return Collections.emptyList();
        }

        // 从父目录向上找，记录所有祖先目录
        List<Path> ancestors = new ArrayList<>();
        // The walk ends at the root, whose parent is null. For "/w/new/sub/f.txt" it collects
        // /w/new/sub, /w/new, /w and /.
        for (Path current = dir.toAbsolutePath().normalize(); current != null; current = current.getParent()) {
            ancestors.add(current);
        }

        // 反转，从根目录到目标目录排序
        Collections.reverse(ancestors);

        List<String> newlyCreated = new ArrayList<>();
        for (Path ancestor : ancestors) {
            // With /w existing, the reversed list yields ["/w/new", "/w/new/sub"], ordered from
            // the top down. Files.exists is also false when existence cannot be determined.
            if (!Files.exists(ancestor)) {
                newlyCreated.add(ancestor.toString());
            }
        }

        return newlyCreated;
    }

    /**
     * 清理因写入失败而创建的空目录
     *
     * @param filePath 计划写入的文件路径
     * @param newlyCreatedDirs 之前创建的新目录列表（用 registerNewDirectories 返回值）
     */
    public static void cleanupEmptyNewDirectories(String filePath, List<String> newlyCreatedDirs) {
        if (filePath == null || newlyCreatedDirs == null || newlyCreatedDirs.isEmpty()) {
            return;
        }

        // This matches the absolute, normalized string form used by registerNewDirectories, so the
        // contains check below compares like with like.
        Path file = Paths.get(filePath).toAbsolutePath().normalize();
        Path parentDir = file.getParent();

        if (parentDir == null) {
            return;
        }

        // 从下往上逐级清理空目录
        for (Path current = parentDir; current != null; current = current.getParent()) {
            String currentStr = current.toString();

            // 只删除我们之前创建的目录
            if (!newlyCreatedDirs.contains(currentStr)) {
                // Missing directories form one unbroken run below the first existing ancestor, so
                // the first directory not in the list ends the walk. In the example, /w/new/sub
                // and /w/new are removed, and the walk stops at /w.
                break;
            }

            // 检查是否为空目录
            if (!Files.exists(current) || !isEmptyDirectory(current)) {
                // A directory that is gone or now holds content stops the walk, which also keeps
                // every directory above it.
                break;
            }

            try {
                Files.delete(current);
                log.info("Empty directory deleted: {}", current);
            } catch (IOException e) {
                log.warn("Unable to delete directory (may not be empty or occupied): {}", current);
                // The first failed delete ends the cleanup and leaves the higher directories in
                // place.
                return;
            }
        }
    }

    /**
     * 检查目录是否完全为空（无子文件/子目录）
     */
    private static boolean isEmptyDirectory(Path dir) {
        // A regular file is reported as not empty, which makes the cleanup stop.
        if (!Files.isDirectory(dir)) {
            return false;
        }
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            // Only the first entry is read, so large directories cost no more than small ones.
            return !stream.iterator().hasNext();
        } catch (IOException e) {
            log.error("isEmptyDirectory IOException: {}", e.getMessage(), e);
            // A directory that cannot be read counts as non-empty, so it is never deleted.
            return false;
        }
    }
}
