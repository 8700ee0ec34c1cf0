/*
 * Keeps a separate Git repository per project under the user's home directory, with the project
 * folder itself as the work tree, so checkpoints can be recorded, compared and restored without
 * touching the project's own repository. createSnapshot creates that repository on first use,
 * rebuilds its exclude rules from the project's .git/info/exclude and the LFS lines in
 * .gitattributes, stages every change including deletions, and commits with a message carrying the
 * checkpoint id. Rollback, the whole-project diff and the single-file diff each find a checkpoint
 * by searching commit messages from HEAD for that id. The Project-based entry points run on the
 * application's pooled executor and report results as JSON chat messages through
 * ChatMessageManager, except the single-file diff, which opens an IDE diff window on the UI
 * thread.
 */
package com.huawei.snap.chat.service.shadowgit;

import com.alibaba.fastjson.JSON;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessageGetType;
import com.intellij.diff.DiffContentFactory;
import com.intellij.diff.DiffManager;
import com.intellij.diff.contents.DiffContent;
import com.intellij.diff.requests.SimpleDiffRequest;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.concurrency.AppExecutorUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jgit.api.AddCommand;
import org.eclipse.jgit.api.CommitCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.RmCommand;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.diff.RawTextComparator;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.MessageRevFilter;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.jgit.treewalk.FileTreeIterator;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.NotIgnoredFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shadow Git Service - Core component for checkpoint management
 */
public class ShadowGitService {
    private static final Logger log = LoggerFactory.getLogger(ShadowGitService.class);
    /**
     * Top-level folder under user.home; getShadowRepoPath adds "checkpoint", a 16-character
     * project hash and ".git" below it.
     */
    private static final String SHADOW_GIT_DIR = ".codemate";

    /**
     * Shared by every call of buildCommitMessage; the pattern gives a local-time stamp to the
     * second.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Returns the application-level service, so all open projects share one instance and one
     * dateFormat; per-project state exists only on disk, keyed by the project path string.
     */
    public static ShadowGitService getInstance() {
        return ApplicationManager.getApplication().getService(ShadowGitService.class);
    }

    /**
     * Creates a snapshot (checkpoint) of the project state.
     */
    public void createSnapshot(String projectPath, String checkpointId) throws IOException {
        // Derived from the path string alone, so reopening the same folder reaches the same shadow
        // repository.
        Path shadowRepoPath = getShadowRepoPath(projectPath);
        try {
            // Initialize shadow repository
            initShadowRepo(shadowRepoPath, projectPath);
            // initShadowRepo only creates the repository when its parent folder is missing, so
            // later calls simply open the existing one here. The exclude rules are written before
            // the add, because add consults info/exclude; addExcludeFile overwrites that file and
            // processGitAttributesForLfs then appends to it, so swapping the two calls would lose
            // the LFS patterns.
            try (Git git = Git.open(shadowRepoPath.toFile())) {
                //Merge the .git/info/exclude of the user repository
                excludeUserDotGitFiles(git, projectPath);
                // Process .gitattributes file for LFS patterns
                processGitAttributesForLfs(projectPath, shadowRepoPath);
                // Add all files to git
                AddCommand addCommand = git.add();
                // "." stages new and modified files across the whole project work tree while
                // honouring the exclude file, so the user's .git folder and LFS patterns stay out;
                // it does not stage removals of tracked files, which is why the status step
                // follows.
                addCommand.addFilepattern(".");
                addCommand.call();
                // 1. Handling deletion operations
                Status status = git.status().call();
                // Missing means tracked in the index but absent from disk, i.e. files deleted
                // since the previous checkpoint.
                Set<String> missingFiles = status.getMissing(); // 获取所有已删除文件
                // The rm command is only built when there are paths to give it.
                if (!missingFiles.isEmpty()) {
                    RmCommand rm = git.rm();
                    for (String file : missingFiles) {
                        rm.addFilepattern(file);
                    }
                    // The files are already gone from disk, so this only drops them from the
                    // index; the commit below then records the deletion.
                    rm.call(); // 标记删除文件
                }
                // Create commit message
                String fullCommitMessage = buildCommitMessage(checkpointId);
                CommitCommand commitCommand = git.commit();
                commitCommand.setMessage(fullCommitMessage);
                // The commit id is only logged; later lookups find the checkpoint through the
                // message text, not through this id.
                RevCommit commit = commitCommand.call();
                log.info("Checkpoint created successfully. messageId: {}, Commit ID: {}",
                        checkpointId, commit.getId().getName());
            }
        } catch (Exception e) {
            // Every failure, Git API errors included, is rethrown as IOException with the original
            // cause attached, so callers handle one checked type.
            log.error("Git operation failed for snapshot creation", e);
            throw new IOException("Failed to create checkpoint: " + e.getMessage(), e);
        }
    }

