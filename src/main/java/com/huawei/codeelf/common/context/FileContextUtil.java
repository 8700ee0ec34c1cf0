/*
 * Static helpers that gather and rank files to offer as context. They list open, recently opened,
 * changed and visible editor files, walk module content roots on disk breadth-first within a size
 * cap and exclusion sets, and run an asynchronous name search over the platform filename index.
 * calcScoreMatch grades a name against a keyword in tiers, and compareSearchedFiles orders entries
 * by usage plus match score, then modification stamp, name, and files before folders. Paths under
 * the project-level root named by VersionUtil are excluded from history and search, and the last
 * computed root path is kept in a static field.
 */
package com.huawei.codeelf.common.context;

import com.huawei.codeelf.common.model.FileSearchInfo;
import com.huawei.codeelf.common.model.FileSearchType;
import com.huawei.codeelf.common.util.FileUtil;
import com.huawei.codeelf.common.util.VersionUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.ex.IdeDocumentHistory;
import com.intellij.openapi.fileEditor.impl.EditorHistoryManager;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.concurrency.AppExecutorUtil;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 作为工具类，负责项目文件的上下文管理、路径解析等
 */
public class FileContextUtil {

    private static final Logger log = LoggerFactory.getLogger(FileContextUtil.class);

    // 要排除的目录
    private static final Set<String> EXCLUDED_DIRECTORIES = new HashSet<>(Arrays.asList(
            ".git", ".idea", "target", VersionUtil.getSourceRootName(), VersionUtil.getProjectLevelRootName(), "node_modules", ".gradle", "out", "build"
    ));

    // 要排除的文件名
    private static final Set<String> EXCLUDED_FILES = new HashSet<>(List.of(".gitignore"));

    // 用于排除文件的扩展名（如日志文件、临时文件，二进制文件）
    private static final Set<String> EXCLUDED_FILE_EXTENSIONS = new HashSet<>(Arrays.asList(
            ".log", ".tmp", ".bak", ".iml", ".png", ".jpg", ".pdf", ".doc", ".zip", ".gz", ".tar"
    ));

    // 项目级根目录的路径缓存
    private static String projectLevelRootDirPath = "";

    /**
     * 获取当前 IDEA 打开的文件列表
     *
     * @param project 项目实例
     * @return 按 编辑器的选择器中的打开文件列表排序 的上下文文件
     */
    public static List<VirtualFile> getCurrentOpenedFiles(Project project) {
        // The array follows the editor tabs' order; the returned list is a fixed-size view over
        // it.
        return Arrays.asList(FileEditorManager.getInstance(project).getOpenFiles());
    }

    /**
     * 获取当前工作目录下的文件或者文件夹
     *
     * @param project 项目实例
     * @return 相对于项目根目录的文件路径列表
     */
    public static List<String> getCurrentWorkingDirectoryFiles(Project project) {
        com.intellij.openapi.module.Module[] modules = ModuleManager.getInstance(project).getModules();
        String basePath = project.getBasePath();

        List<File> rootDirs = new ArrayList<>();
        // Without a module array, only the project base path is walked; otherwise every content
        // root of every module is walked.
        if (Objects.isNull(modules)) {
            rootDirs = Arrays.asList(new File(basePath));
        } else {
            for (com.intellij.openapi.module.Module module : modules) {
                for (VirtualFile baseDir : ModuleRootManager.getInstance(module).getContentRoots()) {
                    rootDirs.add(new File(baseDir.getPath()));
                }
            }
        }

        // 使用 BFS 查找文件
        Set<String> li = new LinkedHashSet<>();
        // The LinkedHashSet keeps the BFS order and drops duplicates when content roots overlap;
        // entries come back already stripped of basePath.
        listFileBFS(rootDirs, li, basePath);
        // The collected entries are already relative to basePath, the truncation notice
        // included.
        return new ArrayList<>(li);
    }

    /**
     * Each path is converted independently with the single-path overload.
     */
    public static List<String> calculateRelativePath(String projectBasePath, List<String> filePaths) {
        return filePaths.stream().map(e -> calculateRelativePath(projectBasePath, e)).collect(Collectors.toList());
    }

