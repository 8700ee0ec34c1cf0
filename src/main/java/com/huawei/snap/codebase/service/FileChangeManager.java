/*
 * Keeps a per-project code index in step with the files on disk. A ProjectBoundTaskService runs
 * updateIndex on a fixed delay and on rebuild requests, and a Git listener calls rebuild when the
 * checked-out branch changes. updateIndex hashes each eligible text file and compares the hashes
 * with those in the file-info table. For new or changed files it parses chunks, creates embeddings
 * and replaces their records in the vector store and the table. After each delete or create step,
 * the total file count and the stored file count are sent to the chat view as progress.
 */
package com.huawei.snap.codebase.service;

import cn.hutool.core.collection.ListUtil;

import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessageGetType;
import com.huawei.snap.codebase.model.Chunk;
import com.huawei.snap.codebase.model.FileChangeType;
import com.huawei.snap.codebase.model.FileInfo;
import com.huawei.snap.codebase.model.ParsedFileResult;
import com.huawei.snap.codebase.util.AgentCodebaseUtil;
import com.huawei.snap.codebase.util.EmbeddingInfoDbUtil;
import com.huawei.snap.codebase.util.EmbeddingUtil;
import com.huawei.snap.codebase.util.FileInfoDbUtil;
import com.huawei.snap.codebase.util.FileParser;
import com.huawei.snap.codebase.util.HashUtil;
import com.huawei.snap.codebase.util.VectorStore;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.FileStatus;
import com.intellij.openapi.vcs.FileStatusManager;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import git4idea.GitUtil;
import git4idea.repo.GitRepository;
import git4idea.repo.GitRepositoryChangeListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileChangeManager {
    private static final Logger log = LoggerFactory.getLogger(FileChangeManager.class);
    private final Project project;
    private final FileStatusManager fileStatusManager;
    private final ProjectBoundTaskService taskService;
    // 当前分支
    private volatile String currentBranch;
    /**
     * Set by each scan and reported as the progress total; it stays 0 until the first scan, so
     * early progress messages show a total of 0.
     */
    private int totalFileCount = 0;
    /**
     * Files are parsed and stored in groups of this size, so results are saved after each group
     * rather than only at the end of a run.
     */
    private final static int PARSE_FILE_BATCH_SIZE = 10;
    /**
     * Upper bound on the number of chunks sent in one embedding call.
     */
    private final static int EMBEDDING_BATCH_SIZE = 100;

    public FileChangeManager(@NotNull Project project) {
        this.project = project;

        this.fileStatusManager = FileStatusManager.getInstance(project);
        // The index task first runs 3 seconds after creation and then 600 seconds after each run
        // ends; rebuild requests also wait 3 seconds.
        this.taskService = new ProjectBoundTaskService(project, this::updateIndex, 3, 600, "update codebase index");

        // The branch is read before the listener is attached so the first repository event is
        // compared against the real branch and not against null.
        this.currentBranch = this.getCurrentBranch();
        this.setupBranchListener();

    }

    /**
     * Debounced, so several calls within the delay lead to a single run.
     */
    public void rebuild() {
        this.taskService.triggerNow();
    }

    // 更新索引
    private void updateIndex() {
        if (!AgentCodebaseUtil.isEnabled()) {
            return;
        }

        log.info("[codebase] Start codebase indexing: " + this.project.getName());

        // 模型变化重新索引
        String oldModelId = EmbeddingInfoDbUtil.getModelId(this.project);
        String currentModelId = AgentCodebaseUtil.getModelId();

        // A null stored model id ends the run and is logged as a database error.
        if (oldModelId == null) {
            log.info("[codebase] Db error");
            return;
        }
        if (currentModelId == null) {
            log.info("[codebase] No model id");
            return;
        }

        // On a model change, stored chunks and file records are deleted with deleteAll set and the
        // new id is saved; the file list below is read after this, so the diff sees the result.
        if (!oldModelId.equals(currentModelId)) {
            this.deleteChunks(List.of(""), true);

            EmbeddingInfoDbUtil.setModelId(this.project, currentModelId);
        }

        // 从数据库中读取所有文件的hashCode
        List<FileInfo> oldFileInfoList = FileInfoDbUtil.getFileInfo(this.project);
        // 从项目中读取所有文件
        List<FileInfo> currentFileInfoList = this.readAllProjectFiles();

        // The total counts only the files that passed the scan filters, not every file in the
        // project.
        this.totalFileCount = currentFileInfoList.size();

        // 更新进度
        this.updateProgress();

        // Both maps are keyed by path relative to the project directory.
        Map<String, String> oldFileHashCodeMap = oldFileInfoList.stream()
                .collect(Collectors.toMap(FileInfo::getFilePath, FileInfo::getHashCode));
        Map<String, String> currentFileHashCodeMap = currentFileInfoList.stream()
                .collect(Collectors.toMap(FileInfo::getFilePath, FileInfo::getHashCode));

        // 变化的文件列表
        List<FileInfo> modifyFileInfoList = new ArrayList<>();
        // 需要删除的文件
        List<String> deleteFilePathList = new ArrayList<>();

        // Example: stored {a: h1, b: h2} and current {a: h1x, c: h3} mark a as MODIFY and c as
        // CREATE, and put b in the delete list; a file with an unchanged hash goes into neither
        // list.
        for (FileInfo fileInfo : currentFileInfoList) {
            String filePath = fileInfo.getFilePath();
            String hashCode = fileInfo.getHashCode();
            if (oldFileHashCodeMap.containsKey(filePath)) {
                if (!oldFileHashCodeMap.get(filePath).equals(hashCode)) {
                    fileInfo.setChangeType(FileChangeType.MODIFY);
                    modifyFileInfoList.add(fileInfo);
                }
            } else {
                fileInfo.setChangeType(FileChangeType.CREATE);
                modifyFileInfoList.add(fileInfo);
            }
        }
        // A stored path no longer produced by the scan is deleted, whether it was removed or is
        // now hidden, binary, ignored or blank.
        for (FileInfo fileInfo : oldFileInfoList) {
            String filePath = fileInfo.getFilePath();
            if (!currentFileHashCodeMap.containsKey(filePath)) {
                deleteFilePathList.add(filePath);
            }
        }

        // 删除被删除的文件
        this.deleteChunks(deleteFilePathList, false);
        log.info("[codebase] Delete files: " + deleteFilePathList.size());

        // 每10个文件解析一次
        for (List<FileInfo> batch : ListUtil.partition(modifyFileInfoList, PARSE_FILE_BATCH_SIZE)) {
            // Disposal is checked between batches, so a closed project stops after the current
            // batch and keeps the batches already stored.
            if (this.project.isDisposed()) {
                break;
            }
            List<ParsedFileResult> parsedFileResultList = FileParser.parseFiles(batch);
            // 过滤出不支持的文件
            Set<String> unsupportedFilePathSet = parsedFileResultList.stream()
                    .filter(parsedFileResult1 -> parsedFileResult1.getChunks().isEmpty())
                    .map(ParsedFileResult::getFilePath)
                    .collect(Collectors.toSet());

            // 所有解析之后的文件汇总成一个数组
            List<Chunk> chunkList = new ArrayList<>();
            // Chunks from every file in the batch are pooled, so one embedding call can cover
            // several files.
            for (ParsedFileResult parsedFileResult : parsedFileResultList) {
                chunkList.addAll(parsedFileResult.getChunks());
            }
            // 创建embedding
            for (List<Chunk> chunkBatch : ListUtil.partition(chunkList, EMBEDDING_BATCH_SIZE)) {
                // Example: 250 chunks lead to calls of 100, 100 and 50; chunks left without a
                // non-empty vector are dropped by the filter below.
                EmbeddingUtil.createEmbeddings(chunkBatch);
            }

            // 过滤未创建的向量
            List<Chunk> createChunkList = chunkList.stream()
                    .filter(chunk -> chunk.getVector() != null && chunk.getVector().length > 0)
                    .collect(Collectors.toList());

            // 向量创建成功的文件
            Set<String> successParsedFilePathSet = createChunkList.stream()
                    .map(Chunk::getFilePath)
                    .collect(Collectors.toSet());

            // 合并不支持的文件和向量创建成功的文件
            Set<String> insertedFilePathSet = Stream.concat(successParsedFilePathSet.stream(), unsupportedFilePathSet.stream())
                    .collect(Collectors.toSet());

            // Files that parsed to no chunks count as done and get a record without vectors, so
            // they are not parsed again until their hash changes. A file with only some chunks
            // embedded keeps just those chunks. A file with none embedded is left out, so its old
            // record stays and the next run retries it.
            List<String> insertedFilePathList = new ArrayList<>(insertedFilePathSet);

            // Only these files get a new record, and each record carries the hash from this scan.
            List<FileInfo> createFileInfoList = batch.stream()
                    .filter(fileInfoItem -> insertedFilePathSet.contains(fileInfoItem.getFilePath()))
                    .collect(Collectors.toList());

            // 导入文件和vector
            this.deleteChunks(insertedFilePathList, false);
            log.info("[codebase] Delete files: " + insertedFilePathList.size());

            // Runs after the delete above, so a modified file loses its previous chunks and record
            // before the new ones are saved.
            this.createChunks(createFileInfoList, createChunkList);
            log.info("[codebase] Create files: " + createFileInfoList.size());
            log.info("[codebase] Create chunks: " + createChunkList.size());

        }

        log.info("[codebase] End codebase indexing: " + this.project.getName());

    }


    /**
     * Removes vectors first, then file records, for the given paths or with deleteAll passed to
     * both; each call sends a progress update.
     */
    public void deleteChunks(List<String> deleteFilePathList, boolean deleteAll) {
        VectorStore.deleteChunks(this.project, deleteFilePathList, deleteAll);
        FileInfoDbUtil.deleteFileInfo(this.project, deleteFilePathList, deleteAll);
        // 更新进度
        this.updateProgress();
    }

    /**
     * Vectors are saved before file records, and progress counts file records, so the completed
     * count rises only after both writes.
     */
    public void createChunks(List<FileInfo> createFileInfoList, List<Chunk> createChunkList) {
        VectorStore.saveChunks(this.project, createChunkList);
        FileInfoDbUtil.createFileInfo(this.project, createFileInfoList);
        // 更新进度
        this.updateProgress();
    }

    /**
     * Example: 40 stored records out of 120 scanned files send total_file_count 120 and
     * complete_file_count 40.
     */
    private void updateProgress() {
        long completeFileCount = FileInfoDbUtil.getCount(this.project);

        // value
        JSONObject valueObj = new JSONObject();
        valueObj.put("total_file_count", this.totalFileCount);
        valueObj.put("complete_file_count", completeFileCount);

        // result
        JSONObject resultObj = new JSONObject();
        resultObj.put("type", ChatMessageGetType.RETURN_CODEBASE_PROGRESS.getType());
        resultObj.put("value", valueObj);

        ChatMessageManager.getInstance(this.project)
                .sendChatMessage(resultObj.toJSONString(), false, false);
    }

    private List<FileInfo> readAllProjectFiles() {
        List<FileInfo> fileInfos = new ArrayList<>();
        VirtualFile projectDir = this.project.getBaseDir();
        this.traverseDirectory(projectDir, projectDir, fileInfos);
        return fileInfos;
    }

    /**
     * Depth-first walk that skips every directory whose name starts with a dot at any depth, and
     * skips files that are invalid, binary, ignored by version control or blank.
     */
    private void traverseDirectory(VirtualFile directory, VirtualFile projectDir, List<FileInfo> fileInfos) {
        VirtualFile[] files = directory.getChildren();
        for (VirtualFile file : files) {
            // The path is null when the file is not under the project directory, and such entries
            // are skipped.
            String filePath = VfsUtilCore.getRelativePath(file, projectDir, '/');
            if (filePath == null) {
                continue;
            }
            // 目录
            if (file.isDirectory()) {
                // 排除隐藏目录
                if (!file.getName().startsWith(".")) {
                    traverseDirectory(file, projectDir, fileInfos);
                }
            } else {
                if (!file.isValid() || !file.exists()) continue;
                // 排除二进制文件
                if (file.getFileType().isBinary()) continue;
                // 排除被忽略文件
                if (this.fileStatusManager.getStatus(file) == FileStatus.IGNORED) continue;

                // The content is found again through the relative path; a failed read gives an
                // empty string, and the file is then skipped like a blank one.
                String content = readFileContent(this.project, filePath);
                if (content.isBlank()) {
                    continue;
                }

                // This hash of the content is the value updateIndex compares with the stored hash
                // to detect changes.
                FileInfo fileInfo = FileInfo.builder()
                        .filePath(filePath)
                        .content(content)
                        .hashCode(HashUtil.SHA256(content))
                        .build();

                fileInfos.add(fileInfo);
            }
        }
    }

    /**
     * PSI access needs a read action, and the AtomicReference carries the text out of the lambda;
     * a missing file, a file without PSI and any exception all give an empty string.
     */
    private static String readFileContent(Project project, String filePath) {
        VirtualFile baseDir = project.getBaseDir();
        VirtualFile file = baseDir.findFileByRelativePath(filePath);

        if (file == null || !file.exists()) {
            return "";
        } else {
            AtomicReference<String> content = new AtomicReference<>("");
            try {
                ReadAction.compute(() -> {
                    PsiFile psiFile = PsiManager.getInstance(project).findFile(file);
                    if (psiFile != null) {
                        content.set(psiFile.getText());
                    }
                    return null;
                });
            } catch (Exception e) {
                // 忽略
                content.set("");
            }
            return content.get();
        }
    }

    // 分支变化时更新索引
    private void setupBranchListener() {
        // Fires on any repository change, but only a switch to a different branch name that is not
        // null triggers a rebuild, so new commits on the same branch do not.
        this.project.getMessageBus().connect().subscribe(GitRepository.GIT_REPO_CHANGE, new GitRepositoryChangeListener() {
            @Override
            public void repositoryChanged(@NotNull GitRepository repository) {
                String newBranch = repository.getCurrentBranchName();
                if (newBranch != null && !newBranch.equals(currentBranch)) {
                    currentBranch = newBranch;
                    rebuild();
                }
            }
        });
    }

    /**
     * Uses the repository that owns the project file; returns null when there is none.
     */
    private String getCurrentBranch() {
        GitRepository repo = GitUtil.getRepositoryManager(this.project)
                .getRepositoryForFile(this.project.getProjectFile());
        return (repo != null) ? repo.getCurrentBranchName() : null;
    }

    /**
     * True between runs, including while a debounced rebuild is still waiting out its delay.
     */
    public boolean isNotRunning() {
        return this.taskService.isNotRunning();
    }


}