    /**
     * 回滚到指定的checkpoint
     */
    public boolean rollback(String projectPath, String checkpointId) throws GitAPIException, IOException {
        // Git.open fails if no snapshot was ever taken for this project; that failure ends in the
        // catch block below.
        Path shadowRepoPath = getShadowRepoPath(projectPath);
        try (Git git = Git.open(shadowRepoPath.toFile())) {
            // Yields the first commit reachable from HEAD whose message contains the id; when none
            // matches it returns null, the getName call below then throws, and the caller receives
            // an IOException.
            RevCommit targetCommit = findCommitByKeyword(git, checkpointId);

            // 先记录当前HEAD
            ObjectId originalHead = git.getRepository().resolve("HEAD");
            // 回滚HEAD指针
            git.reset()
                    .setMode(ResetCommand.ResetType.HARD)
                    .setRef(targetCommit.getName())
                    .call();
            // 清理未跟踪的文件
            git.clean()
                    .setCleanDirectories(true)
                    .setForce(true)
                    .call();
            // Moves HEAD back to the commit recorded before the hard reset without touching index
            // or files. Example: with checkpoints A, B, C and a rollback to A, the files and index
            // hold A while HEAD stays on C, so B and C remain reachable and the next snapshot
            // commits A's content as a new commit D on top of C.
            git.reset()
                    .setMode(ResetCommand.ResetType.SOFT)
                    .setRef(originalHead.getName())
                    .call();
            log.info("Rollback successful to checkpoint: {} (commit: {})",
                    checkpointId, targetCommit.getName());

            // Only true is returned; every failure leaves through the IOException below.
            return true;

        } catch (Exception e) {
            log.error("Failed to rollback to checkpoint: {}", checkpointId, e);
            throw new IOException("Failed to rollback: " + e.getMessage(), e);
        }
    }

    /**
     * Initialize shadow repository
     */
    private void initShadowRepo(Path shadowRepoPath, String projectPath) throws GitAPIException, IOException {
        // The per-project hash folder; its existence is the only test for initialisation, so if it
        // exists without a repository inside, init is skipped and the later Git.open fails.
        Path upperPath = shadowRepoPath.getParent();
        // The repository metadata lives under the user's home while the project folder is the work
        // tree, so the project's own .git is only read, for its exclude rules.
        File gitDir = shadowRepoPath.toAbsolutePath().toFile();
        File workTreeDir = new File(projectPath).getAbsoluteFile(); // 用户项目根目录
        if (!Files.exists(upperPath)) {
            Files.createDirectories(upperPath);
            // 初始化影子仓库
            Git.init()
                    .setGitDir(gitDir)       // 指定 .git 的存放位置（影子仓库目录）
                    .setDirectory(workTreeDir)  // 指定工作区为用户项目根目录
                    .call();
            // Configure the shadow repository to disable GPG signature
            try (Git git = Git.open(shadowRepoPath.toFile())) {
                // Repository-level settings take precedence over the user's global Git config, so
                // a global signing setting or identity does not apply to checkpoint commits.
                disableGpgSignature(git);
                setGitUserName(git);
            }

            // Logs the hash folder rather than the .git folder inside it.
            log.info("Shadow repository initialized at: {}", upperPath);
        }
    }

