/*
 * Classifies agent identifier strings into the kinds the chat code treats differently. It also
 * supplies a few helpers used around agent requests: the project's git branch and remote URLs,
 * path normalisation, and masking of credential values in message text. Classification goes by
 * exact name (mostly case-insensitive), by an "agent:" prefix, or by a 32-character length.
 * notRefreshChatId and isAgentProcessType simply OR the single checks together. All members are
 * static, and the class keeps no state beyond its constants.
 */
package com.huawei.snap.chat.agent;

import com.huawei.codeelf.common.util.GitUtils;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.snap.chat.agent.askagent.AskAgentService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentUtil {
    private static final Logger log = LoggerFactory.getLogger(AgentUtil.class);

    public static final String AGENT_CODEMATE = "CodeMate";

    public static final String AGENT_CODEARTS = "Pangu_Doer_in_CodeArts";

    public static final String COMPLEX_CODEMATE_AGENT_MODE = "CodeAgent";

    public static final String COMPLEX_AGENT_STORY_TO_CODE = "req2code";

    public static final String CLOUD_CORE_AGENT = "CodeAgent\uff08CloudCore\uff09";

    /**
     * Keys are 32-character identifiers, so isCodeAgent and isCustomAgent would also accept them
     * through the AGENT_LENGTH test; the values are names, one of which OMO_AGENT repeats. Map.of
     * makes the map immutable and rejects duplicate keys at class load.
     */
    public static final Map<String, String> OMO_AGENT_MAP = Map.of("970b10d14bb64aa0adf58652a4c3c12c",
            "Prometheus (Plan Builder)",
            "86262dfa77cf4c35b3ef66d0317e5093",
            "\u200bAtlas (Plan Executor)",
            "d645c5b054e34d50924da52864d5ac02",
            "Sisyphus (Ultraworker)",
            "e28e2fa6414044ef9a98efba151f449e",
            "Hephaestus (Deep Agent)");

    public static final String OMO_AGENT = "Sisyphus (Ultraworker)";

    /**
     * Any string of exactly this many characters counts as a custom agent id in isCustomAgent and
     * isCodeAgent, whatever characters it holds.
     */
    public static final int AGENT_LENGTH = 32;

    public static String getDefaultAgent() {
        return VersionUtil.isInternal() ? AGENT_CODEMATE : AGENT_CODEARTS;
    }

    public static boolean isDefaultAgent(String agent) {
        // Null-safe: equalsIgnoreCase returns false for a null argument, so null is not a default
        // agent.
        return AGENT_CODEMATE.equalsIgnoreCase(agent) || AGENT_CODEARTS.equalsIgnoreCase(agent);
    }

    public static boolean isAskAgent(@NotNull Project project, String agent) {
        // The project's AskAgentService is looked up only when the name is a default agent, since
        // && short-circuits.
        return isDefaultAgent(agent) && AskAgentService.getInstance(project).isAgentMode();
    }

    public static boolean isCodeAgent(String agent) {
        if (agent == null) {
            return false;
        }

        // "DT-Agent" is compared here with equals, so only that exact letter case matches. Through
        // the prefix and length tests, every custom agent is also a code agent; e.g. any
        // 32-character id returns true even when it is not a key of OMO_AGENT_MAP.
        return COMPLEX_CODEMATE_AGENT_MODE.equalsIgnoreCase(agent)
                || OMO_AGENT_MAP.containsKey(agent)
                || agent.equals("DT-Agent")
                || agent.startsWith("agent:")
                || agent.length() == AGENT_LENGTH;
    }

    public static boolean isCustomAgent(String agent) {
        if (agent == null) {
            return false;
        }

        return agent.startsWith("agent:") || agent.length() == AGENT_LENGTH;
    }

    public static boolean isGTSCodeAgent(String agent) {
        return COMPLEX_AGENT_STORY_TO_CODE.equalsIgnoreCase(agent);
    }

    public static boolean isCoreCodeAgent(String agent) {
        return CLOUD_CORE_AGENT.equalsIgnoreCase(agent);
    }

    public static boolean isDTAgent(String agent) {
        return "DT-Agent".equalsIgnoreCase(agent);
    }

    public static boolean notRefreshChatId(@NotNull Project project, String agent) {
        // Same checks as isAgentProcessType plus the cloud core agent; isAskAgent, the only check
        // that touches project services, runs last and only when the string checks all fail.
        return isGTSCodeAgent(agent) || isDTAgent(agent) || isCodeAgent(agent)
                || isAskAgent(project, agent) || isCoreCodeAgent(agent);
    }

    public static boolean isAgentProcessType(@NotNull Project project, String agent) {
        return isGTSCodeAgent(agent) || isDTAgent(agent) || isCodeAgent(agent)
                || isAskAgent(project, agent);
    }

    /**
     * Returns an immutable map with "branch" (an empty string when unknown) and "remotes" (a list
     * with at least one entry, [""] when no remote was found). Errors from the git helpers are
     * logged rather than thrown to the caller.
     */
    public static Map<String, Object> getGitInfo(Project project) {
        String currentBranch = "";
        List<String> gitPathList = new ArrayList<>();
        try {
            String basePath = project.getBasePath();
            // Without a base path on disk there is no repository to query, so the empty-branch,
            // single-empty-remote answer is returned at once.
            if (StringUtils.isBlank(basePath)) {
                gitPathList.add("");
                return Map.of("branch", "", "remotes", gitPathList);
            }
            VirtualFile basePathDir = LocalFileSystem.getInstance().findFileByPath(basePath);
            if (basePathDir == null) {
                gitPathList.add("");
                return Map.of("branch", "", "remotes", gitPathList);
            }
            currentBranch = GitUtils.getBranchName(basePathDir, project);
            gitPathList = GitUtils.getRemoteBranchUrl(project, currentBranch);
        } catch (Exception e) {
            log.error("get git info error", e);
        }

        // 确保 remotes 不为空
        if (CollectionUtils.isEmpty(gitPathList)) {
            gitPathList = new ArrayList<>();
            gitPathList.add("");
        }

        return Map.of("branch", currentBranch, "remotes", gitPathList);
    }

    /**
     * 规范化路径
     */
    public static String normalizePath(String path) {
        // Removes "." segments and "name/.." pairs textually, without touching the disk, and uses
        // the platform separator. For example, "a/./b/../c" becomes "a/c" where "/" is the
        // separator. Paths.get throws InvalidPathException for strings the file system rejects.
        return path != null ? Paths.get(path).normalize().toString() : null;
    }

    /**
     * 对msg进行脱敏
     */
    public static String maskSensitiveInfo(String msg) {
        if(StringUtils.isBlank(msg)) {
            // Blank input, including null, is returned unchanged.
            return msg;
        }
        String result = msg;
        // 脱敏 JSON 字段
        String keyPattern = "(GITHUB_PERSONAL_ACCESS_TOKEN|TESTRAIL_USERNAME|TESTRAIL_API_KEY|JIRA_USERNAME|JIRA_API_TOKEN|ZEPHYR_API_TOKEN|BITBUCKET_TOKEN|BITBUCKET_USERNAME|SEMGREP_APP_TOKEN|POSTMAN_API_KEY)";
        // Matches keys inside escaped JSON (backslash-quote around the value), so it targets JSON
        // embedded as a string; the value runs until the next backslash or quote.
        Pattern pattern = Pattern.compile(keyPattern +  "(\\\\\"\\s*:\\s*\\\\\")([^\"\\\\]+)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(result);
        // $1$2 keeps the key name and the escaped quote-colon-quote separator and replaces only
        // the value with ***. Key names match in any letter case because of CASE_INSENSITIVE.
        result = matcher.replaceAll("$1$2***");

        // 脱敏 --token=xxx 格式
        Pattern tokenPattern = Pattern.compile("(--token[=])\\s*([^,\\\\\"]+(?:\\\\\\\\\"?)?)", Pattern.CASE_INSENSITIVE);
        matcher = tokenPattern.matcher(result);
        // Only group 1 is kept, so everything after "--token=" up to the next comma, backslash or
        // quote becomes ***. Runs on the output of the key masking, so the passes stack.
        result = matcher.replaceAll("$1***");

        // 脱敏 Authorization 字段
        Pattern authPattern = Pattern.compile("(\\\\\"Authorization\\\\\"\\s*:\\s*\\\\\")([^\"\\\\]+)", Pattern.CASE_INSENSITIVE);
        matcher = authPattern.matcher(result);
        // Same escaped-JSON shape as the key masking, but for an Authorization entry; group 1
        // keeps the name and separator, and the value up to the next backslash or quote is masked.
        result = matcher.replaceAll("$1***");

        return result;
    }
}
