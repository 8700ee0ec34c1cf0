/*
 * Uses JGit to collect the differences between the local master branch and the repository found at
 * workingDirectory/.git. compareWithMasterBranch returns a flat DiffEntry list: the tree diff from
 * master to HEAD, kept only for .java paths, followed by status entries wrapped as GitDiffResult
 * objects. getCompleteWorkingDirectoryDiff instead fills the four path lists of one GitDiffResult.
 * It takes paths from the working-tree status first, then from the same tree diff, and skips any
 * path already listed under the same change type. An instance therefore serves either as a
 * single-path DiffEntry or as a container that sorts paths by change type.
 */
package com.huawei.codemate.codebase.service;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.jgit.util.io.DisabledOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GitDiffResult
 *
 */
public class GitDiffResult extends DiffEntry {
    private static final Logger log = LoggerFactory.getLogger(GitDiffResult.class);

    /**
     * Each list takes paths in the order addFile is called and keeps duplicates, so a path that
     * status reports as both changed and modified appears twice in modifiedFiles.
     */
    @Getter
    private List<String> addedFiles = new ArrayList<>();

    @Getter
    private List<String> modifiedFiles = new ArrayList<>();

    @Getter
    private List<String> deletedFiles = new ArrayList<>();

    @Getter
    private List<String> renamedFiles = new ArrayList<>();

    /**
     * Only the two-argument constructor sets this, and it serves as both the old and the new path;
     * objects built with the no-arg constructor leave it null.
     */
    private String filePath;

    public GitDiffResult() {
        super();
    }

    /**
     * Extensions are compared after lowercasing, so with java as the only entry, Foo.JAVA counts
     * as code and Foo.kt does not.
     */
    private static final Set<String> CODE_FILE_EXTENSIONS = new HashSet<>(Arrays.asList(
            "java"
    ));

    /**
     * Writes the inherited changeType field directly so the overridden getters can report it;
     * addStatusDiffEntries uses this to wrap status paths as DiffEntry objects.
     */
    public GitDiffResult(DiffEntry.ChangeType changeType, String filePath) {
        this.changeType = changeType;
        this.filePath = filePath;
    }

    @Override
    public DiffEntry.ChangeType getChangeType() {
        return changeType;
    }

    @Override
    public String getOldPath() {
        // The side that does not exist is reported as /dev/null, the marker JGit's own entries
        // use: an ADD has no old path, a DELETE has no new path, and every other type reports
        // filePath on both sides.
        return changeType == ChangeType.ADD ? "/dev/null" : filePath;
    }

    @Override
    public String getNewPath() {
        return changeType == ChangeType.DELETE ? "/dev/null" : filePath;
    }

    /**
     * Puts the path into the list for its type; COPY and any other type fall to default and are
     * dropped without error.
     */
    public void addFile(ChangeType changeType, String filePath) {
        switch (changeType) {
            case ADD:
                addedFiles.add(filePath);
                break;
            case MODIFY:
                modifiedFiles.add(filePath);
                break;
            case DELETE:
                deletedFiles.add(filePath);
                break;
            case RENAME:
                renamedFiles.add(filePath);
                break;
            default:
                break;
        }
    }

    /**
     * compareWithMasterBranch
     *
     * @param workingDirectory workingDirectory
     * @return List of DiffEntry
     * @throws Exception Exception
     */
    public List<DiffEntry> compareWithMasterBranch(String workingDirectory) throws Exception {
        // processedFiles starts empty, so in step 3 it only stops a path from an earlier status
        // set being added again; it does not check the entries produced in step 2.
        GitDiffResult result = new GitDiffResult();
        Set<String> processedFiles = new HashSet<>();

        // The git directory is taken as workingDirectory/.git directly, with no search in parent
        // folders.
        Repository repository = new FileRepositoryBuilder()
                .setGitDir(new File(workingDirectory, ".git"))
                .build();

        // new Git(repository) does not take ownership of the repository, so the finally block
        // closes it; try-with-resources only releases the Git wrapper.
        try (Git git = new Git(repository)) {
            // Only a local branch named master is looked up; if it is absent, the method logs and
            // returns an empty list instead of throwing.
            ObjectId masterCommitId = repository.resolve("refs/heads/master");
            if (masterCommitId == null) {
                log.error("Master branch not found");
                return new ArrayList<>();
            }

            // Status is computed once and shared by steps 1 and 3, so both read the same snapshot
            // of the index and working tree.
            Status status = git.status().call();

            // 1: 处理本地修改
            processUnstagedChanges(result, status);

            // 2: 获取 HEAD 与 master 的差异
            List<DiffEntry> diffEntries = processStagedChanges(result, repository, masterCommitId);

            // 3: 处理状态中未覆盖的文件（作为补充）
            addStatusDiffEntries(diffEntries, processedFiles, status);

            return diffEntries;
        } finally {
            repository.close();
        }
    }