    /**
     * Disable GPG signature for the shadow repository
     */
    private void disableGpgSignature(Git git) throws IOException {
        StoredConfig config = git.getRepository().getConfig();
        config.setBoolean("commit", null, "gpgsign", false);
        // Changes to StoredConfig reach the config file on disk only through save.
        config.save();
        log.info("GPG signature disabled for shadow repository");
    }

    private void setGitUserName(Git git) throws IOException {
        StoredConfig config = git.getRepository().getConfig();

        // 配置自定义用户名和邮箱
        String userName = "codeAgent";
        config.setString("user", null, "name", userName);
        // The host part comes from the COMPUTERNAME environment variable; when that is unset,
        // string concatenation inserts the text "null".
        String userEmail = "codeagent@" + System.getenv("COMPUTERNAME") + ".local";
        config.setString("user", null, "email", userEmail);
        // 禁用引用路径转义
        config.setBoolean("core", null, "quotePath", false);
        config.save();
        log.info("Git user configured as: {} <{}>", userName, userEmail);
    }

    /**
     * 将用户项目的 .git/info/exclude 文件内容同步到影子Git仓库
     */
    private void excludeUserDotGitFiles(Git git, String projectPath) {
        // Failures are logged and swallowed, so the snapshot proceeds with whatever exclude file
        // is already on disk.
        Path projectDir = Paths.get(projectPath);
        try {
            addExcludeFile(git, projectDir);
        } catch (IOException e) {
            log.warn("Failed to sync exclude files for project: {}", projectDir, e);
        }

    }

    private void addExcludeFile(Git git, Path projectDir) throws IOException {
        // Only the project's private exclude file is read; .gitignore files are applied by Git
        // directly because they sit in the shared work tree.
        Path userExcludeFile = projectDir.resolve(".git/info/exclude");
        // getDirectory is the shadow gitDir, so this resolves to the shadow repository's own
        // info/exclude.
        Path shadowExcludeFile = git.getRepository().getDirectory().toPath().resolve("info/exclude");

        try {
            // Stays empty when the user has no exclude file, which skips the synced block below.
            String userExcludeContent = "";
            if (Files.exists(userExcludeFile)) {
                userExcludeContent = Files.readString(userExcludeFile, StandardCharsets.UTF_8);
            }
            // 构建要写入影子仓库的内容
            StringBuilder shadowExcludeContent = new StringBuilder();
            if (!userExcludeContent.isEmpty()) {
                shadowExcludeContent.append("# Synced from user project .git/info/exclude\n");
                shadowExcludeContent.append(userExcludeContent);
                // Ensures the first added rule starts on its own line rather than joining the
                // user's last line.
                if (!userExcludeContent.endsWith("\n")) {
                    shadowExcludeContent.append("\n");
                }
            }
            // 添加基础规则和额外规则
            shadowExcludeContent.append("# Additional rules for shadow git\n");
            shadowExcludeContent.append("# Exclude user's .git directory\n");
            // A pattern without a slash matches an entry named .git at any depth, so nested
            // repositories' .git folders are excluded too.
            shadowExcludeContent.append(".git\n");
            // 确保影子仓库的 .git/info 目录存在
            Files.createDirectories(shadowExcludeFile.getParent());
            // 写入影子仓库的 exclude 文件（覆盖原有内容）
            Files.writeString(shadowExcludeFile, shadowExcludeContent.toString(), StandardCharsets.UTF_8);
            log.info("Successfully synced exclude files: user -> shadow git");
        } catch (Exception e) {
            log.error("Failed to sync exclude files", e);
            // Rethrown to excludeUserDotGitFiles, which logs it again and lets the snapshot
            // continue.
            throw e;
        }
    }