    /**
     * 计算相对路径
     */
    public static String calculateRelativePath(String projectBasePath, String filePaths) {
        try {
            // 标准化路径：统一使用反斜杠
            String normalizedProjectPath = projectBasePath.replace('/', '\\');
            String normalizedFilePath = filePaths.replace('/', '\\');

            // 确保项目路径以反斜杠结尾
            if (!normalizedProjectPath.endsWith("\\")) {
                normalizedProjectPath += "\\";
            }

            // 如果文件路径是项目的子路径，直接截取
            if (normalizedFilePath.startsWith(normalizedProjectPath)) {
                return normalizedFilePath.substring(normalizedProjectPath.length());
            }

            // 解析路径为组件数组
            String[] projectParts = normalizedProjectPath.split("\\\\");
            String[] fileParts = normalizedFilePath.split("\\\\");

            // 找到共同的父路径部分
            int commonIndex = 0;
            while (commonIndex < projectParts.length &&
                    commonIndex < fileParts.length &&
                    projectParts[commonIndex].equals(fileParts[commonIndex])) {
                commonIndex++;
            }

            // 如果没有共同前缀，直接返回文件路径
            if (commonIndex == 0) {
                // With no shared first part, the original, non-normalized input is returned
                // unchanged.
                return filePaths;
            }

            StringBuilder sb = new StringBuilder();

            // 添加 "..\" 对于项目中剩余的路径级别
            for (int i = commonIndex; i < projectParts.length; i++) {
                sb.append("..\\");
            }

            // 添加文件路径剩余部分
            for (int i = commonIndex; i < fileParts.length; i++) {
                sb.append(fileParts[i]);
                if (i < fileParts.length - 1) {
                    sb.append("\\");
                }
            }

            return sb.toString();
        } catch (Exception e) {
            // Any exception is logged and the original input is returned, so callers always get a
            // string.
            log.error("calculate relative path error:", e);
        }

        return filePaths;
    }

    /**
     * 查找文件，最多查找 200 个文件, 使用广度优先查找，优先获取用户项目的文件
     *
     * @param rootDir  根目录
     * @param fileList 结果文件列表
     * @param basePath 项目根路径
     */
    private static void listFileBFS(List<File> rootDir, Set<String> fileList, String basePath) {
        // All roots are queued first, so the top levels of every root are listed before deeper
        // files, which keeps the 200-entry cap from being used up by one deep tree.
        Queue<File> queue = new LinkedList<>();
        rootDir.forEach(queue::offer);

        int MAX_SIZE = 200;
        while (!queue.isEmpty() && fileList.size() < MAX_SIZE) {
            File current = queue.poll();

            // 过滤无用文件
            if (!isUsefulFile(current)) {
                // Excluded folders are dropped before expansion, so nothing beneath them is
                // visited.
                continue;
            }

            // 添加到结果列表
            if (current.isDirectory()) {
                File[] files = current.listFiles();
                if (files != null) {
                    for (File subFile : files) {
                        if (fileList.size() >= MAX_SIZE) {
                            // The notice is stored as an ordinary entry, so a full result holds
                            // 201 strings.
                            fileList.add("File list truncated. Use list_files on specific subdirectories if you need to explore further.");
                            return;  // 超过文件/文件夹总数, 返回
                        }
                        queue.offer(subFile);
                    }
                }
            } else {
                // replaceFirst treats basePath as a regular expression; example: basePath
                // /home/u/proj turns /home/u/proj/src/A.java into /src/A.java, keeping the leading
                // slash.
                fileList.add(current.getAbsolutePath().replace(File.separator, "/").replaceFirst(basePath, ""));
            }
        }

        // 如果超过最大文件/文件夹数量，添加截断提示
        if (fileList.size() >= MAX_SIZE) {
            // When the loop ends at the cap, the notice is added here; because the result is a
            // set, it is never stored twice.
            fileList.add("File list truncated. Use list_files on specific subdirectories if you need to explore further.");
        }
    }

