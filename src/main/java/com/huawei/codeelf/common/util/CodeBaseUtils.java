/*
 * Collects repository details for a project from its Git roots. For every push URL of every
 * remote, it records the URL, the current branch, the branch names found in merge commits on the
 * first-parent history, and an upstream fork URL. The fork URL comes from a persisted map keyed by
 * push URL, which is refreshed by one request when the entry is missing. Otherwise, when the URL
 * path has a segment matching USER_NAME_REGEX, it is taken from the oldest commit line in the log
 * that names a URL. Both history lookups run git log and give empty results when the command
 * fails.
 */
package com.huawei.codeelf.common.util;

import com.huawei.codeelf.common.model.CodeBaseReposInfo;
import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vfs.VirtualFile;

import git4idea.GitUtil;
import git4idea.commands.Git;
import git4idea.commands.GitCommand;
import git4idea.commands.GitCommandResult;
import git4idea.commands.GitLineHandler;
import git4idea.repo.GitRemote;
import git4idea.repo.GitRepository;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 代码仓库工具类
 *
 */
public class CodeBaseUtils {
    private static final Logger log = LoggerFactory.getLogger(CodeBaseUtils.class);
    private static final String SSH_FLAG = "ssh:";
    /**
     * A letter, then optionally one of the listed two-letter pairs, then four or more digits. For
     * example, "a1234" and "bkf00001" match, while "ab1234" does not, because b alone is not one
     * of the pairs.
     */
    private static final String USER_NAME_REGEX = "^[a-zA-Z](KF|kf|WX|wx|GW|gw|WY|wy|HC|hc|)[0-9]{4,}$";

    /**
     * 获取项目的代码仓信息
     *
     * @param project 当前工程
     * @return 代码仓库的信息集合
     */
    public static List<CodeBaseReposInfo> getCodeBaseReposInfo(@NotNull Project project) {
        List<CodeBaseReposInfo> codeBaseReposInfoList = new ArrayList<>();
        Collection<GitRepository> repositories = GitUtil.getRepositories(project);
        for (GitRepository repository : repositories) {
            String projectName = repository.getRoot().getName();
            String currentBranchName = repository.getCurrentBranchName();
            Collection<GitRemote> remotes = repository.getRemotes();
            // Computed once per repository; the same list object is set on every entry built for
            // that repository's push URLs.
            List<String> branchString = getGitBranch(project, repository);
            for (GitRemote remote : remotes) {
                Collection<String> pushUrlList = remote.getPushUrls();
                for (String pushUrl : pushUrlList) {
                    // One entry is produced per push URL, so a remote with two push URLs yields
                    // two entries sharing the same current branch name.
                    CodeBaseReposInfo codeBaseReposInfo = new CodeBaseReposInfo();
                    codeBaseReposInfo.setForkRepoUrl(getCurrentForkRepoUrl(pushUrl, repository, projectName, project));
                    codeBaseReposInfo.setRelativeBranches(branchString);
                    codeBaseReposInfo.setRepoUrl(pushUrl);
                    codeBaseReposInfo.setBranch(currentBranchName);
                    codeBaseReposInfoList.add(codeBaseReposInfo);
                }
            }
        }
        return codeBaseReposInfoList;
    }

    /**
     * 获取fork对应的上游仓pushUrl
     *
     * @param pushUrl 远程仓推送地址
     * @param projectName 当前工程名称
     * @return 父repo的url
     */
    private static String getCurrentForkRepoUrl(String pushUrl, GitRepository repository, String projectName,
        Project project) {
        // The persisted map is consulted only when the Git root folder name equals the project
        // name; other roots go straight to the path check below.
        if (project.getName().equals(projectName)) {
            //先判断全局缓存整体集合字段中是否有该url的forkUrl，有取出来用
            String forkUrlFromState = CodeElfPersistentState.getInstance().forkRepoUrlMap.get(pushUrl);
            if (forkUrlFromState != null) {
                return forkUrlFromState;
            }
            //如果获取结果为空，说明没有为获取到，发送请求从代码仓更新，然后再获取一次
            GitUtils.requestCodehubRepoInfo(pushUrl);
            forkUrlFromState = CodeElfPersistentState.getInstance().forkRepoUrlMap.get(pushUrl);
            if (StringUtils.isNotBlank(forkUrlFromState)) {
                return forkUrlFromState;
            }
        }
        String gitInfoRepoPath = parseRemoteRepoPath(pushUrl);
        // Only a path with a segment shaped like a user name triggers the log scan. For example,
        // "group/a1234/repo" does, while "group/team/repo" returns an empty string.
        if (isPathWithHWUserName(gitInfoRepoPath)) {
            return getForkUrl(project, repository, projectName);
        }
        return "";
    }

    private static boolean isPathWithHWUserName(String path) {
        // Splits on slashes and requires a full match per segment, so a segment that merely
        // contains such a name, like "a1234x", does not count.
        String[] list = path.split("/");
        Pattern pattern = Pattern.compile(USER_NAME_REGEX);
        for (String item : list) {
            Matcher matcher = pattern.matcher(item);
            if (matcher.matches()) {
                return true;
            }
        }
        return false;
    }