    /**
     * 从项目根目录的.gitattributes文件中提取LFS模式，写入影子仓库的`info/exclude`文件
     */
    private void processGitAttributesForLfs(String projectPath, Path shadowRepoPath) throws IOException {
        // 项目根目录的.gitattributes文件路径
        Path projectGitAttributes = Paths.get(projectPath, ".gitattributes");
        // 影子仓库目录下的 info/exclude 文件
        Path shadowExcludeFile = shadowRepoPath.resolve("info").resolve("exclude");

        // Only the .gitattributes in the project root is read; ones in subfolders are not.
        if (Files.exists(projectGitAttributes)) {
            // 读取.gitattributes文件内容
            String gitAttributesContent = Files.readString(projectGitAttributes, StandardCharsets.UTF_8);

            // 提取LFS模式（包含filter=lfs或diff=lfs的行）
            String lfsPattern = extractLfsPattern(gitAttributesContent);

            // extractLfsPattern returns an empty string rather than null when nothing qualifies,
            // so the empty check is what skips the write.
            if (lfsPattern != null && !lfsPattern.isEmpty()) {
                String excludeContent = "# LFS patterns from project .gitattributes\n" + lfsPattern + "\n";

                // 检查info/exclude文件是否存在，如果存在则追加，否则创建
                if (Files.exists(shadowExcludeFile)) {
                    String existingContent = Files.readString(shadowExcludeFile, StandardCharsets.UTF_8);
                    // Checks for the whole newline-joined block; since addExcludeFile truncated
                    // the file moments earlier, this normally succeeds and the block is added once
                    // per snapshot.
                    if (!existingContent.contains(lfsPattern)) {
                        // 追加LFS模式
                        Files.write(shadowExcludeFile, excludeContent.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                        log.info("Added LFS pattern to .git exclude file");
                    }
                } else {
                    // 创建info/exclude文件
                    Files.write(shadowExcludeFile, excludeContent.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE);
                    log.info("Created .git exclude file with LFS patterns");
                }
            }
        }
    }

    /**
     * 提取LFS模式
     */
    private String extractLfsPattern(String gitAttributesContent) {
        // 查找包含filter=lfs或diff=lfs的行，提取文件路径模式
        String[] lines = gitAttributesContent.split("\n");
        // Patterns are joined by newlines with no trailing newline; the caller adds the final one.
        StringBuilder lfsPatterns = new StringBuilder();

        for (String line : lines) {
            // Trimming also strips the carriage return left on each line of a CRLF file, since the
            // split is only on "\n".
            line = line.trim();
            // 跳过注释和空行
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }

            // 检查是否包含LFS相关配置
            if (line.toLowerCase(Locale.ROOT).contains("filter=lfs") || line.toLowerCase(Locale.ROOT).contains("diff=lfs")) {
                // 提取文件路径模式（第一个空格前的部分）
                String[] parts = line.split("\\s+");
                // The first whitespace-separated token is the path pattern; for "*.psd filter=lfs
                // diff=lfs merge=lfs -text" it yields "*.psd". The attribute check above is
                // case-insensitive and matches anywhere in the line, so "*.bin diff=lfs" also
                // counts.
                if (parts.length > 0) {
                    String pattern = parts[0].trim();
                    // 跳过注释和空字符串
                    if (!pattern.isEmpty() && !pattern.startsWith("#")) {
                        if (lfsPatterns.length() > 0) {
                            lfsPatterns.append("\n");
                        }
                        lfsPatterns.append(pattern);
                    }
                }
            }
        }

        // Empty when no line qualifies, for example when the file holds only comments.
        return lfsPatterns.toString();
    }