    /**
     * Adds one entry per .java status path, checking the sets in a fixed order: added, changed,
     * removed, modified, missing. The first set that lists a path decides its type, so a file that
     * is both changed and modified becomes one MODIFY, and one that is both added and modified
     * becomes ADD.
     */
    private static void addStatusDiffEntries(List<DiffEntry> diffEntries, Set<String> processedFiles,
                                             Status status) {
        // Add added files
        for (String added : status.getAdded()) {
            if (isCodeFile(added) && !processedFiles.contains(added)) {
                diffEntries.add(new GitDiffResult(ChangeType.ADD, added));
                processedFiles.add(added);
            }
        }

        // Add changed files
        for (String changed : status.getChanged()) {
            if (isCodeFile(changed) && !processedFiles.contains(changed)) {
                diffEntries.add(new GitDiffResult(ChangeType.MODIFY, changed));
                processedFiles.add(changed);
            }
        }

        // Add removed files
        for (String removed : status.getRemoved()) {
            if (isCodeFile(removed) && !processedFiles.contains(removed)) {
                diffEntries.add(new GitDiffResult(ChangeType.DELETE, removed));
                processedFiles.add(removed);
            }
        }

        // Add modified files (not staged)
        for (String modified : status.getModified()) {
            if (isCodeFile(modified) && !processedFiles.contains(modified)) {
                diffEntries.add(new GitDiffResult(ChangeType.MODIFY, modified));
                processedFiles.add(modified);
            }
        }

        // Add missing files
        for (String missing : status.getMissing()) {
            if (isCodeFile(missing) && !processedFiles.contains(missing)) {
                diffEntries.add(new GitDiffResult(ChangeType.DELETE, missing));
                processedFiles.add(missing);
            }
        }
    }

    /**
     * Example: src/Main.JAVA gives main.java with the last dot at index 4, so the extension is
     * java and the result is true. Makefile has no dot and foo. ends in one, so both return false.
     * Only the last extension counts, so a.java.bak is false.
     */
    private static boolean isCodeFile(String filePath) {
        if (filePath == null || filePath.isEmpty()) {
            return false;
        }

        // get file extension
        String fileName = new File(filePath).getName().toLowerCase(Locale.US);
        int lastDotIndex = fileName.lastIndexOf('.');
        if (lastDotIndex == -1 || lastDotIndex == fileName.length() - 1) {
            return false;
        }
        String extension = fileName.substring(lastDotIndex + 1);
        return CODE_FILE_EXTENSIONS.contains(extension);
    }

    /**
     * Records the modified, added and missing status paths into result in that order, with no
     * extension filter.
     */
    private static void processUnstagedChanges(GitDiffResult result, Status status) {
        // 处理修改的文件
        for (String modified : status.getModified()) {
            result.addFile(ChangeType.MODIFY, modified);
        }
        // 处理新增的文件
        for (String added : status.getAdded()) {
            result.addFile(ChangeType.ADD, added);
        }
        // 处理已删除的文件
        for (String missing : status.getMissing()) {
            result.addFile(ChangeType.DELETE, missing);
        }
    }

    /**
     * Compares master's tree as the old side with the HEAD commit's tree as the new side, so ADD
     * means present in HEAD but not in master; index and working-tree changes are not part of this
     * diff.
     */
    private static List<DiffEntry> processStagedChanges(GitDiffResult result, Repository repository,
                                                        ObjectId masterCommitId)
            throws IOException {
        try (RevWalk revWalk = new RevWalk(repository)) {
            RevCommit masterCommit = revWalk.parseCommit(masterCommitId);
            RevTree masterTree = masterCommit.getTree();

            // This is null when HEAD has no commit, and in that case the new-side parser is never
            // reset.
            ObjectId indexTreeId = repository.resolve("HEAD^{tree}");
            RevTree indexTree = null;
            if (indexTreeId != null) {
                indexTree = revWalk.parseTree(indexTreeId);
            }

            // 准备 Tree迭代器
            CanonicalTreeParser masterTreeParser = new CanonicalTreeParser();
            masterTreeParser.reset(repository.newObjectReader(), masterTree);

            CanonicalTreeParser indexTreeParser = new CanonicalTreeParser();
            if (indexTree != null) {
                indexTreeParser.reset(repository.newObjectReader(), indexTree);
            }

            // 使用 DiffFormatter 获取 HEAD 与 master 的差异
            try (DiffFormatter diffFormatter = new DiffFormatter(DisabledOutputStream.INSTANCE)) {
                diffFormatter.setRepository(repository);
                // DisabledOutputStream throws away formatter output; scan only produces the entry
                // list, not patch text.
                List<DiffEntry> diffs = diffFormatter.scan(masterTreeParser, indexTreeParser);
                // An entry is kept if either side is a .java path. For an ADD the old side is
                // /dev/null, so the new path decides, and a rename from A.txt to B.java is kept.
                return diffs.stream()
                        .filter(diffEntry -> isCodeFile(diffEntry.getNewPath())
                                             || isCodeFile(diffEntry.getOldPath()))
                        .collect(Collectors.toList());
            }
        }
    }

