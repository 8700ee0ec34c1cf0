/*
 * Reads the project's default git remote and, on a background pool thread, sends it with the login
 * token as a query to a configured URL that reports whether the repository is isolated. The JSON
 * answer is only logged. getGitUrl turns any runtime failure into an empty string, and
 * checkRepositoryIsIsolated treats that like an unset URL and skips the request.
 */
package com.huawei.snap.chat.agent.codeagent.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.util.GitUtils;
import com.huawei.codeelf.common.util.OkHttpUtil;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.intellij.openapi.project.Project;
import com.intellij.util.concurrency.AppExecutorUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CodeHub 仓库相关处理
 */
public final class CodeHubProcessUtils {
    private static final Logger log = LoggerFactory.getLogger(CodeHubProcessUtils.class);

    private CodeHubProcessUtils() {
    }

    /**
     * 获取项目的 git 远端地址（默认仓库的第一个远端）
     *
     * @param project 项目
     * @return 远端地址，无 git 仓库时为空串
     */
    public static String getGitUrl(@NotNull Project project) {
        try {
            return GitUtils.getDefaultGitUrl(project);
        } catch (RuntimeException e) {
            // Runtime failures from the lookup become an empty string, not an exception, so
            // callers test with isBlank instead of catching.
            log.warn("get git url failed: {}", e.getMessage());
            return "";
        }
    }

    /**
     * 登录后在后台查询当前仓库是否为隔离仓库；未配置查询地址或项目无远端时不查询
     *
     * @param project 项目
     */
    public static void checkRepositoryIsIsolated(@NotNull Project project) {
        // The URL lookup, the remote lookup and the HTTP call all run inside the submitted task,
        // so the caller returns at once and never sees the result or any error.
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            String isolatedUrl = TsBotServiceUtil.getRepositoryIsolatedUrl();
            String gitUrl = getGitUrl(project);
            if (StringUtils.isBlank(isolatedUrl) || StringUtils.isBlank(gitUrl)) {
                return;
            }
            Map<String, String> headers = new HashMap<>();
            headers.put("x-auth-token", LoginService.getInstance().getToken());
            Map<String, String> params = new HashMap<>();
            params.put("repoUrl", gitUrl);
            try {
                // The parsed answer is logged and then dropped; a failed request or an unparsable
                // body ends in the error log below.
                JSONObject result = JSON.parseObject(OkHttpUtil.get(isolatedUrl, headers, params));
                log.info("repository {} isolated: {}", gitUrl, result);
            } catch (Exception e) {
                log.error("check repository isolated failed: {}", e.getMessage());
            }
        });
    }
}