    /**
     * 根据关键字匹配 commit（commit 信息包含 keyword）
     *
     * @param git     Git对象
     * @param keyword 搜索关键词
     */
    private RevCommit findCommitByKeyword(Git git, String keyword) {
        RevCommit targetCommit = null;
        // The walk starts at HEAD and follows parents, so with several matches the first one it
        // yields is returned. Matching is on a substring of the whole message: an id "12" can also
        // match a message whose timestamp contains 12.
        try (RevWalk walk = new RevWalk(git.getRepository())) {
            // In a repository without commits, HEAD does not resolve and parseCommit fails, which
            // lands in the catch block.
            walk.markStart(walk.parseCommit(git.getRepository().resolve("HEAD")));
            walk.setRevFilter(MessageRevFilter.create(keyword)); // 关键字匹配 commit message
            for (RevCommit commit : walk) {
                targetCommit = commit;
                break;
            }
            if (targetCommit == null) {
                // Caught just below, so callers receive null instead of this exception.
                throw new IllegalArgumentException("No checkpoint found for checkpointId: " + keyword);
            }
        } catch (Exception e) {
            log.error("Failed to find commit for checkpointId: checkpointId : {}  exception: {}", keyword, e);
        }
        // Null whenever no commit matched or the walk failed.
        return targetCommit;
    }

    /**
     * Build commit message
     */
    private String buildCommitMessage(String messageId) {
        // Uses the shared formatter in the JVM's default time zone.
        String timestamp = dateFormat.format(new Date());
        // For message id "abc" this gives "Checkpoint: abc - " followed by the timestamp;
        // findCommitByKeyword later searches these messages for the id.
        return String.format("Checkpoint: %s - %s", messageId, timestamp);
    }

    /**
     * Count files in a commit
     */
    private int countFilesInCommit(Git git, RevCommit commit) throws Exception {
        try (TreeWalk treeWalk = new TreeWalk(git.getRepository())) {
            // Walks the commit's full tree, not just the files changed by that commit.
            treeWalk.addTree(commit.getTree());
            // Recursive mode descends into subfolders and yields only leaf entries, so folders
            // themselves are not counted.
            treeWalk.setRecursive(true);

            int count = 0;
            while (treeWalk.next()) {
                count++;
            }
            return count;
        }
    }

    /**
     * Get shadow repository path
     */
    public Path getShadowRepoPath(String projectPath) {
        String projectHash = calculateProjectHash(projectPath);
        String userHome = System.getProperty("user.home");
        // Example layout: user.home, then SHADOW_GIT_DIR, "checkpoint", the 16-character hash, and
        // ".git".
        return Paths.get(userHome, SHADOW_GIT_DIR, "checkpoint", projectHash, ".git");
    }

