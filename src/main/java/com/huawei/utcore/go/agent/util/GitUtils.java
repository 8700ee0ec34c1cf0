/*
 * Reads Git data for a project through the IDE's Git plugin: the repository, remote path and
 * current branch for one file, and a flat list of GitInfo records for every repository, remote and
 * push URL. getGitInfoList walks repositories, then remotes, then push URLs, deriving each
 * record's repository path from its URL and its branch list from the repository's remote branches
 * filtered by remote name. getGitInfoByLocal rebuilds that list, picks a record whose local root
 * contains the given file, and adds the file's name and root-relative path. Nothing is cached
 * between calls.
 */
package com.huawei.utcore.go.agent.util;

import com.huawei.utcore.go.agent.model.BranchInfo;
import com.huawei.utcore.go.agent.model.GitInfo;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import git4idea.GitUtil;
import git4idea.branch.GitBranchUtil;
import git4idea.repo.GitRemote;
import git4idea.repo.GitRepository;
import git4idea.repo.GitRepositoryManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 项目的Git工具类
 */
public class GitUtils {
    private static final Logger LOG = Logger.getInstance(GitUtils.class);
    private static final String SSH_FLAG = "ssh:";

    /**
     * 通过jb git插件获取Git仓库信息
     *
     * @param project  project
     * @param filePath filePath
     * @return GitRepository
     */
    public static GitRepository getGitRepositoryInfoForFile(Project project, String filePath) {
        VirtualFile virtualFile = FileUtils.searchTargetVirtualFile(filePath);
        // A path with no virtual file is reported and handled the same way as a null project.
        if (project == null || virtualFile == null) {
            LOG.warn("Project or file is null");
            return null;
        }
        GitRepositoryManager manager = GitUtil.getRepositoryManager(project);
        // Null when the file lies outside every repository the manager knows.
        return manager.getRepositoryForFile(virtualFile);
    }

    public static String getGitCodeRepositoryNameForFile(Project project, String filePath) {
        AtomicReference<String> codeRepository = new AtomicReference<>();
        GitRepository gitRepository = getGitRepositoryInfoForFile(project, filePath);
        // Not being under Git yields an empty string, while a repository without remotes yields
        // null below, so callers must handle both.
        if (gitRepository == null) {
            LOG.warn(String.format("File %s is not under Git control.", filePath));
            return StringUtils.EMPTY;
        }
        Collection<GitRemote> remotes = gitRepository.getRemotes();
        if (CollectionUtils.isEmpty(remotes)) {
            LOG.warn("Remotes is blank.");
            return null;
        }
        // Every URL of every remote is parsed, but each one overwrites the reference, so the
        // result comes from the last URL visited; the AtomicReference is only a holder the lambda
        // can write to.
        remotes.forEach(
                remote -> remote.getUrls().forEach(url ->
                        codeRepository.set(getRemoteCodeRepositoryName(url))));
        return codeRepository.get();
    }

    public static String getGitBranchForFile(Project project, String filePath) {
        GitRepository gitRepository = getGitRepositoryInfoForFile(project, filePath);
        if (gitRepository == null) {
            LOG.warn("File is not under Git control: " + filePath);
            return StringUtils.EMPTY;
        }
        String branchName = gitRepository.getCurrentBranchName();
        // getCurrentBranchName is null when no branch is checked out, as with a detached HEAD;
        // isEmpty covers that and an empty name, both giving an empty string.
        if (StringUtils.isEmpty(branchName)) {
            LOG.warn(String.format("The branch of %s is null.", filePath));
            return StringUtils.EMPTY;
        }
        return branchName;
    }

    /**
     * 解析Git仓库的路径
     *
     * @param url Git仓库的远程URL
     * @return 从URL解析得到的仓库的路径
     */
    private static String getRemoteCodeRepositoryName(String url) {
        try {
            if (url.startsWith("ssh://")) {
                // Java的Url类不识别ssh://格式，需要转化为http://
                url = url.replace("ssh://", "http://");
            }
            URL remoteUrl = new URL(url);
            String path = remoteUrl.getPath();
            // Drops the leading '/' and a trailing ".git" when present; e.g. path
            // "/group/repo.git" gives "group/repo".
            return StringUtils.removeEnd(StringUtils.removeStart(path, "/"), ".git");
        } catch (MalformedURLException exp) {
            LOG.warn(String.format(Locale.ROOT, "parse %s error", url), exp);
            return url;
        }
    }

    /**
     * 获取所有远程分支名称。
     *
     * @param repository GitRepository 对象。
     * @return 包含所有分支名称的列表。
     */
    private static List<String> getRemoteBranchNames(GitRepository repository) {
        // Passing false asks for remote branches, whose names carry their remote as a prefix, such
        // as origin/main, which getBranchInfos relies on.
        Collection<String> branches = GitBranchUtil.getCommonBranches(Arrays.asList(repository), false);
        return new ArrayList<>(branches);
    }

    private static List<BranchInfo> getBranchInfos(String currentBranchName, List<String> remoteBranchNames,
                                                   String remoteName) {
        if (remoteBranchNames.isEmpty()) {
            return Collections.emptyList();
        }
        List<BranchInfo> branchInfos = new ArrayList<>();
        for (String branchName : remoteBranchNames) {
            // Keeps only branches of this remote: with remote origin, origin/feature/x becomes
            // feature/x and upstream/dev is skipped; the + 1 drops the slash.
            if (branchName.startsWith(remoteName + FileUtils.SEPARATOR)) {
                String shortBranchName = branchName.substring(remoteName.length() + 1);
                // Case-insensitive, and a null current branch never matches.
                boolean isCurrent = shortBranchName.equalsIgnoreCase(currentBranchName);
                branchInfos.add(getBranchInfo(shortBranchName, isCurrent));
            }
        }
        return branchInfos;
    }