    /**
     * 过滤无用文件
     *
     * @param file 传入的文件或目录
     * @return true 如果文件或目录是有用的，否则 false
     */
    private static boolean isUsefulFile(File file) {
        // Names are lowercased before lookup, so Target or .GIT are also excluded; a path that is
        // neither folder nor file counts as useful.
        if (file.isDirectory()) {
            // 过滤掉无用的目录
            return !EXCLUDED_DIRECTORIES.contains(file.getName().toLowerCase(Locale.ROOT));
        } else if (file.isFile()) {
            // 过滤掉某些无用的文件
            String fileName = file.getName();
            if (EXCLUDED_FILES.contains(fileName.toLowerCase(Locale.ROOT))) {
                return false;
            }

            // 检查文件扩展名，过滤掉特定类型的文件
            int dotIndex = fileName.lastIndexOf('.');
            // The extension starts at the last dot, and dotIndex > 0 leaves names such as .env
            // unchecked; example: app.LOG yields .log and is excluded.
            if (dotIndex > 0) {
                String extension = fileName.substring(dotIndex).toLowerCase(Locale.ROOT);
                return !EXCLUDED_FILE_EXTENSIONS.contains(extension);
            }
        }
        return true;
    }

    /**
     * 获取最近在编辑器中打开过的文件
     *
     * @param project    项目实例
     * @param onlyEdited true - 只获取修改过的文件列表; false - 获取编辑器中打开过的文件列表
     * @return 按EditorHistoryManager中的fileList顺序排序的最近文件
     */
    public static List<VirtualFile> getRecentOpenedFiles(Project project, boolean onlyEdited) {
        List<VirtualFile> list;
        // Changed files come from the document history; otherwise the editor history's full file
        // list is used.
        if (onlyEdited) {
            list = IdeDocumentHistory.getInstance(project).getChangedFiles();
        } else {
            list = EditorHistoryManager.getInstance(project).getFileList();
        }

        return list.stream()
                //过滤掉非文件上下文可选项
                .filter(file -> {
                    // An entry survives only if it is valid, lives on a file or jar file system,
                    // has no quote or brace characters in its path, and is not under the
                    // project-level root.
                    if (file == null || !file.isValid()) {
                        return false;
                    }
                    String protocol = file.getFileSystem().getProtocol();
                    if (!"file".equals(protocol) && !"jar".equals(protocol)) {
                        return false;
                    }
                    String path = file.getPath();
                    if (path.contains("{\"") || path.contains("}") || path.contains("\"")) {
                        return false;
                    }
                    //过滤掉项目级根目录和其子文件或目录
                    return !isProjectLevelRootDirOrChild(file, project);
                })
                .collect(Collectors.toList());
    }

    /**
     * 获取当前 IDEA 打开的文件列表的文件路径
     *
     * @param project 项目实例
     * @return 按 编辑器的选择器中的打开文件列表排序 的上下文文件的路径列表
     */
    public static List<String> getCurrentOpenedFilesPaths(Project project) {
        List<String> fileNames = new ArrayList<>();

        VirtualFile[] openFiles = FileEditorManager.getInstance(project).getOpenFiles();
        // When no array is returned, the empty list is returned.
        if (Objects.isNull(openFiles)) {
            return fileNames;
        }
        for (VirtualFile file : openFiles) {
            fileNames.add(file.getPath());
        }

        return fileNames;
    }

    /**
     * 获取当前 IDEA 修改的文件列表
     *
     * @param project 项目实例
     * @return 当前项目修改的文件列表
     */
    public static List<String> getChangedFilesPaths(Project project) {
        // Paths are returned in the order the document history reports the changed files.
        return IdeDocumentHistory.getInstance(project).getChangedFiles().stream()
                .map(VirtualFile::getPath)
                .collect(Collectors.toList());
    }

    /**
     * 获取当前用户正在查看的文件路径列表.
     *
     * @param project 项目实例
     * @return 返回用户当前正在查看的文件路径列表.
     */
    public static List<String> getVisibleFilesPaths(Project project) {
        // 获取当前选中的编辑器，该编辑器通常对应用户正在查看的文件
        FileEditor visibleFiles = FileEditorManager.getInstance(project).getSelectedEditor();
        // 如果没有找到有效的编辑器，则返回空列表
        if (Objects.isNull(visibleFiles)) {
            // Without a selected editor an empty mutable list is returned; otherwise the list is
            // an immutable single path.
            return new ArrayList<>();
        }
        // 返回编辑器对应文件的路径列表
        return List.of(visibleFiles.getFile().getPath());
    }

