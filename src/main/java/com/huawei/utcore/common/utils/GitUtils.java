package com.huawei.utcore.common.utils;

import com.intellij.psi.PsiFile;

import git4idea.GitUtil;
import git4idea.repo.GitRemote;
import git4idea.repo.GitRepoInfo;
import git4idea.repo.GitRepository;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Builds a web link to a file from the project's git remote, in the form remote
 * "/files?ref=branch&isFile=true&filePath=...".
 */
public class GitUtils {
    /**
     * get git remote url from PsiFile
     *
     * @param psiFile psiFile
     * @return git remote url
     */
    public static String findRemoteUrl(PsiFile psiFile) {
        // default url value is empty
        String gitUrl = "";
        // Only the first repository and its first remote and URL are used when a project has
        // several.
        ArrayList<GitRepository> repositories = new ArrayList<GitRepository>(
                GitUtil.getRepositories(psiFile.getProject()));
        if (CollectionUtils.isEmpty(repositories)) {
            return gitUrl;
        }

        // get the first repository object
        GitRepository gitRepository = repositories.get(0);
        GitRepoInfo repoInfo = gitRepository.getInfo();
        ArrayList<GitRemote> gitRemotes = new ArrayList<GitRemote>(repoInfo.getRemotes());
        if (CollectionUtils.isEmpty(gitRemotes)) {
            return gitUrl;
        }

        // get remote url
        GitRemote gitRemote = gitRemotes.get(0);
        List<String> urls = gitRemote.getUrls();
        if (CollectionUtils.isNotEmpty(urls)) {
            gitUrl = urls.get(0);
        }

        // url formate conversion
        if (StringUtils.isNotBlank(gitUrl)) {
            GitRepoInfo gitRepoInfo = gitRepository.getInfo();
            // A detached HEAD has no current branch, so the plain remote URL is returned.
            if (gitRepoInfo.getCurrentBranch() == null) {
                return gitUrl;
            }
            String branchName = gitRepoInfo.getCurrentBranch().getName();
            // Removes a trailing ".git", if there is one, before the branch query is added.
            gitUrl = StringUtils.removeEnd(gitUrl, ".git") + "/files?ref=" + branchName;
            gitUrl = gitUrl + "&isFile=true";
            String rootPath = gitRepository.getRoot().getCanonicalPath();
            String filePath = psiFile.getVirtualFile().getCanonicalPath();

            // get the relative path
            String subPath = filePath.replace(rootPath, "").substring(1);

            // URLEncoder escape
            gitUrl = gitUrl + "&filePath=" + URLEncoder.encode(subPath, StandardCharsets.UTF_8);
        }
        return gitUrl;
    }
}
