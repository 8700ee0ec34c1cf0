/*
 * Backs up the Java source files of a local Git repository as JSON documents that are committed to
 * a separate Git repository and force-pushed to a remote when one is configured. initialBackup
 * copies the project into a temp directory, checks out master or main, collects files with
 * extractCodeFiles, writes them with saveCodeFilesToJson and hands the result to commitAndPush.
 * incrementalBackup instead takes diffs against the main branch from GitDiffResult and turns them
 * into records in processChangedFiles. Both methods resolve tempDir and build the shared matcher
 * on first use. A successful push registers a ProgressTask in activeTasks, which getProgressBar
 * reads.
 */
package com.huawei.codemate.codebase.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.huawei.codemate.codebase.entity.BackupData;
import com.huawei.codemate.codebase.entity.CodeFileInfo;
import com.huawei.codemate.codebase.entity.ProgressTask;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.transport.URIish;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CodeBackupSystem {

    private static final Logger log = LoggerFactory.getLogger(CodeBackupSystem.class);

    /**
     * Appended both to the incremental backup directory name and to the branch name that
     * incremental commits go to.
     */
    private static final String updateBrach = "_update";

    // 支持的代码文件扩展名
    private static final String[] CODE_EXTENSIONS = {
            ".java"
    };

    /**
     * Written as the uniKeyField of every BackupData; each record's id value comes from
     * generateFileId.
     */
    private static final String UNIKEYFIELD = "id";

    private static final Gson gson = new Gson();

    private final ObjectMapper objectMapper;

    /**
     * Default location under the project root, used when no tempDir has been set.
     */
    private static final String temp_for_codebase =".codemate" + File.separator  + "temp_codebase";

    /**
     * Appended to a caller-given tempDir unless it already ends with it, so repeated backups do
     * not nest the suffix again.
     */
    private static final String codebase_suffix = "temp_codebase";

    private String tempDir;

    //备份仓库远程地址
    private final String backupRepoUrl;

    //项目名，用于文件id生成
    private String projectName;

    //用户名，用于文件id生成
    private String userName;

    //git仓库用户名
    private String authUserName;

    //git密钥
    private String token;

    /**
     * Built once from ignoreList on the first backup and reused afterwards, so a later
     * setIgnoreList call does not change it; while null, nothing is ignored.
     */
    private GitIgnoreMatcher matcher;

    private List<String> ignoreList;


    /**
     * Keyed by the UUID returned from a successful backup; getProgressBar is the only method that
     * removes entries, once progress reaches 1.
     */
    private ConcurrentHashMap<String, ProgressTask> activeTasks = new ConcurrentHashMap<>();

    public void setTempDir(String tempDir) {
        this.tempDir = tempDir;
    }

    public void setIgnoreList(List<String> ignoreList){
        this.ignoreList=ignoreList;
    }

    public CodeBackupSystem(String backupRepoUrl, String userName, String projectName, String authUserName, String token) {
        this.objectMapper = new ObjectMapper();
        this.backupRepoUrl = backupRepoUrl;
        this.userName = userName;
        this.projectName = projectName;
        this.token = token;
        this.authUserName = authUserName;
    }


    /**
     * 首次备份：备份master（或main）分支的全部代码文件
     */
    public String initialBackup(String localProjectPath) throws Exception {
        log.info("start backup project:{}",localProjectPath);

        // Example: with tempDir unset and project /p this gives /p/.codemate/temp_codebase; with
        // tempDir /t it gives /t/temp_codebase.
        if(tempDir==null){
            tempDir= localProjectPath + File.separator + temp_for_codebase;
        } else if(!tempDir.endsWith(codebase_suffix)){
            tempDir=tempDir + File.separator + codebase_suffix;
        }

        // A null or empty ignore list leaves matcher null, which makes every ignore check pass.
        if(ignoreList !=null && ignoreList.size()>0 && matcher==null){
            matcher=new GitIgnoreMatcher(ignoreList, Paths.get(localProjectPath));
        }

        File localRepo = new File(localProjectPath);
        if (!localRepo.exists() || !new File(localRepo, ".git").exists()) {
            log.error("The specified path is not a valid Git repository: {}", localProjectPath);
            return "";
        }

        // 创建临时目录（默认在项目路径下创建.codemate/temp_codebase文件夹）
        File tempDirFile = new File(tempDir);
        // A previous run's copy is removed first; if the delete fails it is only logged and the
        // copy below goes over whatever remains.
        if (tempDirFile.exists()) {
            try {
                FileUtils.deleteDirectory(tempDirFile);
            } catch (Exception e) {
                log.error("delete tempDir failed:{}",tempDir);
            }
        }
        tempDirFile.mkdirs();

        // 复制源代码到临时备份源路径（复制源文件夹到新创建的文件夹下的source文件夹）
        File sourceRepo = new File(tempDir, "source");
        // Working on a copy lets the forced checkout below discard local changes without touching
        // the user's own working tree.
        FileUtils.copyDirectory(localRepo, sourceRepo);

        // 打开源仓库
        Git sourceGit = Git.open(sourceRepo);
        String currentBranch = sourceGit.getRepository().getBranch();
        log.info("current branch:{}", currentBranch);

        //首次备份需要拉出master分支（或main）
        try {
            // Checking out a branch that doesn't exist throws, which triggers the fallback to
            // main; if neither branch exists the method returns an empty string.
            sourceGit.checkout().setName("master").setForced(true).call();
        } catch (Exception e) {
            try {
                sourceGit.checkout().setName("main").setForced(true).call();
            } catch (Exception e1) {
                log.error("repo do not has master branch");
                return "";
            }
        }

        // 创建备份仓库（在临时目录下创建backup文件夹）
        File backupRepo = new File(tempDir, "backup");
        // The temp directory was just cleared, so this creates a fresh repository on every initial
        // backup.
        Git backupGit = Git.init().setDirectory(backupRepo).call();

        // 配置远程仓库
        if (backupRepoUrl != null && !backupRepoUrl.isEmpty()) {
            backupGit.remoteAdd()
                    .setName("origin")
                    .setUri(new URIish(backupRepoUrl))
                    .call();
        }

        // 提取代码文件（提取项目内代码文件）
        List<CodeFileInfo> codeFiles = extractCodeFiles(sourceRepo, "新增");

        // 保存为JSON文件到backupGit上面
        saveCodeFilesToJson(backupRepo, codeFiles);

        /* 提交并推送在backupGit仓库上进行上传 */
        boolean commited = commitAndPush(backupGit, "Initial backup of master branch", userName);
        sourceGit.close();
        backupGit.close();

        // commitAndPush returns true only after a successful push, so purely local commits give an
        // empty string and no task.
        if (commited) {
            // 创建任务ID
            String taskId = UUID.randomUUID().toString();
            // The task uses the number of files extracted and a fixed 30-minute estimate.
            ProgressTask task = new ProgressTask(taskId, codeFiles.size(),
                    LocalDateTime.now().plus(30, ChronoUnit.MINUTES));
            activeTasks.put(taskId, task);

            log.info("backup success");

            return taskId;
        } else {
            return "";
        }
    }

    /**
     * 检查Git仓库是否已初始化
     */
    public boolean isRepositoryInitialized(File gitDir) {
        // Any failure to open, such as a directory without Git metadata, counts as not
        // initialized; the opened repository is closed by the try block.
        try (Git git = Git.open(gitDir)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 手动触发更新
     */
    public String manualUpdate(String localProjectPath) throws Exception {
        return incrementalBackup(localProjectPath);
    }


    public String incrementalBackup(String localProjectPath) throws Exception {

        if(tempDir==null){
            tempDir= localProjectPath + File.separator + temp_for_codebase;
        } else if(!tempDir.endsWith(codebase_suffix)){
            tempDir=tempDir + File.separator + codebase_suffix;
        }

        if(ignoreList !=null && ignoreList.size()>0 && matcher==null){
            matcher=new GitIgnoreMatcher(ignoreList, Paths.get(localProjectPath));
        }

        Git git = Git.open(new File(localProjectPath));
        String currentBranch = git.getRepository().getBranch();
        log.info("Start incremental backup, compare branches: {}", currentBranch);

        // 使用GitDiffResult检索与主版本的差异
        //此过程只在本地仓库进行
        GitDiffResult gitDiffResult = new GitDiffResult();
        File localRepo = new File(localProjectPath);

        // 打开本地仓库
        //此检查为兜底检查，防止传入文件夹名错误
        if (!localRepo.exists() || !new File(localRepo, ".git").exists()) {
            log.error("The specified path is not a valid Git repository: {}", localProjectPath);
            return "";
        }

        Git localGit = Git.open(localRepo);
        String originalBranch = localGit.getRepository().getBranch();


        // Unlike the initial backup directory, this one is not deleted between runs, so
        // incremental commits stack on top of earlier ones.
        File backupRepo = new File(tempDir, "backup" + updateBrach);
        if (!backupRepo.isDirectory() || !backupRepo.exists()) {
            backupRepo.mkdir();
        }

        int diffFileSize = 0;
        boolean committed = false;
        try {
            if (!currentBranch.equals(originalBranch)) {
                log.error("current branch is not right :{}", currentBranch);
                return "";
            }

            // 比较当前分支与主分支
            //返回的差异是相对于主分支比较时的差异比较
            List<DiffEntry> diffs = gitDiffResult.compareWithMasterBranch(localProjectPath);
            //此检索就是看有多少文件发生了变更
            diffFileSize = diffs.size();

            // With no diffs the method returns before the backup repository is opened or changed.
            if (diffs.isEmpty()) {
                log.info("No code changes were detected.");
                return "";
            }

            // Only Java files that are not ignored survive, so changedFiles can be empty even when
            // diffs are not.
            List<CodeFileInfo> changedFiles = processChangedFiles(localRepo, diffs, localGit);

            Git backupGit;
            // 检查备份仓库是否存在
            boolean repositoryInitialized = isRepositoryInitialized(backupRepo);
            // The first incremental run creates and wires up the repository; later runs reopen it.
            if (!repositoryInitialized) {
                backupGit = Git.init().setDirectory(backupRepo).call();
                // 配置远程仓库
                if (backupRepoUrl != null && !backupRepoUrl.isEmpty()) {
                    backupGit.remoteAdd()
                            .setName("origin")
                            .setUri(new URIish(backupRepoUrl))
                            .call();
                }
            } else {
                backupGit = Git.open(backupRepo);
            }

            //每次提交代码更新的json文件前，先删除老版本json文件
            clearOldJsonFiles(backupRepo);

            // 保存所有文件的JSON
            //如果文件有变化再保存更新json文件
            if (!changedFiles.isEmpty()) {
                // Old JSON files were removed just above, so the working tree holds only the JSON
                // for this run's changed files.
                saveCodeFilesToJson(backupRepo, changedFiles);
            }

            // Commits go to a branch named after the user plus "_update", separate from the
            // initial backup branch.
            committed = commitAndPush(backupGit, "Incremental backup for branch: " + currentBranch + " (" + changedFiles.size() + " files changed)", userName + updateBrach);
            backupGit.close();
        } finally {
            localGit.close();
        }

        if (committed) {
            // 创建任务ID
            String taskId = UUID.randomUUID().toString();
            // The size counts all diffs, including files filtered out as non-Java or ignored, with
            // a fixed 4-minute estimate.
            ProgressTask task = new ProgressTask(taskId, diffFileSize,
                    LocalDateTime.now().plus(4, ChronoUnit.MINUTES));
            activeTasks.put(taskId, task);

            log.info("Incremental backup completed");
            return taskId;
        } else {
            return "";
        }
    }

    /**
     * Walks the whole tree and returns one record per readable, non-ignored Java file, each tagged
     * with the given operation label.
     */
    private List<CodeFileInfo> extractCodeFiles(File repoDir, String operation) throws IOException {
        List<CodeFileInfo> codeFiles = new ArrayList<>();

        // 仓库根目录
        final Path repoRoot = repoDir.toPath();

        Files.walkFileTree(repoRoot, new SimpleFileVisitor<Path>() {
            // 目录级别的过滤，匹配到 ignore 规则直接跳过
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                // Skipping the subtree means no file beneath an ignored directory is visited or
                // checked.
                if (matcher != null && matcher.shouldIgnore(dir, true)) {
                    return FileVisitResult.SKIP_SUBTREE;
                }
                return super.preVisitDirectory(dir, attrs);
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                // 只处理未被忽略的常规代码文件；其余一律跳过并继续遍历

                if (!Files.isRegularFile(file)
                        || !isCodeFile(file)
                        || isGitFile(file)
                        || (matcher != null && matcher.shouldIgnore(file, false))) {
                    return FileVisitResult.CONTINUE;
                }
                try {
                    // Separators are normalized to '/', e.g. src\main\A.java becomes
                    // src/main/A.java, so the id hash is the same on every platform.
                    String relativePath = repoDir.toPath().relativize(file).toString().replace(File.separatorChar, '/');
                    // readString decodes UTF-8 and throws an IOException on malformed bytes, so
                    // such files fall into the catch and are left out.
                    String content = Files.readString(file);

                    CodeFileInfo fileInfo = new CodeFileInfo();
                    fileInfo.setId(generateFileId(userName, projectName, relativePath));
                    fileInfo.setFilename(file.getFileName().toString());
                    fileInfo.setUri(relativePath.replace("\\", "/"));
                    fileInfo.setContent(content);
                    fileInfo.setOperation(operation);
                    fileInfo.setProjectName(projectName);

                    codeFiles.add(fileInfo);
                } catch (IOException e) {
                    // 跳过不可读/IO 异常文件，不中断整体遍历
                    log.error("read file failed: {},error message:{}", file, e.getMessage());
                }
                return super.visitFile(file, attrs);
            }
        });
        return codeFiles;
    }

    /**
     * Treats a missing matcher as "ignore nothing".
     */
    private boolean shouldIgnore(Path path, boolean isDir) {
        if (matcher == null) return false;
        return matcher.shouldIgnore(path, isDir);
    }

    /**
     * 处理变更的文件
     */
    private List<CodeFileInfo> processChangedFiles(File repoDir, List<DiffEntry> diffs, Git git) throws Exception {
        // Collected in a HashSet, so the returned list does not keep the diff order.
        Set<CodeFileInfo> changedFiles = new HashSet<>();

        for (DiffEntry diff : diffs) {
            //如果有新增列会返回新增文件的路径
            String filePath = diff.getNewPath();
            // JGit uses /dev/null as the new path of a deleted file, so the old path is taken
            // instead.
            if (filePath.equals("/dev/null")) {
                //如果为删除则返回删除文件的路径
                filePath = diff.getOldPath();
            }

            // The extension test runs before the change type is looked at, so non-Java diffs of
            // any kind are dropped.
            if (!isCodeFile(Paths.get(filePath))) {
                continue;
            }

            CodeFileInfo fileInfo = new CodeFileInfo();
            fileInfo.setId(generateFileId(userName, projectName, filePath));
            fileInfo.setUri(filePath);
            fileInfo.setFilename(Paths.get(filePath).getFileName().toString());
            fileInfo.setProjectName(projectName);

            switch (diff.getChangeType()) {
                case ADD:
                    //添加文件读取全部内容
                    fileInfo.setOperation("新增");
                    // Content is read from the working tree; if the file is gone, content stays
                    // unset.
                    File addedFile = new File(repoDir, filePath);
                    if (addedFile.exists()) {
                        fileInfo.setContent(Files.readString(addedFile.toPath()));
                    }
                    break;
                case MODIFY:
                    fileInfo.setOperation("更新");
                    File modifiedFile = new File(repoDir, filePath);
                    if (modifiedFile.exists()) {
                        fileInfo.setContent(Files.readString(modifiedFile.toPath()));
                    }
                    break;
                case DELETE:
                    fileInfo.setOperation("删除");
                    // Deleted files carry empty content so the record still names the path.
                    fileInfo.setContent("");
                    break;
                case RENAME:
                    fileInfo.setOperation("重命名");
                    // For a rename, the uri, filename and content all come from the new path,
                    // which is also the path the id was hashed from.
                    fileInfo.setUri(diff.getNewPath());
                    fileInfo.setFilename(Paths.get(diff.getNewPath()).getFileName().toString());
                    File renamedFile = new File(repoDir, diff.getNewPath());
                    if (renamedFile.exists()) {
                        fileInfo.setContent(Files.readString(renamedFile.toPath()));
                    }
                    break;
                default:
                    // Other change types, such as COPY, skip to the next diff, since continue
                    // applies to the enclosing loop.
                    continue;
            }

            Path path = Paths.get(fileInfo.getUri());
            boolean b = !shouldIgnore(path.getParent(), true);
            // The check uses the repository-relative uri and its parent directory, and the record
            // is dropped if either matches the ignore rules.
            if (this.shouldIgnore(path, Files.isDirectory(path)) || this.shouldIgnore(path.getParent(), true)) {
                continue;
            }

            changedFiles.add(fileInfo);
        }

        return new ArrayList<>(changedFiles);
    }


    /**
     * 清理备份仓库中的旧JSON文件
     */
    private void clearOldJsonFiles(File backupRepo) throws IOException {
        // The walk also enters the repository's Git metadata; the filter below keeps any path
        // containing ".git" from being deleted.
        try (Stream<Path> walk = Files.walk(Paths.get(backupRepo.getCanonicalPath()))) {
            walk.filter(Files::isRegularFile)
                    .filter(path -> path.toString().endsWith(".json"))
                    // 排除路径中含.git的文件
                    .filter(path -> !isGitFile(path))
                    .forEach(path -> {
                        try {
                            Files.delete(path);
                        } catch (IOException e) {
                            log.error("delete file failed:{},error message:{}", path, e.getMessage());
                        }
                    });
        }
    }

    /**
     * 保存代码文件到JSON
     */
    private void saveCodeFilesToJson(File backupRepo, List<CodeFileInfo> codeFiles) throws IOException {

        // 按文件所在目录分组保存
        Map<String, List<CodeFileInfo>> groupedFiles = codeFiles.stream()
                .collect(Collectors.groupingBy(file -> {
                    // Example: uri src/main/A.java is grouped under src/main and saved as
                    // src_main.json, while a bare A.java goes under root and is saved as
                    // root_files.json.
                    String uri = file.getUri();
                    int lastSlash = uri.lastIndexOf('/');
                    return lastSlash > 0 ? uri.substring(0, lastSlash) : "root";
                }));

        for (Map.Entry<String, List<CodeFileInfo>> entry : groupedFiles.entrySet()) {
            String dirName = entry.getKey().replace("/", "_").replace("\\", "_");
            if (dirName.equals("root")) {
                dirName = "root_files";
            }

            BackupData backupData = new BackupData();
            backupData.setUniKeyField(UNIKEYFIELD);
            // The group is first turned into a JSON string by Gson and then embedded as a string
            // field when Jackson writes the wrapper.
            backupData.setJsonData(gson.toJson(entry.getValue()));

            File jsonFile = new File(backupRepo, dirName + ".json");
            if (!jsonFile.exists()) {
                jsonFile.createNewFile();
            }
            objectMapper
                    .writerWithDefaultPrettyPrinter()
                    .writeValue(jsonFile, backupData);
        }
    }

    /**
     * 生成文件唯一标识符
     * 使用 SHA-256哈希算法 + Base64
     */
    public String generateFileId(String userId, String projectName, String relativePath) {
        // SHA-256 of "user:project:path" gives 32 bytes, encoded as 43 URL-safe Base64 characters
        // without padding, so a file keeps the same id across backups.
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            String input = userId + ":" + projectName + ":" + relativePath;
            byte[] hash = digest.digest(input.getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder()
                    .withoutPadding()
                    .encodeToString(hash);
        } catch (NoSuchAlgorithmException e) {
            // 降级方案：使用字符串组合+hashCode
            return String.valueOf((userId + projectName + relativePath).hashCode());
        }
    }

    private boolean commitAndPush(Git git, String commitMessage, String branchName) throws Exception {
        // Stages everything under the working tree, then compares index with HEAD to decide
        // whether a commit is needed.
        git.add().addFilepattern(".").call();

        // 检查是否有变化需要提交
        Status status = git.status().call();
        // Nothing staged means nothing to commit, and the caller then returns an empty string.
        if (status.getAdded().isEmpty() &&
                status.getChanged().isEmpty() &&
                status.getRemoved().isEmpty()) {
            log.info("No changes need to be submitted.");
            return false;
        }

        // 设置远程仓库认证信息
        UsernamePasswordCredentialsProvider credentials =
                new UsernamePasswordCredentialsProvider(authUserName, token);

        // The commit is made on whatever branch HEAD is on; the target branch is created from that
        // commit below if it doesn't exist yet.
        git.commit().setMessage(commitMessage).call();

        // 1. 检查本地分支是否存在
        List<Ref> call = git.branchList().call();

        if (call != null) {
            // 获取所有本地分支名称
            Set<String> branches = call.stream()
                    .map(Ref::getName)
                    .collect(Collectors.toSet());

            // Matching is by suffix of the full ref name, so refs/heads/bob_update matches
            // bob_update, as does any other ref ending in that text.
            boolean branchExists = branches.stream().anyMatch(one -> one.endsWith(branchName));
            if (!branchExists) {
                git.branchCreate().setName(branchName).call();
            }
        }
        // Forced checkout moves HEAD to the backup branch, which the push then sends.
        git.checkout().setName(branchName).setForced(true).call();

        // 推送到远程
        if (backupRepoUrl != null && !backupRepoUrl.isEmpty()) {
            try {
                // A force push replaces the remote branch history with the local one.
                git.push()
                        .setRemote("origin")
                        .setCredentialsProvider(credentials)
                        .setForce(true).call();
                log.info("Successfully submitted and pushed: {}", commitMessage);
                return true;
            } catch (Exception e) {
                log.info("Submission successful, but push failed: {}", e.getMessage());
                // A failed push leaves the commit in place locally but reports failure, so no task
                // is created.
                return false;
            }
        } else {
            log.info("Successfully submitted locally: {}", commitMessage);
            // Without a remote URL the commit stays local and false is returned, so callers get no
            // task ID.
            return false;
        }

    }


    /**
     * 判断是否是代码文件
     */
    private boolean isCodeFile(Path path) {
        // The comparison is case-insensitive, so Foo.JAVA also counts as a code file.
        String fileName = path.getFileName().toString().toLowerCase(Locale.US);
        return Arrays.stream(CODE_EXTENSIONS).anyMatch(fileName::endsWith);
    }

    private boolean isGitFile(Path path) {
        // This is a plain substring test, so any path containing ".git" anywhere, such as a
        // .github folder, is treated as a Git file.
        return path.toString().contains(".git");
    }

    /**
     * Returns -1 for an unknown or already finished task, otherwise a time-based fraction from 0
     * to 1.
     */
    public Double getProgressBar(String taskId) {
        ProgressTask task = activeTasks.get(taskId);
        if (task == null) {
            return -1.0;
        }

        LocalDateTime now = LocalDateTime.now();

        /** 这里不完全准确，并不是每个文件更新耗时一样，需要动态计算 */
        LocalDateTime realEndTime = task.getStartTime()
                .plus(task.getEstimatedDurationSeconds(), ChronoUnit.SECONDS);
        long betweenNow = ChronoUnit.SECONDS.between(task.getRealStartTime(), now);
        long betweenTotal = ChronoUnit.SECONDS.between(task.getRealStartTime(), realEndTime);
        // Example: with 600 seconds between the task's start and its end and 150 seconds elapsed,
        // progress is 0.25; min caps it at 1.
        double progress = Math.min(1.0, betweenNow / (double) betweenTotal);

        if (progress >= 1.0) {
            // Once the estimate has run out the task is removed, so later calls with this ID
            // return -1.
            activeTasks.remove(taskId);
            log.info("task finished:{}", taskId);
        }
        // A start time in the future would give a negative value, which is reported as 0.
        return progress < 0 ? 0 : progress;
    }

}