    /**
     * 在项目中搜索文件（异步回调结果）.
     *
     * @param project        项目实例
     * @param text           搜索文本
     * @param type           文件搜索类型（文件、目录等）
     * @param recentFileList 最近打开的文件列表（用来参考搜索结果排序）
     * @param callback       搜索结果回调，返回包含文件信息的集合
     */
    public static void searchFiles(Project project, String text, FileSearchType type, List<FileSearchInfo> recentFileList, Consumer<Set<FileSearchInfo>> callback) {
        // The search runs on the application pool inside a read action, which the filename index
        // needs; the callback is called on that pooled thread, still under the read lock.
        AppExecutorUtil.getAppExecutorService().submit(() -> {
                    ApplicationManager.getApplication().runReadAction(() -> {
                        Set<FileSearchInfo> fileSearchInfoSet;
                        try {
                            fileSearchInfoSet = searchFiles(project, text, type, recentFileList);
                        } catch (RuntimeException e) {
                            // A runtime failure is logged and turned into an empty set, so the
                            // callback still fires once.
                            log.error("search files error:", e);
                            fileSearchInfoSet = new HashSet<>();
                        }
                        callback.accept(fileSearchInfoSet);
                    });
                });
    }

    /**
     * 在项目中搜索文件，返回搜索到的文件信息列表.
     *
     * @param project        项目实例
     * @param text           搜索文本
     * @param type           文件搜索类型（文件、目录等）
     * @param recentFileList 最近打开的文件列表（用来参考搜索结果排序）
     * @return 返回符合搜索条件的文件信息集合Set
     */
    public static Set<FileSearchInfo> searchFiles(Project project, String text, FileSearchType type, List<FileSearchInfo> recentFileList) {
        // The map lets search hits inherit the usage score of the matching recent entry, matched
        // by FileSearchInfo equality.
        Set<FileSearchInfo> fileSearchInfoSet = new HashSet<>();
        Map<FileSearchInfo, Double> fileUsageScoreMap = new HashMap<>();
        // 将最近使用的文件列表和对应的使用分数放入映射表中
        recentFileList.forEach(fileSearchInfo -> fileUsageScoreMap.put(fileSearchInfo, fileSearchInfo.getScoreUsage()));

        // 将搜索文本转换为小写，便于后续的模糊匹配
        String fuzzyName = text.toLowerCase(Locale.ROOT);
        // 设置全局搜索范围为当前项目内
        GlobalSearchScope scope = GlobalSearchScope.projectScope(project);

        // 遍历项目中的所有文件名，根据搜索条件进行匹配
        FilenameIndex.processAllFileNames(filepath -> {
            // 根据路径分隔符分割路径，获取文件名（路径的最后一部分）
            String[] filepaths = filepath.split("/");
            // A name made only of slashes splits into an empty array and is skipped.
            if (filepaths.length == 0) {
                return true; // 如果路径为空，则跳过
            }

            String filename = filepaths[filepaths.length - 1];

            // 如果搜索关键字为空，则分数为0，否则计算模糊匹配分数
            double scoreMatch = StringUtils.isBlank(fuzzyName) ? 0 : calcScoreMatch(filename.toLowerCase(Locale.ROOT), fuzzyName);
            if (scoreMatch > 0) {
                // 获取符合文件名的虚拟文件列表
                FilenameIndex.getVirtualFilesByName(filename, scope).forEach(virtualFile -> {
                    // 如果文件是项目级根目录或其子文件，则跳过
                    if (isProjectLevelRootDirOrChild(virtualFile, project)) {
                        return;
                    }

                    // 根据文件搜索类型进行过滤，判断是否需要包含该文件
                    if (FileSearchType.ALL.equals(type)
                            || FileSearchType.DIRECTORY.equals(type) && virtualFile.isDirectory()
                            || FileSearchType.FILE.equals(type) && !virtualFile.isDirectory()) {
                        // 创建文件搜索信息并设置匹配分数
                        FileSearchInfo fileInfo = new FileSearchInfo(virtualFile.getName(), FileUtil.getRelativeFilePath(virtualFile, project),
                                virtualFile.getUrl(), virtualFile.isDirectory(), virtualFile.getModificationStamp());
                        fileInfo.updateScoreMatch(scoreMatch);

                        // 如果该文件在最近文件列表中，则更新其使用分数
                        if (fileUsageScoreMap.containsKey(fileInfo)) {
                            fileInfo.updateScoreUsage(fileUsageScoreMap.get(fileInfo));
                        }

                        // 将符合条件的文件信息添加到结果集中
                        fileSearchInfoSet.add(fileInfo);
                    }
                });
            }
            // Returning true tells the index to keep feeding names.
            return true; // 继续处理下一个文件
        }, scope, null);

        return fileSearchInfoSet; // 返回符合搜索条件的文件集合
    }