    /**
     * Static variant that returns one GitDiffResult with its lists filled; if master is missing,
     * every list in the returned result is empty.
     */
    public static GitDiffResult getCompleteWorkingDirectoryDiff(String workingDirectory) throws Exception {
        GitDiffResult result = new GitDiffResult();

        Repository repository = new FileRepositoryBuilder()
                .setGitDir(new File(workingDirectory, ".git"))
                .build();

        try (Git git = new Git(repository)) {
            ObjectId masterCommitId = repository.resolve("refs/heads/master");
            if (masterCommitId == null) {
                log.error("Master branch not found:{}");
                return result;
            }

            Status status = git.status().call();
            processAllChanges(result, repository, status, masterCommitId);

            return result;
        } finally {
            repository.close();
        }
    }

    /**
     * Status paths go in first, with no extension filter, and the master-versus-HEAD tree diff
     * runs after them; this order lets the tree diff skip paths that status already placed under
     * the same type.
     */
    private static void processAllChanges(GitDiffResult result, Repository repository, Status status,
                                          ObjectId masterCommitId)
            throws IOException {
        // 处理新增的文件
        for (String added : status.getAdded()) {
            result.addFile(ChangeType.ADD, added);
        }
        // 处理修改的文件
        for (String changed : status.getChanged()) {
            result.addFile(ChangeType.MODIFY, changed);
        }
        // 处理删除的文件
        for (String removed : status.getRemoved()) {
            result.addFile(ChangeType.DELETE, removed);
        }
        // 处理未暂存的修改文件
        for (String modified : status.getModified()) {
            result.addFile(ChangeType.MODIFY, modified);
        }
        // 处理缺失的文件
        for (String missing : status.getMissing()) {
            result.addFile(ChangeType.DELETE, missing);
        }

        // 使用 JGit 的 DiffFormatter 获取与 Master 分支的差异
        compareWithMasterUsingDiffFormatter(result, repository, masterCommitId);
    }

    private static void compareWithMasterUsingDiffFormatter(GitDiffResult result, Repository repository,
                                                            ObjectId masterCommitId)
            throws IOException {
        try (RevWalk revWalk = new RevWalk(repository);
             DiffFormatter diffFormatter = new DiffFormatter(DisabledOutputStream.INSTANCE)) {
            diffFormatter.setRepository(repository);

            RevCommit masterCommit = revWalk.parseCommit(masterCommitId);
            // Master's tree is compared against the HEAD commit tree; with no HEAD the new side is
            // empty, so each master file comes back as DELETE.
            ObjectId headTreeId = repository.resolve("HEAD^{tree}");
            List<DiffEntry> diffs = diffFormatter.scan(masterCommit.getTree(), headTreeId);

            for (DiffEntry diff : diffs) {
                // A DELETE entry's new path is /dev/null, so its old path is used; for a rename,
                // the new path is recorded.
                String filePath = diff.getNewPath();
                if (ChangeType.DELETE.equals(diff.getChangeType())) {
                    filePath = diff.getOldPath();
                }

                // 检查是否已在前面的状态检测中处理过
                if (!isFileAlreadyInResult(result, diff.getChangeType(), filePath)) {
                    // Only the list for this entry's type is checked, so a file that status listed
                    // as MODIFY can still be added here as ADD or DELETE.
                    result.addFile(diff.getChangeType(), filePath);
                }
            }
        }
    }

    /**
     * Does a linear contains lookup in the list that matches changeType; COPY and other types
     * return false, and addFile then drops them.
     */
    private static boolean isFileAlreadyInResult(GitDiffResult result, ChangeType changeType, String filePath) {
        switch (changeType) {
            case ADD:
                return result.getAddedFiles().contains(filePath);
            case MODIFY:
                return result.getModifiedFiles().contains(filePath);
            case DELETE:
                return result.getDeletedFiles().contains(filePath);
            case RENAME:
                return result.getRenamedFiles().contains(filePath);
            default:
                return false;
        }
    }
}
