/*
 * Finds and creates Go test files by absolute path and resolves them to VirtualFiles through
 * "file" URLs. Creation writes to disk first, then refreshes the file system, then looks the file
 * up, so a fresh file can be found.
 */
package com.huawei.utcore.go.agent.util;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;

import java.io.File;
import java.io.IOException;

public class GoFileUtils {
    private static final Logger LOG = Logger.getInstance(GoFileUtils.class);

    /**
     * 搜索Go UT文件是否存在
     *
     * @param testFilePath UT文件路径
     * @return UT文件VirtualFile，不存在时为null
     */
    public static VirtualFile searchGoTestFile(String testFilePath) {
        // Returns null when the path is not known to the virtual file system.
        return searchTargetVirtualFile(testFilePath);
    }

    /**
     * 创建测试文件，目录不存在会报错
     *
     * @param testFilePath 测试文件路径
     * @param content      测试文件内容
     * @return testGoFile
     */
    public static VirtualFile createGoTestFile(String testFilePath, String content) {
        try {
            // createNewFile gives false when the file already exists, so an existing test file is
            // never overwritten; the method returns null instead. A missing parent directory
            // throws IOException, which also ends in null.
            boolean isCreated = new File(testFilePath).createNewFile();
            if (!isCreated) {
                LOG.warn(String.format("Failed to create test file %s.)", testFilePath));
                return null;
            }
            FileUtils.writeContent(testFilePath, content);
            // The refresh lets the lookup below see the newly written file.
            EditorUtils.refreshFileSystemState();
            return searchTargetVirtualFile(testFilePath);
        } catch (IOException e) {
            LOG.warn("Exception occurred while creating test file.");
            return null;
        }
    }

    /**
     * 搜索目标文件
     *
     * @param path 文件路径
     * @return 文件VirtualFile
     */
    public static VirtualFile searchTargetVirtualFile(String path) {
        return VirtualFileManager.getInstance().findFileByUrl(VirtualFileManager.constructUrl("file", path));
    }
}