    private static String parseRemoteRepoPath(String remoteRepoUrl) {
        if (StringUtils.isEmpty(remoteRepoUrl)) {
            return StringUtils.EMPTY;
        }
        String remoteRepoPath;
        if (remoteRepoUrl.toLowerCase(Locale.ROOT).startsWith(SSH_FLAG) && remoteRepoUrl.length() > 6) {
            remoteRepoPath = remoteRepoUrl.substring(remoteRepoUrl.indexOf("/", 6));
        } else {
            try {
                // Other URLs are parsed with java.net.URL, whose getFile keeps any query string. A
                // URL it cannot parse yields an empty path.
                remoteRepoPath = new URL(remoteRepoUrl).getFile();
            } catch (MalformedURLException exp) {
                return StringUtils.EMPTY;
            }
        }
        // Drops the leading slash and the last four characters, so "/group/repo.git" becomes
        // "group/repo". Paths of four characters or fewer give an empty string.
        return StringUtils.isNotEmpty(remoteRepoPath) && remoteRepoPath.length() > 4
                ? remoteRepoPath.substring(1, remoteRepoPath.length() - 4) : StringUtils.EMPTY;
    }

    /**
     * 获取git上的非特性分支
     *
     * @param project 当前工程
     * @param repository git仓库
     * @return 合入过的分支名集合
     */
    private static List<String> getGitBranch(@NotNull Project project, GitRepository repository) {
        List<String> branchList = new ArrayList<>();
        Git git = Git.getInstance();
        VirtualFile root = repository.getRoot();
        //获取得到的是git命令行中的git log
        GitLineHandler handler = new GitLineHandler(project, root, GitCommand.LOG);
        //silent参数设置为true抑制此命令任何其他通知。
        handler.setSilent(true);
        // 获取当前分支提交log
        handler.addParameters("--oneline", "--graph", "--decorate", "--first-parent");
        // The log follows only first parents at merges, and --oneline puts each commit on one line
        // for the parser.
        GitCommandResult result = git.runCommand(handler);
        if (result.success()) {
            String output = null;
            try {
                // If reading the output throws, output stays null and filterMergeCommits returns
                // an empty list.
                output = result.getOutputOrThrow();
            } catch (VcsException e) {
                log.error("get the git log error! error is {}", e.getMessage());
            }
            //提取合并提交中的目标分支名
            branchList = filterMergeCommits(output);
        } else {
            List<String> errors = result.getErrorOutput();
            for (String error : errors) {
                log.error("get git log error! error is {}", error);
            }
        }
        return branchList;
    }

    private static List<String> filterMergeCommits(String output) {
        if (ObjectUtils.isEmpty(output)) {
            return new ArrayList<>();
        }
        List<String> branchList = new ArrayList<>();
        String[] lines = output.split("\n");
        for (String line : lines) {
            // The match is case-sensitive and needs spaces on both sides. Example: "* a1b2 merge
            // 'dev' into 'release'" yields release, the first word after " into " with quotes
            // removed. A name already collected is not added again.
            if (line.contains(" merge ") && line.contains(" into ")) {
                String[] gitString = line.split(" into ");
                if (gitString.length >= 2) {
                    String branch = gitString[1];
                    String[] branchString = branch.split(" ");
                    String branchName = branchString[0].replace("'", "").replace("\"", "");
                    if (!branchList.contains(branchName)) {
                        branchList.add(branchName);
                    }
                }
            }
        }
        return branchList;
    }

    /**
     * 获取当前的forkUrl
     *
     * @param project 当前工程
     * @param repository git仓库
     * @param projectName 当前工程名称
     * @return fork地址，未找到时为空字符串
     */
    private static String getForkUrl(@NotNull Project project, GitRepository repository, String projectName) {
        Git git = Git.getInstance();
        VirtualFile root = repository.getRoot();
        GitLineHandler handler = new GitLineHandler(project, root, GitCommand.LOG);
        //silent参数设置为true抑制此命令任何其他通知。
        handler.setSilent(true);
        // 获取当前分支提交log
        handler.addParameters("--reverse", "--oneline");

        // With --reverse the oldest commits come first, so the first qualifying line found by
        // filterForkUrl is the earliest one.
        GitCommandResult result = git.runCommand(handler);
        String forkUrl = "";
        if (result.success()) {
            String output = null;
            try {
                output = result.getOutputOrThrow();
            } catch (VcsException e) {
                log.error("get the git log error! error is {}", e.getMessage());
            }
            //从提交日志中解析fork地址
            forkUrl = filterForkUrl(output, projectName);
        } else {
            List<String> errors = result.getErrorOutput();
            for (String error : errors) {
                log.error("get git log error! error is {}", error);
            }
        }
        return forkUrl;
    }

    private static String filterForkUrl(String output, String projectName) {
        if (ObjectUtils.isEmpty(output)) {
            return "";
        }
        String[] lines = output.split("\n");
        for (String line : lines) {
            if (line.contains(projectName) && line.contains(" into ")
                    && (line.contains("ssh") || line.contains("http"))) {
                String[] gitString = line.split(" into ");
                String urlMessage = gitString[0];
                String[] urlStrings = urlMessage.split(" ");
                int length = urlStrings.length;
                String forkUrl = urlStrings[length - 1];
                if (!isPathWithHWUserName(forkUrl)) {
                    return forkUrl;
                }
            }
        }
        return "";
    }
}