    /**
     * Calculate SHA256 hash of project path
     */
    private String calculateProjectHash(String projectPath) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(projectPath.getBytes(StandardCharsets.UTF_8));
            // A SHA-256 digest is 32 bytes, 64 hex characters; the first 16 are kept.
            return bytesToHex(hash).substring(0, 16);
        } catch (NoSuchAlgorithmException e) {
            log.warn("SHA-256 not available, using UUID fallback");
            // A UUID string starts with 8 hex digits, a hyphen, 4 hex digits, a hyphen, so these
            // 16 characters hold 14 hex digits and two hyphens.
            return UUID.nameUUIDFromBytes(projectPath.getBytes(StandardCharsets.UTF_8)).toString().substring(0, 16);
        }
    }

    private String bytesToHex(byte[] bytes) {
        StringBuilder hexString = new StringBuilder();
        for (byte b : bytes) {
            // Masking turns a signed byte into 0 to 255: byte -1 becomes "ff", and 10 becomes "a",
            // which the check below pads to "0a".
            String hex = Integer.toHexString(0xff & b);
            if (hex.length() == 1) {
                hexString.append('0');
            }
            hexString.append(hex);
        }
        return hexString.toString();
    }

    public void createCheckpoint(Project project, String checkpointId) {
        // Blank ids return at once and no chat message is sent.
        if (StringUtils.isBlank(checkpointId)) {
            return;
        }
        // Runs the snapshot off the calling thread; only success sends a reply, while failures are
        // just logged, so the UI gets no message for them.
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            try {
                String projectPath = project.getBasePath();
                createSnapshot(projectPath, checkpointId);
                ChatMessage chatMessage = new ChatMessage();
                // The value is itself a JSON string nested inside the outer message JSON.
                chatMessage.setType(ChatMessageGetType.CREATE_CHECKPOINT.getType());
                chatMessage.setValue(JSON.toJSONString(Map.of(
                        "checkpointId", checkpointId,
                        "isSuccess", true
                )));
                ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(chatMessage), false, false);
            } catch (Exception e) {
                log.error("Failed to create checkpoint", e);
            }
        });
    }

    public void getFileDetailDiff(Project project, String checkpointId, String fileName) {
        // The checkpoint id and file name are not checked here; any failure, a mistyped name
        // included, is only logged.
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            try {
                String projectPath = project.getBasePath();
                Path shadowRepoPath = getShadowRepoPath(projectPath);
                showFileDiffInIDEA(project, shadowRepoPath, checkpointId, fileName);
            } catch (Exception e) {
                log.error("Failed to show file detail diff in IDEA", e);
            }
        });
    }

    public void getCheckpointDiff(Project project, String checkpointId) {
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            try {
                // Checked inside the task so that a blank id also produces the failure reply
                // below.
                if (StringUtils.isBlank(checkpointId)) {
                    throw new IllegalArgumentException("checkPointId can not be null");
                }
                String projectPath = project.getBasePath();
                Path shadowRepoPath = getShadowRepoPath(projectPath);
                try (Git shadowGit = Git.open(shadowRepoPath.toFile())) {
                    RevCommit targetCommit = findCommitByKeyword(shadowGit, checkpointId);
                    // Already a JSON string, so it ends up nested as text inside the value JSON.
                    String diffJson = calculateDiffWithWorkingDirectory(shadowGit, targetCommit);
                    ChatMessage chatMessage = new ChatMessage();
                    chatMessage.setType(ChatMessageGetType.GET_CHECKPOINT_DIFF.getType());
                    // On success "message" carries the matched commit hash; on failure it carries
                    // the error text.
                    chatMessage.setValue(JSON.toJSONString(Map.of(
                            "checkpointId", checkpointId,
                            "isSuccess", true,
                            "diff", diffJson,
                            "message", targetCommit.getName()
                    )));
                    ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(chatMessage), false, false);
                }
            } catch (Exception e) {
                log.error("Failed to get checkpoint diff check, msg: {}", e.getMessage(), e);
                // 发送错误响应
                ChatMessage chatMessage = new ChatMessage();
                chatMessage.setType(ChatMessageGetType.GET_CHECKPOINT_DIFF.getType());
                // The failure reply keeps the same keys as the success reply, with an empty diff.
                chatMessage.setValue(JSON.toJSONString(Map.of(
                        "checkpointId", checkpointId,
                        "isSuccess", false,
                        "diff", "",
                        "message", "Failed to get diff: " + e.getMessage()
                )));
                ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(chatMessage), false, false);
            }
        });
    }


    public void rollbackToCheckpoint(Project project, String checkpointId) {
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            try {
                String projectPath = project.getBasePath();
                // Returns true or throws, so failures always take the catch branch.
                boolean isSuccess = rollback(projectPath, checkpointId);
                // Marks the project folder dirty and refreshes it asynchronously and recursively,
                // so open editors pick up files the hard reset rewrote on disk.
                if (isSuccess) {
                // 尝试刷新VFS
                    VfsUtil.markDirtyAndRefresh(true, true, true, project.getBaseDir());
                }
                Map<String, Object> resultData = new HashMap<>();
                resultData.put("checkpointId", checkpointId);
                resultData.put("isSuccess", isSuccess);
                resultData.put("message", isSuccess ? "Rollback success" : "Rollback failed");
                ChatMessage chatMessage = new ChatMessage();
                chatMessage.setType(ChatMessageGetType.ROLLBACK_TO_CHECKPOINT.getType());
                chatMessage.setValue(JSON.toJSONString(resultData));
                ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(chatMessage), false, false);
            } catch (Exception e) {
                log.error("Failed to rollback to checkpoint", e);
                ChatMessage chatMessage = new ChatMessage();
                chatMessage.setType(ChatMessageGetType.ROLLBACK_TO_CHECKPOINT.getType());
                // The failure reply carries no checkpointId, unlike the success reply.
                chatMessage.setValue(JSON.toJSONString(Map.of(
                        "isSuccess", false,
                        "message", "Failed to rollback: " + e.getMessage()
                )));
                ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(chatMessage), false, false);
            }
        });
    }

    /**
     * Compares the checkpoint's tree with the files on disk, not with the index, and always
     * returns a JSON object with hasChanges, changedFiles and diff.
     */
    private String calculateDiffWithWorkingDirectory(Git shadowGit, RevCommit targetCommit) {
        try {
            try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    DiffFormatter diffFormatter = new DiffFormatter(outputStream)) {
                // 设置DiffFormatter
                diffFormatter.setRepository(shadowGit.getRepository());
                diffFormatter.setDiffComparator(RawTextComparator.DEFAULT);
                diffFormatter.setDetectRenames(true);
                // Index 0 is the first tree passed to scan, the FileTreeIterator, so on-disk files
                // matched by the exclude rules are dropped.
                diffFormatter.setPathFilter(new NotIgnoredFilter(0));
                // 比较目标commit和工作目录
                CanonicalTreeParser treeParser = new CanonicalTreeParser();
                try (ObjectReader reader = shadowGit.getRepository().newObjectReader()) {
                    // 解析目标commit的树
                    treeParser.reset(reader, targetCommit.getTree().getId());
                }
                // 比较目标commit和工作目录
                List<DiffEntry> diffEntries = diffFormatter.scan(new FileTreeIterator(shadowGit.getRepository()),
                        treeParser);
                // Working tree first and commit second makes the disk the old side and the
                // checkpoint the new side, so lines added since the checkpoint appear as removals
                // and a file created since then shows as deleted.
                if (diffEntries.isEmpty()) {
                    Map<String, Object> result = new HashMap<>();
                    result.put("hasChanges", false);
                    result.put("changedFiles", 0);
                    result.put("diff", "");
                    return JSON.toJSONString(result);
                }
                // 格式化diff
                diffFormatter.format(diffEntries);
                // DiffFormatter wrote the patch into outputStream during format, which is read
                // back here as UTF-8.
                String diffContent = outputStream.toString(StandardCharsets.UTF_8.name());
                // 清理 "No newline at end of file" 标记
                String cleanDiffContent = diffContent.replaceAll("(?m)^\\\\ No newline at end of file\\r?\\n?", "");
                Map<String, Object> result = new HashMap<>();
                result.put("hasChanges", true);
                // Counts diff entries; with rename detection a renamed file counts once, not as a
                // delete plus an add.
                result.put("changedFiles", diffEntries.size());
                result.put("diff", cleanDiffContent);
                return JSON.toJSONString(result);
            }
        } catch (Exception e) {
            // Any error is reported as "no changes", so callers cannot tell a failure from a clean
            // work tree by this result.
            log.error("Failed to calculate diff with working directory", e);
            Map<String, Object> errorResult = new HashMap<>();
            errorResult.put("hasChanges", false);
            errorResult.put("changedFiles", 0);
            errorResult.put("diff", "");
            return JSON.toJSONString(errorResult);
        }
    }

    /**
     * 从指定commit中获取文件内容
     */
    private String getFileContentFromCommit(Git git, RevCommit commit, String fileName) throws IOException {
        // Scans the whole tree linearly; fileName must equal the repository-relative path with
        // forward slashes, such as "src/Main.java", or no match is found.
        try (TreeWalk treeWalk = new TreeWalk(git.getRepository())) {
            treeWalk.addTree(commit.getTree());
            treeWalk.setRecursive(true);
            while (treeWalk.next()) {
                if (treeWalk.getPathString().equals(fileName)) {
                    ObjectId objectId = treeWalk.getObjectId(0);
                    ObjectLoader loader = git.getRepository().open(objectId);
                    // Bytes are decoded as UTF-8 whatever the file's actual encoding.
                    return new String(loader.getBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        // Null when the path does not exist in that commit, for example a file created after the
        // checkpoint.
        return null;
    }

    /**
     * 在IDEA中显示checkpoint与当前文件的差异
     */
    private void showFileDiffInIDEA(Project project, Path shadowRepoPath, String checkpointId, String fileName)
            throws IOException {
        try (Git git = Git.open(shadowRepoPath.toFile())) {
            // 找到checkpoint对应的commit
            RevCommit targetCommit = findCommitByKeyword(git, checkpointId);
            // 找到IDEA中的当前文件
            VirtualFile currentFile = findVirtualFileInProject(project, fileName);
            // 从checkpoint中获取文件内容
            String commitContent = getFileContentFromCommit(git, targetCommit, fileName);
            // Fails only when the file is absent on both sides; a side missing on only one side is
            // shown as empty content.
            if (commitContent == null && currentFile == null) {
                throw new IllegalArgumentException("FileName incorrect: " + fileName);
            }
            // 显示diff
            showDiffWithSimpleDiffRequest(project, currentFile, commitContent, checkpointId);
        }
    }

    /**
     * 使用SimpleDiffRequest显示文件差异
     */
    private void showDiffWithSimpleDiffRequest(Project project, VirtualFile currentFile,
            String commitContent, String checkpointId) {
        // showDiffWithSimpleDiffRequest is reached from a pooled background thread, so the diff
        // window is opened later on the UI thread.
        ApplicationManager.getApplication().invokeLater(() -> {
            try {
                // 创建左侧内容（当前文件）
                DiffContent currentContent = currentFile == null
                        ? DiffContentFactory.getInstance().createEmpty()
                        : DiffContentFactory.getInstance().create(project, currentFile);
                // 创建右侧内容（checkpoint中的文件）
                DiffContent
                        checkpointContent =
                        commitContent == null || commitContent.trim().isEmpty()
                                ? DiffContentFactory.getInstance().createEmpty()
                                : DiffContentFactory.getInstance().create(project, commitContent);

                // 创建diff请求
                String title = "Checkpoint '" + checkpointId + "' vs Current File";
                // The current file is the left pane and the checkpoint the right; checkpoint
                // content that is null or only whitespace is shown as an empty document.
                SimpleDiffRequest diffRequest = new SimpleDiffRequest(
                        title,
                        currentContent,
                        checkpointContent,
                        "Current Version",
                        "Checkpoint Version"
                );
                // 显示diff
                DiffManager.getInstance().showDiff(project, diffRequest);
                log.info("Successfully displayed diff for checkpoint: {}", checkpointId);
            } catch (Exception e) {
                // Errors on the UI thread are only logged; nothing is reported back to the chat.
                log.error("Failed to show diff between checkpoint and current file", e);
            }
        });
    }

    /**
     * 在项目中查找文件
     */
    private VirtualFile findVirtualFileInProject(Project project, String fileName) {
        try {
            // 尝试从项目根目录查找文件
            String filePath = project.getBasePath() + "/" + fileName;
            // Refreshes the virtual file system for this one path before the lookup, so a file
            // written since the last refresh is found; a path that does not exist gives null.
            return LocalFileSystem.getInstance().refreshAndFindFileByPath(filePath);
        } catch (Exception e) {
            log.info("Failed to find VirtualFile for {}: {}", fileName, e.getMessage(), e);
            return null;
        }
    }
}