    private static BranchInfo getBranchInfo(String branchName, boolean isCurrent) {
        final BranchInfo branchInfo = new BranchInfo();
        branchInfo.setName(branchName);
        branchInfo.setCurrent(isCurrent);
        return branchInfo;
    }

    /**
     * Parses the remote repository URL to extract the repository path.
     *
     * @param remoteRepoUrl The URL of the remote repository.
     * @return The path of the repository derived from the URL.
     */
    private static String parseRemoteRepoPath(String remoteRepoUrl) {
        if (StringUtils.isEmpty(remoteRepoUrl)) {
            return StringUtils.EMPTY;
        }
        String remoteRepoPath;
        // 处理 SSH 风格的 URL，跳过 "ssh://" 前缀后查找路径
        if (remoteRepoUrl.toLowerCase(Locale.ROOT).startsWith(SSH_FLAG) && remoteRepoUrl.length() > 6) {
            remoteRepoPath = remoteRepoUrl.substring(remoteRepoUrl.indexOf(FileUtils.SEPARATOR, 6));
        } else {
            // 处理标准 URL
            try {
                URL url = new URL(remoteRepoUrl);
                remoteRepoPath = url.getFile();
            } catch (MalformedURLException exp) {
                return StringUtils.EMPTY;
            }
        }

        // 去除后缀
        return StringUtils.isNotEmpty(remoteRepoPath) && remoteRepoPath.length() > 4
                ? remoteRepoPath.substring(1,
                remoteRepoPath.length() - 4)
                : StringUtils.EMPTY;
    }

    /**
     * Gets Git repository information for the given project.
     *
     * @param project The project from which Git information is to be retrieved.
     * @return A list of {@link GitInfo} objects containing details of the Git repositories.
     */
    public static List<GitInfo> getGitInfoList(Project project) {
        List<GitInfo> gitInfoList = new ArrayList<>();
        Collection<GitRepository> repositories = GitUtil.getRepositories(project);
        // For each repository, its remote branch names and current branch are fetched once and
        // reused for all of its remotes.
        for (GitRepository repository : repositories) {
            // 获取项目名
            String projectName = repository.getRoot().getName();
            // 获取仓库路径
            String repoPath = repository.getRoot().getCanonicalPath();
            // 获取远程分支列表
            List<String> remoteBranchNames = getRemoteBranchNames(repository);
            // 获取当前分支名
            String currentBranchName = repository.getCurrentBranchName();
            // 遍历所有远程仓库..
            Collection<GitRemote> remotes = repository.getRemotes();
            for (GitRemote remote : remotes) {
                // 远程仓库名称
                String remoteName = remote.getName();
                // Each remote gets its own filtered branch list, and that same list instance is
                // shared by every GitInfo created for this remote's push URLs.
                List<BranchInfo> branchInfos = getBranchInfos(currentBranchName, remoteBranchNames, remoteName);
                // 获取远程仓库URL列表
                Collection<String> pushUrlList = remote.getPushUrls();
                // One record per push URL, so a remote with two push URLs yields two records
                // differing only in repoUrl and repoPath, and a remote with none yields no record.
                for (String pushUrl : pushUrlList) {
                    GitInfo gitInfo = new GitInfo();
                    gitInfo.setRepoPath(parseRemoteRepoPath(pushUrl));
                    gitInfo.setRepoUrl(pushUrl);
                    gitInfo.setProjectName(projectName);
                    gitInfo.setLocalRepoPath(repoPath);
                    gitInfo.setBranchInfos(branchInfos);
                    gitInfo.setCurrentBranchName(currentBranchName);
                    gitInfoList.add(gitInfo);
                }
            }
        }
        return gitInfoList;
    }

    /**
     * Gets sub-dir Git information
     *
     * @param project {@link Project}
     * @param file    {@link VirtualFile}
     * @return GitInfo {@link GitInfo}
     */
    public static GitInfo getGitInfoByLocal(Project project, VirtualFile file) {
        // A null file, like one outside every repository, gives an empty GitInfo rather than null.
        if (file == null) {
            return new GitInfo();
        }
        String fullFilePath = file.getPath();
        String fileName = file.getName();
        // The list is rebuilt on each call, so the record changed below is a fresh object; a file
        // matches when it equals a root or lies under root plus a slash, so /src/app2/x.go does
        // not match root /src/app, and any one of the matching records is taken.
        List<GitInfo> gitInfos = getGitInfoList(project);

        // 找到当前的test文件的全量路径在项目的Git子目录
        Optional<GitInfo> infoOptional = gitInfos.stream()
                .filter(info -> fullFilePath.equals(info.getLocalRepoPath())
                        || fullFilePath.startsWith(info.getLocalRepoPath() + "/"))
                .findAny();
        if (infoOptional.isEmpty()) {
            return new GitInfo();
        }
        GitInfo gitInfo = infoOptional.get();

        // Add relative path info
        gitInfo.setChangedFileName(fileName);
        // Example: root /home/u/proj and file /home/u/proj/pkg/a_test.go give pkg/a_test.go; on
        // Windows the separators are backslashes, which the next step turns into slashes.
        String path = Paths.get(gitInfo.getLocalRepoPath())
                .relativize(Paths.get(fullFilePath))
                .toFile().getPath();

        gitInfo.setChangedFilePath(path.replaceAll("\\\\", FileUtils.SEPARATOR));
        gitInfo.setLanguage("Go");
        return gitInfo;
    }
}
