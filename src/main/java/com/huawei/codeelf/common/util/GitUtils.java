/*
 * Gathers Git repository details for an IntelliJ project through git4idea and asks a remote
 * repository-info service about each remote URL. getGitInfoList builds one GitInfo per push URL of
 * every remote of every repository. Other methods pick from that list by project name, by taking
 * the first entry, or by checking whether a file path lies under a repository root.
 * requestCodehubRepoInfo performs an authenticated HTTP GET and, as a side effect, fills two
 * shared static maps (a flag and a repository id) and the persisted fork URL map. Lookup methods
 * read those maps first and call the request only on a miss. checkKiaRepoFromCache checks marker
 * files under the project base path and a 24-hour cached file list before it falls back to that
 * remote check.
 */
package com.huawei.codeelf.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.BranchInfo;
import com.huawei.codeelf.common.model.GitInfo;
import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.pty4j.util.Pair;

import git4idea.GitLocalBranch;
import git4idea.GitUtil;
import git4idea.branch.GitBranchUtil;
import git4idea.repo.GitBranchTrackInfo;
import git4idea.repo.GitRemote;
import git4idea.repo.GitRepository;
import git4idea.repo.GitRepositoryManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GitUtils {
    private static final Logger log = LoggerFactory.getLogger(GitUtils.class);
    private static final String SSH_FLAG = "ssh:";
    /**
     * Boolean flags keyed both by project base path (written by checkKiaRepoFromCache) and by
     * remote URL (written by requestCodehubRepoInfo). Async tasks in getRepositoryIds and
     * checkIsKia write to it from pool threads, which is why it is a concurrent map.
     */
    private static final Map<String, Boolean> checkKIACache = new ConcurrentHashMap<>();
    /**
     * Maps a remote URL to its repository id. Only requestCodehubRepoInfo fills it, and only when
     * the response has an "id"; it is never evicted. A URL whose response lacks an id is not
     * recorded, so each later lookup for it sends a new request.
     */
    private static final Map<String, String> checkRepositoryIdCache = new ConcurrentHashMap<>();
    private static final int MAX_CAHCHE_SIZE = 10;
    /**
     * Milliseconds that checkIsKia waits for the async request before it answers false.
     */
    private static final int KIA_REPO_WAIT_TIME = 3000;
    /**
     * Maps a project base path to the lines read from is_kia_files.txt. Entries expire 24 hours
     * after they are written, so edits to that file are picked up only after expiry.
     */
    private static final Cache<String, ArrayList<String>> CODE_FILE_PROFILE_CACHE = CacheBuilder.newBuilder()
        .expireAfterWrite(24, TimeUnit.HOURS)
        .build();

    private GitUtils() { }

    /**
     * Finds the repository entry whose root contains filePath and maps its remote URL to a zone
     * through the domain key list. When no key matches, it falls back to the persisted region
     * setting. It returns "" when the build is not internal or the file is in no repository.
     */
    public static String getRepoNetworkZone(Project project, String filePath) {
        String networkZone = "";
        if (!VersionUtil.isInternal()) {
            return networkZone;
        }

        Optional<GitInfo> optionalGitInfo = getCodeHubRemotePath(project, filePath);
        if (!optionalGitInfo.isPresent()) {
            return networkZone;
        }

        GitInfo gitInfo = optionalGitInfo.get();
        networkZone = getNetworkZoneFromRepoUrl(gitInfo.getRepoUrl());
        if (StringUtils.isBlank(networkZone)) {
            networkZone = CodeElfPersistentState.getInstance().region;
        }
        return networkZone;
    }

    /**
     * Returns "" when the project has no Git remote at all. Otherwise it answers from the id
     * cache, or sends a request and reads the cache again.
     */
    public static String getRepositoryIdByUrl(Project project, String remoteUrl) {
        Optional<GitInfo> opGitInfo = getDefaultGitInfo(project);
        if (!opGitInfo.isPresent()) {
            return "";
        }
        GitInfo defaultGitInfo = opGitInfo.get();
        // 命中缓存
        if (checkRepositoryIdCache.containsKey(remoteUrl)) {
            return checkRepositoryIdCache.get(remoteUrl);
        }
        try {
            // The returned JSON is ignored; the request fills the cache as a side effect. The
            // lookup that follows therefore gives "" when the response had no id or the request
            // failed.
            requestCodehubRepoInfo(remoteUrl);
            return checkRepositoryIdCache.getOrDefault(remoteUrl, "");
        } catch (Exception e) {
            log.debug("Get kiaRepoTask result fail ", e);
            return "";
        }
    }

    public static String getDefaultBranchName(Project project) {
        Optional<GitInfo> opGitInfo = getDefaultGitInfo(project);
        if (!opGitInfo.isPresent()) {
            return "";
        }
        return opGitInfo.get().getCurrentBranchName();
    }

    public static String getDefaultGitUrl(Project project) {
        Optional<GitInfo> gitInfo = getDefaultGitInfo(project);
        if (gitInfo.isEmpty()) {
            log.error("Failed to get git info for project: {}", project.getName());
            return "";
        }
        return gitInfo.get().getRepoUrl();
    }

    /**
     * The default is the first entry of getGitInfoList: the first push URL of the first remote of
     * the first repository, in the order git4idea returns them.
     */
    public static Optional<GitInfo> getDefaultGitInfo(Project project) {
        List<GitInfo> gitInfos = getGitInfoList(project);
        return CollectionUtils.isEmpty(gitInfos) ? Optional.empty() : Optional.of(gitInfos.get(0));
    }

    /**
     * Makes sure the persisted fork map has an entry for this project's remote. A blank entry,
     * including the "" stored for a repository that has no fork parent, causes a new request on
     * every call. Failures are logged only at debug level.
     */
    public static void checkCodehubForkRepoUrl(@NotNull Project project) {
        try {
            List<GitInfo> gitInfos = getGitInfoList(project);
            String remoteUrl = getProjectRemoteUrl(gitInfos, project);
            if (StringUtils.isBlank(remoteUrl)) {
                return;
            }
            String forkRepoUrl = CodeElfPersistentState.getInstance().forkRepoUrlMap.get(remoteUrl);
            if (StringUtils.isBlank(forkRepoUrl)) {
                requestCodehubRepoInfo(remoteUrl);
            }
        } catch (Exception e) {
            log.debug("check Codehub fork repo url fail: {}", e.getMessage());
        }
    }

    /**
     * An entry matches when its repository root folder name equals the project name. The first
     * match wins, and "" is returned when none matches.
     */
    public static String getProjectRemoteUrl(List<GitInfo> gitInfos, @NotNull Project project) {
        Optional<GitInfo> projectGitInfo = gitInfos.stream()
            .filter(info -> project.getName().equals(info.getProjectName()))
            .findFirst();
        if (projectGitInfo.isPresent()) {
            return projectGitInfo.get().getRepoUrl();
        }
        return "";
    }

    /**
     * Starts one async task per GitInfo on the common pool and blocks until all of them finish.
     * Blank ids are dropped, and repeated URLs collapse into one key. For example, with three
     * entries where one is cached as "12", one request returns "34" and one fails, the result
     * holds two entries.
     */
    public static Map<String, String> getRepositoryIds(List<GitInfo> gitInfos) {
        if (gitInfos.isEmpty()) {
            return new HashMap<>();
        }

        // 创建CompletableFuture列表
        List<CompletableFuture<Pair<String, String>>> futures = new ArrayList<>();
        for (GitInfo info : gitInfos) {
            // 为每个仓库创建一个异步任务
            CompletableFuture<Pair<String, String>> future = CompletableFuture.supplyAsync(() -> {
                String repoUrl = info.getRepoUrl();
                String repositoryId = "";
                if (checkRepositoryIdCache.containsKey(repoUrl)) {
                    repositoryId = checkRepositoryIdCache.get(repoUrl);
                } else {
                    try {
                        requestCodehubRepoInfo(repoUrl);
                        repositoryId = checkRepositoryIdCache.getOrDefault(repoUrl, repositoryId);
                    } catch (Exception e) {
                        log.debug("Get kiaRepoTask result fail ", e);
                    }
                }
                return Pair.create(repoUrl, repositoryId);
            });
            futures.add(future);
        }

        // 等待所有Future完成
        CompletableFuture<Void> allFutures = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));

        // 转换所有的Future结果为List
        CompletableFuture<List<Pair<String, String>>> successfulResultsFuture = allFutures.thenApply(v -> {
            List<Pair<String, String>> successfulResults = new ArrayList<>();
            for (CompletableFuture<Pair<String, String>> future : futures) {
                if (future.isDone() && !future.isCompletedExceptionally()) {
                    try {
                        successfulResults.add(future.get());
                    } catch (Exception e) {
                        log.error("get future fail: {}", e.getMessage());
                    }
                }
            }
            return successfulResults;
        });

        // 获取最终结果
        List<Pair<String, String>> finalResults = successfulResultsFuture.join();

        // 将结果转换为Map
        Map<String, String> repoIdsMap = new HashMap<>();
        for (Pair<String, String> res : finalResults) {
            String repoId = res.getSecond();
            if (StringUtils.isNotBlank(repoId)) {
                repoIdsMap.put(res.getFirst(), repoId);
            }
        }
        return repoIdsMap;
    }

    /**
     * Same cache-then-request lookup as getRepositoryIdByUrl, except that the URL comes from the
     * repository containing filePath. It returns "" outside internal builds.
     */
    public static String getRepositoryId(Project project, String filePath) {
        String repositoryId = "";
        if (!VersionUtil.isInternal()) {
            return repositoryId;
        }
        Optional<GitInfo> optionalGitInfo = getCodeHubRemotePath(project, filePath);
        if (!optionalGitInfo.isPresent()) {
            log.info("[KIA repositoryId]:{}", String.format(Locale.ROOT, "%s is not in .git", filePath));
            return repositoryId;
        }
        GitInfo gitInfo = optionalGitInfo.get();
        String remoteUrl = gitInfo.getRepoUrl();
        // 命中缓存
        if (checkRepositoryIdCache.containsKey(remoteUrl)) {
            return checkRepositoryIdCache.get(remoteUrl);
        }
        try {
            requestCodehubRepoInfo(remoteUrl);
            return checkRepositoryIdCache.getOrDefault(remoteUrl, repositoryId);
        } catch (Exception e) {
            log.debug("Get kiaRepoTask result fail ", e);
            return repositoryId;
        }
    }

    /**
     * Resolves the repository that owns the file through the repository manager and returns its
     * current branch name. Any exception is logged and yields "".
     */
    public static String getBranchName(VirtualFile virtualFile, Project project) {
        if (!VersionUtil.isInternal()) {
            return "";
        }
        String branch = "";
        try {
            final GitRepository repository = (GitRepository)GitUtil.getRepositoryManager(project)
                    .getRepositoryForFile(virtualFile);

            if (repository == null)
                return "";

            GitLocalBranch currentBranch = repository.getCurrentBranch();
            branch = StringUtils.isNotBlank(currentBranch.getName()) ? currentBranch.getName() : "";
        } catch (final Exception ex) {
            log.error("[getBranchName] error ==> {} path ==> {}", ex, virtualFile.getCanonicalPath());
        }
        return branch;
    }

    /**
     * Looks only at the first repository from the manager. It collects the fetch URLs (getUrls) of
     * all its remotes, whereas getGitInfoList uses push URLs.
     */
    public static List<String> getRemotes(Project project){
        if (!VersionUtil.isInternal()) {
            return Collections.emptyList();
        }

        GitRepositoryManager manager = GitRepositoryManager.getInstance(project);
        List<GitRepository> gitRepositories = manager.getRepositories();

        if (CollectionUtils.isEmpty(gitRepositories)) {
            return Collections.emptyList();
        }

        List<String> remotes = new ArrayList<>();
        GitRepository gitRepository = gitRepositories.get(0);
        Collection<GitRemote> gitRemotes = gitRepository.getRemotes();
        if (CollectionUtils.isEmpty(gitRemotes)) {
            return Collections.emptyList();
        }
        for (GitRemote gitRemote : gitRemotes) {
            List<String> urls = gitRemote.getUrls();
            remotes.addAll(urls);
        }

        return remotes;
    }

    /**
     * 获取项目仓库列表
     */
    public static List<GitInfo> getGitInfoList(@NotNull Project project) {
        // Example: a repository with remote origin (one push URL) and remote upstream (two push
        // URLs) yields three entries. Entries from the same remote share one branch list. A
        // repository without remotes contributes nothing.
        List<GitInfo> gitInfoList = new ArrayList<>();
        Collection<GitRepository> repositories = GitUtil.getRepositories(project);
        for (GitRepository repository : repositories) {
            String projectName = repository.getRoot().getName();
            String repoPath = repository.getRoot().getCanonicalPath();
            // Remote branch names are listed once per repository and then filtered per remote in
            // getBranchInfos.
            List<String> remoteBranchNames = getRemoteBranchNames(repository);
            String currentBranchName = repository.getCurrentBranchName();
            Collection<GitRemote> remotes = repository.getRemotes();
            for (GitRemote remote : remotes) {
                String remoteName = remote.getName();
                List<BranchInfo> branchInfos = getBranchInfos(currentBranchName, remoteBranchNames, remoteName);
                Collection<String> pushUrlList = remote.getPushUrls();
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

    public static String parseRemoteRepoPath(String remoteRepoUrl) {
        if (StringUtils.isEmpty(remoteRepoUrl)) {
            return "";
        }
        String remoteRepoPath;
        if (remoteRepoUrl.toLowerCase(Locale.ROOT).startsWith(SSH_FLAG) && remoteRepoUrl.length() > 6) {
            remoteRepoPath = remoteRepoUrl.substring(remoteRepoUrl.indexOf("/", 6));
        } else {
            try {
                remoteRepoPath = new URL(remoteRepoUrl).getFile();
            } catch (MalformedURLException exp) {
                return "";
            }
        }
        // 去除第一个“/”和“.git”
        return StringUtils.isNotEmpty(remoteRepoPath) && remoteRepoPath.length() > 4 ?
                remoteRepoPath.substring(1, remoteRepoPath.length() - 4) : "";
    }

    private static List<String> getRemoteBranchNames(@NotNull GitRepository repository) {
        // With false, getCommonBranches returns remote branch names, which carry a remote prefix
        // such as "origin/main".
        Collection<String> branches = GitBranchUtil.getCommonBranches(Arrays.asList(repository), false);
        return new ArrayList<>(branches);
    }

    /**
     * Keeps only the names prefixed by remoteName plus "/" and strips that prefix. For example,
     * with remote origin, names origin/main and upstream/main, and current branch "Main", it
     * returns one BranchInfo "main" marked current, because the comparison ignores case. A null
     * current branch name never matches.
     */
    private static List<BranchInfo> getBranchInfos(String currentBranchName, List<String> remoteBranchNames, String remoteName) {
        if (remoteBranchNames.isEmpty()) {
            return Collections.emptyList();
        }
        List<BranchInfo> branchInfos = new ArrayList<>();
        for (String branchName : remoteBranchNames) {
            if (branchName.startsWith(remoteName + "/")) {
                String shortBranchName = branchName.substring(remoteName.length() + 1);
                boolean isCurrent = shortBranchName.equalsIgnoreCase(currentBranchName);
                branchInfos.add(getBranchInfo(shortBranchName, isCurrent));
            }
        }

        return branchInfos;
    }

    private static BranchInfo getBranchInfo(@NotNull String branchName, boolean isCurrent) {
        BranchInfo branchInfo = new BranchInfo();
        branchInfo.setName(branchName);
        branchInfo.setCurrent(isCurrent);
        return branchInfo;
    }

    /**
     * Normalizes both paths, then takes any repository root that contains the file. It fills in
     * the file name, the relative path with forward slashes and the language from the extension. A
     * null file, no match or a failure gives a new empty GitInfo. The returned object belongs to a
     * freshly built list, so setting fields on it affects no other caller.
     */
    public static GitInfo getGitInfoByLocal(Project project, VirtualFile file) {
        log.debug("Entering getGitInfoByLocal method");

        if (file == null) {
            log.debug("No file selected, returning empty GitInfo");
            return new GitInfo();
        }

        String fullFilePath = file.getPath();
        String fileName = file.getName();

        List<GitInfo> gitInfos = getGitInfoList(project);
        String normalizedFullPath = normalizePath(fullFilePath);

        Optional<GitInfo> infoOptional = gitInfos.stream()
                .filter(info -> {
                    String normalizedRepoPath = normalizePath(info.getLocalRepoPath());
                    // Prefix match on whole path segments, so "/a/repo2/x" does not match a
                    // repository at "/a/repo". When several repositories match, findAny may return any of them.
                    boolean isMatch = isUnderRepoPath(normalizedFullPath, normalizedRepoPath);
                    if (!isMatch) {
                        log.debug("Path mismatch - File: {}, Repo: {}", normalizedFullPath, normalizedRepoPath);
                    }
                    return isMatch;
                })
                .findAny();

        if (infoOptional.isEmpty()) {
            log.debug("No matching Git repository found for file: {}", normalizedFullPath);
            return new GitInfo();
        }

        GitInfo gitInfo = infoOptional.get();
        gitInfo.setChangedFileName(fileName);

        try {
            // 计算相对路径
            String normalizedRepoPath = normalizePath(gitInfo.getLocalRepoPath());
            // Example: repository root C:/work/app and file C:/work/app/src/Main.java give
            // "src/Main.java". The replace undoes the backslashes that Path.toString produces on
            // Windows.
            String relativePath = Paths.get(normalizedRepoPath)
                    .relativize(Paths.get(normalizedFullPath))
                    .toString()
                    .replace("\\", "/");

            gitInfo.setChangedFilePath(relativePath);
            gitInfo.setLanguage(LanguageMapUtil.getTelemetryFromExt(file.getExtension()));

            log.debug("Successfully retrieved Git info - File: {}, Relative path: {}", fileName, relativePath);
            return gitInfo;

        } catch (Exception e) {
            log.error("Error calculating relative path for file: {}", e.getMessage());
            return new GitInfo();
        }
    }

    /**
     * Same steps as the VirtualFile overload, except that the extension is the text after the last
     * dot. A name without a dot gives lastIndexOf -1, so the whole name is used.
     */
    public static GitInfo getGitInfoByFile(Project project, File file) {
        log.debug("Entering getGitInfoByLocal method");

        if (file == null) {
            log.debug("No file selected, returning empty GitInfo");
            return new GitInfo();
        }

        String fullFilePath = file.getPath();
        String fileName = file.getName();

        List<GitInfo> gitInfos = getGitInfoList(project);
        String normalizedFullPath = normalizePath(fullFilePath);

        Optional<GitInfo> infoOptional = gitInfos.stream()
                .filter(info -> {
                    String normalizedRepoPath = normalizePath(info.getLocalRepoPath());
                    boolean isMatch = isUnderRepoPath(normalizedFullPath, normalizedRepoPath);
                    if (!isMatch) {
                        log.debug("Path mismatch - File: {}, Repo: {}", normalizedFullPath, normalizedRepoPath);
                    }
                    return isMatch;
                })
                .findAny();

        if (infoOptional.isEmpty()) {
            log.debug("No matching Git repository found for file: {}", normalizedFullPath);
            return new GitInfo();
        }

        GitInfo gitInfo = infoOptional.get();
        gitInfo.setChangedFileName(fileName);

        try {
            // 计算相对路径
            String normalizedRepoPath = normalizePath(gitInfo.getLocalRepoPath());
            String relativePath = Paths.get(normalizedRepoPath)
                    .relativize(Paths.get(normalizedFullPath))
                    .toString()
                    .replace("\\", "/");

            gitInfo.setChangedFilePath(relativePath);
            gitInfo.setLanguage(LanguageMapUtil.getTelemetryFromExt(fileName.substring(fileName.lastIndexOf(".") + 1)));

            log.debug("Successfully retrieved Git info - File: {}, Relative path: {}", fileName, relativePath);
            return gitInfo;

        } catch (Exception e) {
            log.error("Error calculating relative path for file: {}", e.getMessage());
            return new GitInfo();
        }
    }

    /**
     * Turns backslashes into slashes and, on Windows, upper-cases the drive letter, so "c:\x" and
     * "C:/x" compare equal. A null path gives "".
     */
    private static String normalizePath(String path) {
        if (path == null) {
            return "";
        }

        String normalized = path.replace("\\", "/");

        if (PluginInfoUtils.IS_WINDOWS && normalized.length() >= 2 && normalized.charAt(1) == ':') {
            normalized = normalized.substring(0, 1).toUpperCase() + normalized.substring(1);
        }

        return normalized;
    }

    /**
     * Adds a trailing slash before the prefix test, so the path must either equal the root or
     * continue past it with "/".
     */
    private static boolean isUnderRepoPath(String fullPath, String repoPath) {
        return fullPath.equals(repoPath)
                || fullPath.startsWith(repoPath.endsWith("/") ? repoPath : repoPath + "/");
    }

    /**
     * An empty path gives an empty Optional without building the repository list.
     */
    private static Optional<GitInfo> getCodeHubRemotePath(Project project, String localFullPath) {
        if (StringUtils.isEmpty(localFullPath)) {
            return Optional.empty();
        }

        return getGitInfoByLocal(project, localFullPath);
    }

    /**
     * Unlike the VirtualFile overload, this does no normalization. The path must already match the
     * canonical root paths in separator style and drive-letter case.
     */
    private static Optional<GitInfo> getGitInfoByLocal(Project project, String fullFilePath) {
        List<GitInfo> gitInfos = getGitInfoList(project);
        GitInfo gitInfo = gitInfos.stream().filter(info -> isUnderRepoPath(fullFilePath, info.getLocalRepoPath())).findAny().orElse(null);
        return gitInfo == null ? Optional.empty() : Optional.of(gitInfo);
    }

    /**
     * Checks in order: if the file list exists it decides outright; then the cache keyed by base
     * path; then the marker file, which stores and returns true; and finally the remote check for
     * the repository containing filePath. This method only ever stores true under a base-path key.
     */
    public static boolean checkKiaRepoFromCache(Project project, String filePath) {
        String localRepoPath = project.getBasePath();
        /**
         * 判断非智评仓库的插旗文件
         */
        File codeRepositoryProfile = new File(localRepoPath + "/no_information_gathering.key");

        /**
         * 判断智评仓库权限的文件黑白名单
         */
        File codeFileProfile = new File(localRepoPath + "/is_kia_files.txt");
        if (codeFileProfile.exists()) {
            return checkCodeFileProfile(codeFileProfile.getPath(), localRepoPath, filePath);
        }
        if (checkKIACache.containsKey(localRepoPath)) {
            return checkKIACache.get(localRepoPath);
        }
        if (codeRepositoryProfile.exists()) {
            checkKIACache.put(localRepoPath, true);
            return true;
        }
        return checkKiaRepoByRepoUrlFromCache(project, filePath);
    }

    /**
     * Sends a GET with the login token in x-auth-token. It returns an empty JSONObject when the
     * URL yields no service address or when anything throws, and null when the body parses to
     * null. On success it records is_kia, the id and the fork URL, each keyed by remoteUrl.
     */
    public static JSONObject requestCodehubRepoInfo(String remoteUrl) {
        String getRepoInfoUrl = constructKiaRepoInfoUrl(remoteUrl);
        if (getRepoInfoUrl.isEmpty()) {
            log.error("[KIA]:current repository is not inner repository! remoteUrl:{}", remoteUrl);
            return new JSONObject();
        }

        Map<String, String> headers = new HashMap<>();
        String kiaRepoInfo = "";
        headers.put("x-auth-token", LoginService.getInstance().getToken());

        log.info("[KIA]:Post request to {}", getRepoInfoUrl);
        try {
            long beginTime = System.currentTimeMillis();
            kiaRepoInfo = OkHttpUtil.get(getRepoInfoUrl, headers, null);
            long endTime = System.currentTimeMillis();
            log.info("Time logger: kia request begin at:{}, end at:{}, cost time:{}",
                    beginTime,
                    endTime,
                    endTime - beginTime);
            log.debug("[KIA]:Response is: {}", LogConfigUtil.getPrettyStrFromStr(kiaRepoInfo));
            JSONObject kiaRepoInfoObj = JSON.parseObject(kiaRepoInfo);

            if (kiaRepoInfoObj == null) {
                return null;
            }

            boolean isKIA = kiaRepoInfoObj.getBooleanValue("is_kia");
            // 如果达到最大缓存大小，则移除一个元素
            if (checkKIACache.size() == MAX_CAHCHE_SIZE) {
                checkKIACache.remove(checkKIACache.keySet().iterator().next());
            }
            checkKIACache.put(remoteUrl, isKIA);
            // repositoryId
            String repoId = kiaRepoInfoObj.getString("id");
            if (repoId != null) {
                checkRepositoryIdCache.put(remoteUrl, repoId);
            }

            String httpUrlToRepo = "";
            JSONObject forkedFromProject = kiaRepoInfoObj.getJSONObject("forked_from_project");
            if (forkedFromProject != null) {
                String httpUrlToRepoRes = forkedFromProject.getString("http_url_to_repo");
                if (httpUrlToRepoRes != null) {
                    httpUrlToRepo = httpUrlToRepoRes;
                }
            }
            // Stores "" when there is no forked_from_project, which checkCodehubForkRepoUrl reads
            // as missing.
            CodeElfPersistentState.getInstance().forkRepoUrlMap.put(remoteUrl, httpUrlToRepo);

            return kiaRepoInfoObj;
        } catch (Exception e) {
            log.error("[KIA]:request kia repository info failed! {}", e.getMessage());
            return new JSONObject();
        }
    }

    /**
     * Substitutes the mapped domain and repository path into the service URL template. Encoding
     * slashes as %2F turns "group/sub/repo" into a single segment, "group%2Fsub%2Frepo". It
     * returns "" when the path pattern does not match.
     */
    private static String constructKiaRepoInfoUrl(String remoteUrl) {
        String domain = getDomainFromRepoUrl(remoteUrl);
        if (domain == null) {
            return "";
        }
        String repoPath = getPathFromRepoUrl(remoteUrl);
        if (repoPath == null) {
            return "";
        }
        String stdRepo = repoPath.replace("/", "%2F");
        return TsBotServiceUtil.getKiaCheckUrl()
                .replace("{domain}", domain).replace("{repoPath}", stdRepo);
    }

    /**
     * GIT_DOMAIN_KEYS and CODEHUB_DOMAIN_LIST are read in parallel by index. The first key
     * contained in the URL wins, and "" means no key matched.
     */
    private static String getDomainFromRepoUrl(String url) {
        String domain = "";
        for (int i = 0; i < TsBotServiceUtil.GIT_DOMAIN_KEYS.size(); i++) {
            if (url.contains(TsBotServiceUtil.GIT_DOMAIN_KEYS.get(i))) {
                domain = TsBotServiceUtil.CODEHUB_DOMAIN_LIST.get(i);
                return domain;
            }
        }
        return domain;
    }

    /**
     * Same index pairing as getDomainFromRepoUrl, here with NETWORK_ZONE_LIST.
     */
    public static String getNetworkZoneFromRepoUrl(String url) {
        for (int i = 0; i < TsBotServiceUtil.GIT_DOMAIN_KEYS.size(); i++) {
            if (url.contains(TsBotServiceUtil.GIT_DOMAIN_KEYS.get(i))) {
                return TsBotServiceUtil.NETWORK_ZONE_LIST.get(i);
            }
        }
        return "";
    }

    /**
     * Group 2 is the text after the host and an optional ":port", up to ".git". For example,
     * "corp.example:8080/group/repo.git" gives "group/repo". A colon followed by non-digits, as in
     * scp-style URLs, fails to match, and the method returns null.
     */
    private static String getPathFromRepoUrl(String url) {
        Pattern pattern = Pattern.compile("corp\\.example(:\\d+)?\\/(.+)\\.git");
        Matcher matcher = pattern.matcher(url);
        String subString = null;
        if (matcher.find()) {
            subString = matcher.group(2);
        } else {
            log.error("[KIA]:get path from url failed! url: {}", url);
        }
        return subString;
    }

    /**
     * Uses the repository at the base path. If the branch has tracking info, it takes the push
     * URLs of the tracked remote; otherwise it takes the fetch URLs from gitRemoteByBasePath. URLs
     * containing the login user name, ignoring case, move to the front. Inserting at index 0
     * reverses their order, so [a, b-user, c-user] becomes [c-user, b-user, a]. Any exception
     * gives an empty list.
     */
    public static List<String> getRemoteBranchUrl(Project project, String branch) {
        try {
            String basePath = project.getBasePath();
            // 如果basePath为空，直接返回空列表
            if (StringUtils.isBlank(basePath)) {
                return Collections.emptyList();
            }

            // 获取当前工作目录对应的虚拟文件
            VirtualFile basePathDir = LocalFileSystem.getInstance().findFileByPath(basePath);
            if (basePathDir == null) {
                return Collections.emptyList();
            }

            // 根据虚拟文件获取Git代码仓库
            final GitRepository repository = (GitRepository)GitUtil.getRepositoryManager(project).getRepositoryForFile(
                basePathDir);
            // 如果代码仓库不存在，直接返回空列表
            if (repository == null) {
                return Collections.emptyList();
            }

            List<String> remoteGits = new ArrayList<>();
            GitBranchTrackInfo branchTrackInfo = repository.getBranchTrackInfo(branch);
            if (branchTrackInfo == null) {
                remoteGits = gitRemoteByBasePath(project);
            } else {
                GitRemote remote = branchTrackInfo.getRemoteBranch().getRemote();
                remoteGits = remote.getPushUrls().stream().collect(Collectors.toList());
            }

            List<String> sortList = new ArrayList<>();
            for (String remoteGit : remoteGits) {
                if (remoteGit.toLowerCase(Locale.ROOT).contains(LoginService.getInstance().getUserName().toLowerCase(Locale.ROOT))) {
                    sortList.add(0, remoteGit);
                    continue;
                }
                sortList.add(remoteGit);
            }
            return sortList;
        } catch (Exception e) {
            log.error("[getRemoteBranchUrl] error: ", e);
        }
        return Collections.emptyList();
    }

    /**
     * Picks the repository whose root path equals the base path, ignoring case, and returns the
     * fetch URLs of all its remotes. It returns an empty list when no root matches or the
     * repository has no remotes.
     */
    public static List<String> gitRemoteByBasePath(Project project) {
        Collection<GitRepository> repositories = GitUtil.getRepositories(project);
        String basePath = project.getBasePath();
        for (GitRepository repository : repositories) {

            String canonicalPath = repository.getRoot().getCanonicalPath();
            if (StringUtils.equalsIgnoreCase(basePath, canonicalPath)) {
                Collection<GitRemote> gitRemotes = repository.getRemotes();
                if (CollectionUtils.isEmpty(gitRemotes)) {
                    return Collections.emptyList();
                }

                List<String> remotes = new ArrayList<>();
                for (GitRemote gitRemote : gitRemotes) {
                    List<String> urls = gitRemote.getUrls();
                    remotes.addAll(urls);
                }
                return remotes;
            }
        }

        return Collections.emptyList();
    }

    /**
     * A file outside every repository is logged and counted as not flagged.
     */
    private static boolean checkKiaRepoByRepoUrlFromCache(Project project, String filePath) {
        Optional<GitInfo> optionalGitInfo = getCodeHubRemotePath(project, filePath);
        if (!optionalGitInfo.isPresent()) {
            log.info("[KIA]:{}", String.format(Locale.ROOT, "%s is not in .git", filePath));
            return false;
        }
        return checkIsKia(optionalGitInfo);
    }

    /**
     * anyMatch stops at the first flagged entry. Each uncached entry can block for up to 3
     * seconds, so three uncached remotes may take up to about 9 seconds.
     */
    public static boolean checkKiaRepoByReposUrlFromCache(Project project) {
        List<GitInfo> gitList = getGitInfoList(project);
        if (!CollectionUtils.isEmpty(gitList)) {
            return gitList.stream().anyMatch(e -> {
                return checkIsKia(Optional.of(e));
            });
        }
        return Boolean.FALSE;
    }

    /**
     * The caller must pass a present Optional. On a cache miss it waits up to KIA_REPO_WAIT_TIME
     * for the request; a timeout or failure returns false. A timed-out task keeps running and may
     * still fill the cache for the next call.
     */
    private static boolean checkIsKia(Optional<GitInfo> optionalGitInfo) {
        GitInfo gitInfo = optionalGitInfo.get();
        String remoteUrl = gitInfo.getRepoUrl();
        // 命中缓存
        if (checkKIACache.containsKey(remoteUrl)) {
            return checkKIACache.get(remoteUrl);
        }
        CompletableFuture<JSONObject> kiaRepoTask =
                CompletableFuture.supplyAsync(() -> {
                   return requestCodehubRepoInfo(remoteUrl);
                });
        JSONObject kiaRepoInfo;
        try {
            kiaRepoInfo = kiaRepoTask.get(KIA_REPO_WAIT_TIME, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            log.debug("Get kiaRepoTask result fail ", e);
            return false;
        }

        // 请求失败
        if (kiaRepoInfo == null || kiaRepoInfo.isEmpty()) {
            return false;
        }
        // Reads the flag back from the cache, where the request stored it. A missing is_kia was
        // stored as false by getBooleanValue.
        return checkKIACache.getOrDefault(gitInfo.getRepoUrl(), false);
    }

    /**
     * Entries are appended directly to the base path, so they need a leading "/". Entries ending
     * in "/" match as directory prefixes, and all other entries need an exact path. A filePath
     * ending in "/" also matches when an entry lies under it or it lies under an entry. For
     * example, with base /p, entry /src/ and file /p/src/A.java, the result is true.
     */
    private static boolean checkCodeFileProfile(String codeFileProfileFilePath, String localRepoPath, String filePath) {
        /**
         * ArrayList<黑名单文件>
         */
        ArrayList<String> codeFileProfileArray = CODE_FILE_PROFILE_CACHE.getIfPresent(localRepoPath);
        if (codeFileProfileArray == null) {
            codeFileProfileArray = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(new FileReader(codeFileProfileFilePath));) {
                String codefile;
                // Reading stops at end of file or at the first empty line, so lines after a blank
                // line are ignored. On a read error, the lines read so far are still cached for 24
                // hours.
                while (!ObjectUtils.isEmpty(codefile = reader.readLine())) {
                    codeFileProfileArray.add(codefile);
                }
            } catch (Exception e) {
                log.error("check kia file failed", e);
            }
            CODE_FILE_PROFILE_CACHE.put(localRepoPath, codeFileProfileArray);
        }

        // A lambda cannot assign a local variable, hence the AtomicBoolean. forEach keeps scanning
        // after a match, which does not change the result.
        AtomicBoolean isKia = new AtomicBoolean(false);
        codeFileProfileArray.forEach(codeFileProfile -> {
            if (filePath.endsWith("/") && (filePath.startsWith(localRepoPath + codeFileProfile)
                    || (localRepoPath + codeFileProfile).startsWith(filePath))) {
                isKia.set(true);
            }
            if (codeFileProfile.endsWith("/")) {
                if (filePath.startsWith(localRepoPath + codeFileProfile)) {
                    isKia.set(true);
                }
            } else {
                if (filePath.equals(localRepoPath + codeFileProfile)) {
                    isKia.set(true);
                }
            }

        });

        return isKia.get();
    }
}