    /**
     * 计算字符串匹配分数.
     *
     * @param str    被匹配的字符串
     * @param keyword 关键字
     * @return 匹配分数 (0.0 到 2000.0 之间)
     */
    public static double calcScoreMatch(String str, String keyword) {
        // 1. 如果字符串长度小于关键字长度，直接返回 0.0
        if (str.length() < keyword.length()) {
            // A keyword longer than the string cannot match; this also guards the later tiers.
            return 0.0;
        }
        // 2. 如果字符串与关键字完全相同，则返回满分 2000.0
        if (str.equals(keyword)) {
            // The tiers give disjoint ranges: exact 2000, prefix 1500, substring below 800,
            // subsequence below 500.
            return 2000.0;
        }
        // 3. 如果字符串以关键字开头，返回较高的分数 1500.0
        if (str.startsWith(keyword)) {
            // An empty keyword reaches this tier for any non-empty string and scores 1500.
            return 1500.0;
        }
        // 4. 如果字符串包含关键字，计算按关键字长度比例返回的分数
        if (str.contains(keyword)) {
            // Example: keyword util in fileutil.java (13 chars) scores 800*4/13, about 246.2;
            // since an equal string was already handled, the ratio stays below 1.
            return 800.0 * ((double) keyword.length() / str.length());
        }
        // 5. 计算 Levenshtein 距离，进行模糊匹配
        Pair<Boolean, Integer> fuzzyMatchEditDistance = calcFuzzyMatchEditDistance(str, keyword);
        // This tier is used only when the keyword is a subsequence of the string; example: fu in
        // fileutil has distance 6, so it scores 500*(1-6/8)=125.
        if (fuzzyMatchEditDistance.getFirst()) {
            int distance = fuzzyMatchEditDistance.getSecond();
            // 返回根据 Levenshtein 距离计算的分数，距离越小，分数越高
            return 500.0 * (1 - distance / (double) str.length());
        }
        // 6. 如果字符串与关键字没有任何匹配，则返回 0.0
        return 0.0;
    }

    /**
     * 使用动态规划计算最长公共子序列 (LCS) 和编辑距离.
     *
     * @param str    被匹配的字符串
     * @param keyword 关键字
     * @return 返回一对值 (匹配结果, 编辑距离)
     */
    public static Pair<Boolean, Integer> calcFuzzyMatchEditDistance(String str, String keyword) {
        int m = str.length();
        int n = keyword.length();

        // 如果关键字长度大于字符串长度，直接返回 false 和字符串长度
        if (n > m) {
            // This returns before the tables are built.
            return Pair.create(false, m);
        }

        // 用于存储动态规划的编辑距离
        int[][] dpDistance = new int[m + 1][n + 1];
        // 用于存储最长公共子序列的长度
        int[][] dpMatch = new int[m + 1][n + 1];

        // 初始化编辑距离矩阵
        for (int i = 0; i <= m; i++) {
            // The first column is the cost of deleting i characters and the first row the cost of
            // inserting j; the main loop leaves both untouched because it skips i==0 or j==0 for
            // distance.
            dpDistance[i][0] = i; // 删除操作
        }
        for (int j = 0; j <= n; j++) {
            dpDistance[0][j] = j; // 插入操作
        }

        // 动态规划计算最长公共子序列
        for (int i = 0; i <= m; i++) {
            for (int j = 0; j <= n; j++) {
                // 初始情况，空字符串的子序列
                if (i == 0 || j == 0) {
                    // dpMatch holds the longest common subsequence of the prefixes, so
                    // dpMatch[m][n] equals n exactly when every keyword character appears in order
                    // in str.
                    dpMatch[i][j] = 0;
                } else if (str.charAt(i - 1) == keyword.charAt(j - 1)) {
                    // 如果字符匹配，增加 LCS 长度，并保持编辑距离
                    dpMatch[i][j] = dpMatch[i - 1][j - 1] + 1;
                    // Matching characters cost nothing, so the diagonal distance is carried over.
                    dpDistance[i][j] = dpDistance[i - 1][j - 1];
                } else {
                    // 如果字符不匹配，取上方和左方的最大值
                    dpMatch[i][j] = Math.max(dpMatch[i - 1][j], dpMatch[i][j - 1]);
                    // 计算插入、删除和替换操作的最小编辑距离
                    int insert = dpDistance[i][j - 1];
                    int delete = dpDistance[i - 1][j];
                    int replace = dpDistance[i - 1][j - 1];
                    // A mismatch costs one plus the cheapest of insert, delete or substitute,
                    // which is standard Levenshtein distance.
                    dpDistance[i][j] = Math.min(Math.min(insert, delete), replace) + 1;
                }
            }
        }

        // 返回匹配结果 (LCS 长度至少为关键字长度) 和编辑距离
        return Pair.create(dpMatch[m][n] >= n, dpDistance[m][n]);
    }


