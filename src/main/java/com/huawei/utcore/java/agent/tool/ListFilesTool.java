/*
 * Lists the contents of a directory inside the project and reports the outcome in taskParameters.
 * execute resolves the requested path against the project base directory and rejects anything
 * outside it, missing or not a directory; otherwise it calls getFilesListStr with a cap of 200
 * entries. getFilesListStr gathers canonical paths, from one level or breadth-first through
 * subdirectories, and formatFilesList turns them into sorted relative lines, adding a note when
 * the cap cut the list. Every return sets path, file_results and a tool_result_scene naming the
 * case.
 */
package com.huawei.utcore.java.agent.tool;

import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.agent.bean.FileListResult;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;

import kotlin.Pair;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Description: 获取文件目录结构
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ListFilesTool extends AbstractTool {

    /**
     * Every branch writes file_results (null on failure) together with its scene, so both keys are
     * present whenever execute returns; a null project base path fails before any path work.
     */
    @Override
    public Map<String, Object> execute() {
        taskParameters.put("path", xmlParser.getPath());
        String projectPath = xmlParser.getProject().getBasePath();
        if (Objects.isNull(projectPath)) {
            taskParameters.put("file_results", null);
            taskParameters.put("tool_result_scene", "list_files_not_found");
            return taskParameters;
        } else {
            String path = xmlParser.getPath();
            Path dirPath = null;
            try {
                // Both sides are normalized before startsWith, which compares whole path
                // components: with base /proj, a request of ../etc normalizes to /etc, fails the
                // check and is reported as not found.
                Path basePath = Paths.get(projectPath).toAbsolutePath().normalize();
                dirPath = basePath.resolve(path).normalize();
                if (!dirPath.startsWith(basePath)) {
                    dirPath = null;
                }
            } catch (Exception e) {
                dirPath = null;
            }
            if (Objects.isNull(dirPath)) {
                taskParameters.put("file_results", null);
                taskParameters.put("tool_result_scene", "list_files_not_found");
                return taskParameters;
            }
            File file = new File(dirPath.toString());
            if (!file.exists()) {
                taskParameters.put("file_results", null);
                taskParameters.put("tool_result_scene", "list_files_not_found");
                return taskParameters;
            } else if (!file.isDirectory()) {
                taskParameters.put("file_results", null);
                taskParameters.put("tool_result_scene", "list_files_not_a_directory");
                return taskParameters;
            }
            // parseBoolean gives true only for the text true in any letter case; null or any other
            // value lists a single level.
            boolean isRecursive = Boolean.parseBoolean(xmlParser.getRecursive());
            // The directory passed on is normalized and absolute, but the collected entries are
            // canonical; formatFilesList bridges the two.
            String fileResults = getFilesListStr(dirPath.toString(), isRecursive, 200);
            taskParameters.put("file_results", fileResults);
            taskParameters.put("tool_result_scene", "list_files_success");
            return taskParameters;
        }
    }

    /**
     * Lists files in a directory, optionally recursively
     * @param dirPath Absolute path to directory to list
     * @param recursive Whether to recursively list files in subdirectories
     * @param limit Maximum number of files to return
     * @return String
     */
    public static String getFilesListStr(String dirPath, boolean recursive, int limit) {
        FileListResult fileListResult = listFileWithLimit(dirPath, recursive, limit);
        return formatFilesList(dirPath, fileListResult.getFiles(),fileListResult.isTopLimit());
    }

    private static FileListResult listFileWithLimit(String dirPath, boolean recursive, int limit) {
        // A restricted directory (file system root or user home) yields an empty, non-truncated
        // list, which formatFilesList renders as No files found.
        String absolutePath = Paths.get(dirPath).toAbsolutePath().normalize().toString();
        List<String> filesList = new ArrayList<>();
        if (isRestrictedPath(absolutePath)) {
            return new FileListResult(filesList, false);
        }
        if (recursive) {
            Pair<List<String>, Boolean> result = globbyLevelByLevel(dirPath, limit);
            return new FileListResult(result.getFirst(), result.getSecond());
        } else {
            List<String> files = new ArrayList<>();
            try {
                File dir = new File(dirPath);
                if (dir.exists() && dir.isDirectory()) {
                    File[] listFiles = dir.listFiles();
                    if (listFiles != null) {
                        for (File file : listFiles) {
                            // 跳过隐藏文件
                            if (file.getName().startsWith(".")) {
                                continue;
                            }
                            // 使用规范化路径避免重复路径（符号链接不同写法导致的重复）
                            String filePath = file.getCanonicalPath();
                            files.add(filePath);
                        }
                    }
                }
            } catch (Exception e) {
                // An exception, including an IOException from getCanonicalPath, ends the loop but
                // keeps the entries already gathered, which are still trimmed and returned.
                LogUtil.error("get fileList error");
            }

            // Truncation is flagged only when entries exceed the limit: with limit 200, 250
            // visible entries return the first 200 in listFiles order with true, while exactly 200
            // return all of them with false.
            boolean isLimit = files.size() > limit;
            return new FileListResult(files.subList(0, Math.min(files.size(), limit)), isLimit);
        }
    }

    /**
     * Reads directories breadth-first from dirPath, so a whole level is collected before the next;
     * a limit of 0 or less removes the cap. The LinkedHashSet keeps insertion order and holds
     * canonical paths, so an entry reached twice through symlinks appears once. True is returned
     * only from the in-loop check, when the cap is already full before another entry is handled.
     */
    private static Pair<List<String>, Boolean> globbyLevelByLevel(String dirPath, int limit) {
        Set<String> results = new LinkedHashSet<>();
        Queue<String> queue = new LinkedList<>();
        queue.offer(dirPath);
        while (!queue.isEmpty() && (limit <= 0 || results.size() < limit)) {
            String currentPath = queue.poll();
            try {
                File currentDir = new File(currentPath);
                if (!currentDir.exists() || !currentDir.isDirectory()) {
                    continue;
                }

                // 获取当前目录的所有文件和子目录
                File[] entries = currentDir.listFiles();
                // listFiles returns null when a directory cannot be read; that directory is
                // skipped and the walk continues.
                if (entries == null) {
                    continue;
                }

                for (File entry : entries) {
                    // 检查是否达到限制
                    if (limit > 0 && results.size() >= limit) {
                        return new Pair<>(new ArrayList<>(results), true);
                    }

                    // 跳过隐藏文件
                    if (entry.getName().startsWith(".")) {
                        continue;
                    }

                    // 获取规范化的绝对路径
                    String entryPath = entry.getCanonicalPath();
                    // 添加到结果集（Set 自动去重）
                    results.add(entryPath);

                    // 如果是目录，也添加到队列中继续遍历下一级
                    if (entry.isDirectory()) {
                        // Hidden directories are skipped before this point, so nothing beneath
                        // them is listed; subdirectories are queued by canonical path.
                        queue.offer(entryPath);
                    }
                }
            } catch (Exception e) {
                // 忽略错误，防止部分目录遍历报错导致整个目录报错
                LogUtil.error("currentDir is error");
            }
        }
        // 将 Set 转换为 List
        return new Pair<>(new ArrayList<>(results), false);
    }

    /**
     * 是否为受限目录（磁盘根目录或用户主目录）
     * @param absolutePath 绝对路径
     * @return boolean
     */
    public static boolean isRestrictedPath(String absolutePath) {
        // Compares exact strings against the canonical form of / and the absolute, non-canonical
        // user.home value, so callers pass a normalized absolute path. If canonicalizing / fails,
        // rootPath stays null and only the home check can match.
        String rootPath = null;
        try {
            rootPath = new File("/").getCanonicalPath();
        } catch (IOException e) {
            LogUtil.error(e.getMessage());
        }
        if (absolutePath.equals(rootPath)) {
            return true;
        } else {
            String homePath =
                    Paths.get(System.getProperty("user.home")).toAbsolutePath().toString();
            return absolutePath.equals(homePath);
        }
    }

    /**
     * 格式化文件列表
     *
     * @param absolutePath 绝对路径
     * @param files 文件列表
     * @param isLimit 是否达到限制
     * @return String
     */
    public static String formatFilesList(String absolutePath, List<String> files, boolean isLimit) {
        // Entries that no longer exist are dropped; the rest are made relative to the canonical
        // form of absolutePath, and directories get a trailing slash.
        try {
            List<String> processedFiles = new ArrayList<>();
            for (String file : files) {
                // 统一路径表示
                String relativePath = Paths.get(file).normalize().toString();

                // 验证文件是否存在
                File targetFile = new File(file);
                boolean isValid = targetFile.exists();
                if (!isValid) {
                    continue;
                }
                // 使用相对路径表示
                relativePath = Paths.get(new File(absolutePath).getCanonicalPath()).relativize(Paths.get(relativePath).normalize()).toString();
                // 确保目录路径以/结尾
                if (new File(file).isDirectory()) {
                    relativePath = relativePath + "/";
                }

                processedFiles.add(relativePath);
            }
            // 按层级深度+字母顺序排序
            processedFiles.sort((a, b) -> {
                // 优先按路径深度排序（层级浅的优先）
                String[] partsA = a.split("/");
                String[] partsB = b.split("/");
                // split drops the trailing empty part, so pom.xml and src/ both have depth 1 and
                // src/main/ has depth 2; equal depths fall back to case-insensitive order, giving
                // pom.xml, src/, src/main/.
                int depthA = partsA.length;
                int depthB = partsB.length;

                if (depthA != depthB) {
                    return Integer.compare(depthA, depthB);
                }

                // 深度相同时按字母顺序排序
                return a.compareToIgnoreCase(b);
            });

            // 格式化输出
            if (isLimit) {
                // The truncation note follows isLimit even if every entry was filtered out; No
                // files found appears only for an empty list without truncation.
                return String.join("\n", processedFiles) +
                        "\n\n(File list truncated. Use list_files on specific subdirectories if you need to explore further.)";
            } else if (processedFiles.isEmpty()) {
                LogUtil.error("No files found.");
                return "No files found.";
            } else {
                return String.join("\n", processedFiles);
            }
        } catch (Exception e) {
            // Any exception, such as an IOException while canonicalizing the base, replaces the
            // whole listing with a fixed error text.
            LogUtil.error("Error occurred while formatting file list." + e.getMessage());
            return "Error occurred while formatting file list.";
        }
    }

    /**
     * 判断输入路径Path是否是已存在的目录
     *
     * @param path 文件路径
     * @return boolean
     */
    public static boolean isAnExistedDirectory(Path path) {
        File file = new File(path.toString());
        return file.exists() && file.isDirectory();
    }
}