    /**
     * 比较两个文件信息对象的优先级.
     *
     * @param o1 第一个文件信息对象
     * @param o2 第二个文件信息对象
     * @return 0 - 相等, -1 - o1 排在前面, 1 - o2 排在前面
     */
    public static int compareSearchedFiles(FileSearchInfo o1, FileSearchInfo o2) {
        // 比较文件的使用分数与匹配分数的总和
        double score1 = o1.getScoreUsage() + o1.getScoreMatch();
        // Usage and match scores are summed, so a recent file can outrank a better name match;
        // example: 1000 usage with no match beats a 1500 prefix match with no usage only if the
        // match is below 1000.
        double score2 = o2.getScoreUsage() + o2.getScoreMatch();

        // 如果第一个文件的分数更高，返回 -1
        if (score1 > score2) {
            return -1;
        } else if (score1 < score2) {
            return 1;
        }

        // 如果分数相同，比较文件的修改时间戳
        long modificationStamp1 = o1.getModificationStamp();
        long modificationStamp2 = o2.getModificationStamp();
        // On equal totals, the higher modification stamp comes first.
        if (modificationStamp1 > modificationStamp2) {
            return -1;
        } else if (modificationStamp1 < modificationStamp2) {
            return 1;
        }

        // 如果修改时间相同，按文件名字典序排序
        int nameCompare = o1.getName().compareTo(o2.getName());
        // Next, names compare by plain String order, which is case-sensitive.
        if (nameCompare < 0) {
            return -1;
        } else if (nameCompare > 0) {
            return 1;
        }

        // 如果文件名相同, 文件优先于文件夹
        if (!o1.isFolder() && o2.isFolder()) {
            // Finally a file comes before a folder of the same name, so the order is total over
            // these fields.
            return -1; // o1 是文件，o1 优先
        } else if (o1.isFolder() && !o2.isFolder()) {
            return 1;  // o1 是文件夹，o2 是文件，o2 优先
        }

        // 两者类型相同，返回相等
        return 0;
    }

    /**
     * 判断虚拟文件是否为项目级根目录或其子文件。
     *
     * @param virtualFile 要检查的虚拟文件
     * @param project     项目实例
     * @return 如果该文件位于项目级根目录下，则返回 true；否则返回 false
     */
    public static boolean isProjectLevelRootDirOrChild(VirtualFile virtualFile, Project project) {
        if (virtualFile == null) {
            // A null file is never treated as under the project-level root.
            return false;
        }

        // 获取项目级根目录名称
        String projectLevelRoot = VersionUtil.getProjectLevelRootName();
        if (StringUtils.isBlank(projectLevelRoot)) {
            // With no project-level root name, nothing is excluded.
            return false;  // 项目级根目录名称为空时直接返回 false
        }

        // 按当前项目计算项目级根目录的路径
        String rootDirPath = Paths.get(project.getBasePath() + File.separator + projectLevelRoot).toString();
        // The static field is overwritten on each call, so it holds the root of the project most
        // recently checked.
        projectLevelRootDirPath = rootDirPath;

        // 获取虚拟文件的路径
        String virtualFilePath = Paths.get(virtualFile.getPath()).toString();

        // 判断该文件路径是否包含项目级根目录的路径
        return virtualFilePath.contains(rootDirPath);
    }
}
