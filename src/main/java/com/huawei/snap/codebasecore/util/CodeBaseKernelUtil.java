/*
 * Client for the kernel HTTP server on the loopback address, at the port kept in persistent
 * settings. It pushes credentials and service URLs to the kernel, initialises the agent for a
 * project, starts, pauses, resumes and deletes indexes, and reads back health, progress, branch
 * status and grant state. Each request gets a fresh header map with a new trace id and goes
 * through OkHttpUtil or the shared OkHttpClient; on failure most methods log and return an empty
 * or default value instead of throwing. Results the UI needs are written into the per-project
 * CodeBaseIndexManager (branchList, branchInfoMap, codebasePushTask, codebaseIndexesStatus) and
 * pushed to subscribers through its publish subject. Initialisation sends the kernel config before
 * the agent init call, and both doInit and fullIndex refresh the indexed branch list with
 * queryBranch before choosing a base branch.
 */
package com.huawei.snap.codebasecore.util;

import com.intellij.util.concurrency.AppExecutorUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SimplePropertyPreFilter;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.GitInfo;
import com.huawei.codeelf.common.model.UserCredential;
import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.huawei.codeelf.common.util.EnvCheckUtil;
import com.huawei.codeelf.common.util.GitUtils;
import com.huawei.codeelf.common.util.HttpStatusCode;
import com.huawei.codeelf.common.util.I18nUtil;
import com.huawei.codeelf.common.util.OkHttpUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.snap.codebasecore.model.AgentInitInfo;
import com.huawei.snap.codebasecore.model.CodeBaseKernelBranch;
import com.huawei.snap.codebasecore.model.CodeBaseProgress;
import com.huawei.snap.codebasecore.model.EmbeddedFileResponse;
import com.huawei.snap.codebasecore.model.FileCountResponse;
import com.huawei.snap.codebasecore.model.IgnoreFileResponse;
import com.huawei.snap.codebasecore.service.CodeBaseIndexManager;
import com.huawei.snap.codebasecore.service.CodeBaseService;
import com.huawei.toolkit.helper.ProxyHelper;
import com.intellij.ide.impl.TrustedProjects;
import com.intellij.openapi.project.Project;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every member is static. The only shared runtime objects are the OkHttpClient and the
 * codebaseLocalToolPermission flag, so methods can be called from any thread without setup beyond
 * persistent settings holding the port.
 */
public class CodeBaseKernelUtil {
    private static final Logger log = LoggerFactory.getLogger(CodeBaseKernelUtil.class);

    /**
     * Format template that getKernelServerAddress fills with the port, so every request targets
     * the local machine. For example, port 8080 replaces the %s and gives the loopback address
     * with :8080.
     */
    private static String kernelServerAddress = "http://127.0.0.1:%s";

    /**
     * codebase kernel 初始化接口
     */
    private static final String CODEBASE_KERNEL_INIT = "/v1/init";

    /**
     * codebase kernel 初始化模型接口
     */
    private static final String CODEBASE_MODEL_INIT = "/cag/model/init";

    /**
     * CodeBase Kernel 全量配置接口
     */
    private static final String CODEBASE_KERNEL_CONFIG = "/v1/config";

    /**
     * codebase query indexed branches
     */
    private static final String CODEBASE_KERNEL_QUERY_INDEXED_BRANCHES = "/cag/codebase/v1/indexed/branches?project_path=";

    /**
     * codebase query codebases
     */
    private static final String CODEBASE_KERNEL_QUERY_CODEBASES = "/cag/codebase/v1/codebases";

    /**
     * codebase kernel 查询上次索引时间
     */
    private static final String CODEBASE_KERNEL_QUERY_INDEXTIME = "/cag/codebase/v1/queryIndexTime";

    /**
     * codebase kernel index
     */
    private static final String CODEBASE_KERNEL_INDEX = "/cag/codebase/v1/index";

    /**
     * codebase query user auth
     */
    private static final String CODEBASE_KERNEL_USER_AUTH = "/cag/codebase/v1/checkAuthorization";

    /**
     * codebase delete user auth
     */
    private static final String CODEBASE_KERNEL_DELETE_AUTH = "/cag/codebase/v1/deleteAuthorization";

    /**
     * codebase 健康检查接口
     */
    private static final String CODEBASE_KERNEL_HEALTH = "/cag/codebase/health";

    /**
     * CODEBASE 项目初始化接口
     */
    private static final String CODEBASE_KERNEL_PROJECT_INIT = "/cag/codebase/v1/project/init?project_path=";

    /**
     * CODEBASE 开始建立索引接口
     */
    private static final String CODEBASE_KERNEL_START_INDEX = "/cag/codebase/v2/index?project_path=";

    /**
     * CODEBASE 开始建立增量索引接口
     */
    private static final String CODEBASE_KERNEL_START_INCREMENT_INDEX = "/cag/codebase/v2/increment/index?project_path=";

    /**
     * CODEBASE 实时查询索引进度接口
     */
    private static final String CODEBASE_KERNEL_QUERY_TASK_PROCESS = "/cag/codebase/v1/process?project_path=";

    /**
     * CODEBASE 查询全部文件数量
     */
    private static final String CODEBASE_KERNEL_ALL_FILE_COUNT = "/cag/codebase/v1/all-file/count?project_path=";

    /**
     * CODEBASE 生成忽略文件
     */
    private static final String CODEBASE_KERNEL_CREATE_IGNORE_FILE = "/cag/codebase/v1/ignore/file?project_path=";

    /**
     * CODEBASE 查询embedded文件路径
     */
    private static final String CODEBASE_KERNEL_EMBEDDED_FILE_PATH = "/cag/codebase/v1/embedded/file?project_path=";

    /**
     * CODEBASE 删除远程索引接口
     */
    private static final String CODEBASE_KERNEL_DELETE_INDEX = "/cag/codebase/v1/delete/index?project_path=";

    /**
     * CODEBASE 暂停远程索引接口
     */
    private static final String CODEBASE_KERNEL_PAUSE_INDEX = "/cag/codebase/v1/index/pause?project_path=";

    /**
     * CODEBASE 恢复远程索引接口
     */
    private static final String CODEBASE_KERNEL_CONTINUE_INDEX = "/cag/codebase/v1/index/continue?project_path=";

    /**
     * CODEBASE 查询是否启用本地工具
     */
    private static final String CODEBASE_KERNEL_LOCAL_TOOL_PERMISSION = "/cag/codebase/v1/local-tools/permission";

    /**
     * CODEBASE 查询和更新本地工具开关状态
     */
    private static final String CODEBASE_KERNEL_LOCAL_TOOL_CODEGRAPH = "/cag/codebase/v1/local-tools/codegraph";

    /**
     * CODEBASE 触发本地工具索引
     */
    private static final String CODEBASE_KERNEL_LOCAL_TOOL_INDEX = "/cag/codebase/v1/local-tools/index";

    /**
     * CODEBASE 查询索引进度
     */
    private static final String CODEBASE_KERNEL_LOCAL_TOOL_CODEGRAPH_PROGRESS = "/cag/codebase/v1/local-tools/codegraph/progress?project_path=";

    /**
     * CODEBASE 触发本地工具增量索引
     */
    private static final String CODEBASE_KERNEL_LOCAL_TOOL_INCRESE_INDEX = "/cag/codebase/v1/local-tools/incremental-index";

    /**
     * Query prefix for endpoints whose constant does not already end in one, such as the codebases
     * list and the local-tools index. Constants that already end in ?project_path= take the path
     * value directly.
     */
    private static final String PROJECT_PARAM = "?project_path=";

    /**
     * Used only in getCodeBasePushTaskStatus, where the URL-encoded branch name follows it.
     */
    private static final String BRANCH_PARAM = "?branch=";

    /**
     * One client instance shared by the calls that build Request objects directly (branch query,
     * codebase id queries, push task status, grant check and delete). Sharing lets them reuse its
     * connection pool and threads. The remaining calls go through OkHttpUtil.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    /**
     * Matches any character that is not an ASCII letter, digit, dot or CJK ideograph in the range
     * U+4E00 to U+9FA5. Used with replaceAll to strip spaces and punctuation so the IDE name can
     * serve as one directory name.
     */
    private static final String PATH_REGEX = "[^a-zA-Z0-9.\u4E00-\u9FA5]";

    /**
     * The next four values build the chat history directory sent to the kernel: user home, then
     * mylogs, then the cleaned IDE name, then chatHistory.
     */
    private static final String USER_HOME = System.getProperty("user.home");

    private static final String LOG_FILE_NAME = "mylogs";

    /**
     * Computed once at class load. An IDE name and version such as "Foo IDE 1.2" becomes
     * "FooIDE1.2", because spaces are removed while dots are kept.
     */
    private static final String IDE_NAME_VERSION = PluginInfoUtils.getIdeNameVersion().replaceAll(PATH_REGEX, "");

    private static final String HISTORY_ROOT_NAME = "chatHistory";

    /**
     * Set only by getLocalToolPermission and read without locking, so it is volatile to make the
     * latest value visible to every thread. It stays false until that call gets a non-empty reply.
     */
    public static volatile boolean codebaseLocalToolPermission = false;

    /**
     * Shared "{}" body for the POST, PUT and DELETE calls whose input is entirely in the query
     * string. The null media type gives the body no content type of its own, so the Content-Type
     * header in the header map describes it. One instance is reused because its bytes never
     * change.
     */
    private static final RequestBody EMPTY_REQUEST_BODY = RequestBody.create("{}".getBytes(StandardCharsets.UTF_8), null);

    /**
     * Callers compare the raw response text with equals, so only a reply that is exactly this word
     * is treated as an authentication failure. Any other text goes on to JSON parsing.
     */
    public static final String UNAUTHORIZED = "Unauthorized";

    /**
     * Reads the port on every call, so a changed port applies to the next request without any
     * reset here.
     */
    public static String getKernelServerAddress() {
        String port = String.valueOf(CodeElfPersistentState.getInstance().webserverPort);
        return String.format(kernelServerAddress, port);
    }

    /**
     * Runs the same retried doInit as syncInit, but on the application pool, and returns at once.
     * Untrusted projects are skipped before anything is sent. Exceptions that escape RetryUtil are
     * only logged.
     */
    public static void init(Project project, String environment) {
        if (!TrustedProjects.isTrusted(project)) {
            return;
        }
        log.info("codebase init start");
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            try {
                RetryUtil.executeWithRetry(() -> {
                    doInit(project, environment);
                }, "codebase-init");
            } catch (Exception e) {
                log.error("codebase init error : ", e);
            }
        });
    }

    /**
     * Blocking counterpart of init, for callers that need the agent initialised before they
     * continue. It has the same trust check, retry wrapper and logging.
     */
    public static void syncInit(Project project, String environment) {
        if (!TrustedProjects.isTrusted(project)) {
            return;
        }
        log.info("codebase init start");
        try {
            RetryUtil.executeWithRetry(() -> {
                doInit(project, environment);
            }, "codebase-init");
        } catch (Exception e) {
            log.error("codebase init error : ", e);
        }
    }

    /**
     * Pushes the full config, picks a base branch, then posts the agent init up to five times
     * until the reply text contains the success phrase; only then is the model init posted.
     * Afterwards codebase preparation is queued on the pool, and internal builds also start status
     * polling for the chosen branch. IOException from the model init post propagates to RetryUtil.
     */
    private static void doInit(Project project, String environment) throws IOException {
        final int maxRetry = 5;
        final int sleepTime = 1000;
        // Must come first, so the kernel already holds credentials and service URLs when the agent
        // init below arrives.
        initKernelConfig();
        // This header map is shared by the agent init post and the model init post.
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json");
        header.put("User-Agent", "insomnia/11.1.0");
        // One trace id per doInit run; every attempt in the retry loop below reuses it, so all
        // attempts can be grouped in kernel logs.
        header.put("x-snap-traceid", TsBotServiceUtil.getNewTraceId());
        // 设置当前的项目路径
        header.put("x-opencode-directory", OkHttpUtil.getEncodeProjectPath(project));
        // 插件名称
        header.put("pluginName",PluginInfoUtils.getPluginName());
        // 插件版本
        header.put("pluginVersion", PluginInfoUtils.getPluginVersion());
        // IDE版本
        header.put("clientVersion", PluginInfoUtils.getIdeaVersion());
        // IDE类型
        header.put("clientType", "JetBrains");
        String baseBranch = getCurrentBranch(project);
        // Refreshes CodeBaseIndexManager.branchList, which the next line reads; without this call
        // the choice below would use whatever list an earlier query left.
        CodeBaseKernelUtil.queryBranch(project);
        List<String> indexedBranchList = CodeBaseIndexManager.getInstance(project).branchList;
        // Example: current branch dev with indexed [release, master] gives master; with indexed
        // [release] gives release; with an empty or null list the local branch is kept. A null
        // current branch is never contained, so it also falls through to master or the first
        // entry.
        if (indexedBranchList == null || indexedBranchList.isEmpty()) {
            log.info("No branch have been indexed");
            baseBranch = getCurrentBranch(project);
        } else if (!indexedBranchList.contains(baseBranch)) {
            baseBranch = indexedBranchList.contains("master") ? "master" : indexedBranchList.get(0);
        }
        log.info("BaseBranch is {}", baseBranch);
        // Built once, so every attempt sends the same payload with the same branch.
        AgentInitInfo agentInitInfo = buildAgentInitInfo(project, baseBranch, environment);
        String initResponse = "";
        // The loop stops early only on a reply containing the success phrase. A reply without the
        // phrase is retried at once, because the one-second sleep runs only after an exception.
        for (int i = 0; i < maxRetry; i++) {
            try {
                // If this throws, initResponse keeps its previous value, which is empty on the
                // first attempt, so the success check below fails and the loop continues.
                initResponse = OkHttpUtil.post(getKernelServerAddress() + CODEBASE_KERNEL_INIT, header, OkHttpUtil.getRequestBody(agentInitInfo));
            } catch (Exception e) {
                log.error("codebase init failed", e);
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException interruptedException) {
                    log.warn("InterruptedException occurred when waiting for retry", interruptedException);
                }
            }
            // Success is detected by a substring of the reply text, not by status code. The model
            // init is posted with an empty JSON object, and its reply is not read.
            if (initResponse.contains("Agent init successfully")) {
                OkHttpUtil.post(getKernelServerAddress() + CODEBASE_MODEL_INIT, header, OkHttpUtil.getRequestBody(new JSONObject()));
                break;
            }
        }
        // Only logged: an unauthorized reply does not stop the preparation and polling steps
        // below.
        if (UNAUTHORIZED.equals(initResponse)) {
            log.error("Authentication failed: {}", initResponse);
        }
        log.info("webserver init resp:{}", initResponse);
        // Queued rather than run inline, so doInit returns without waiting for codebase
        // preparation.
        AppExecutorUtil.getAppExecutorService().submit(() -> CodeBaseService.getInstance().prepareCodebaseInit(project));
        // 仅内网版本开启codebase状态轮询能力
        if (VersionUtil.isInternal()) {
            // The status task is created before setBranch runs. getCodeBasePushTaskStatus returns
            // early while the branch is still empty, so an early poll makes no change.
            CodeBaseIndexManager.getInstance(project).createCodebaseStatusTask();
            CodeBaseIndexManager.getInstance(project).codebasePushTask.setBranch(baseBranch);
        }
    }

    /**
     * Builds the agent init payload: project base path, plugin path, branch, environment profile,
     * and each service URL expanded by getJoinBakUrl. Internal builds carry a token and user name.
     * Other builds carry the credential's key pair, security token, domain id and user id, with a
     * null user name and the plugin's proxy and no-proxy settings. oldVersionChat holds one
     * descriptor for the chat history directory.
     */
    private static AgentInitInfo buildAgentInitInfo(Project project, String baseBranch, String environment) {
        AgentInitInfo agentInitInfo = new AgentInitInfo();
        agentInitInfo.setTargetDir(project.getBasePath());
        agentInitInfo.setCodebaseUrl(getJoinBakUrl(TsBotServiceUtil.getCodebaseSearchUrl()));
        agentInitInfo.setTurboPluginPath(PluginInfoUtils.getPluginPath().toString());
        agentInitInfo.setBaseBranch(baseBranch);
        agentInitInfo.setProf(environment);
        if (VersionUtil.isInternal()) {
            agentInitInfo.setToken(LoginService.getInstance().getToken());
            agentInitInfo.setEnv("clouddragon");
            agentInitInfo.setUserName(LoginService.getInstance().getUserName());
        } else {
            UserCredential credential = LoginService.getInstance().getCredential();
            agentInitInfo.setUserInfo(new AgentInitInfo.UserInfo(
                    credential.getAk(),
                    credential.getSk(),
                    credential.getSecurityToken(),
                    credential.getDomainId(),
                    LoginService.getInstance().getUserId()));
            agentInitInfo.setEnv("hc");
            agentInitInfo.setUserName(null);
            agentInitInfo.setProxy(ProxyHelper.getPluginHttpProxyUrl());
            agentInitInfo.setNoProxy(ProxyHelper.getPluginsProxyConfigFromSetting().getHttpProxyNoProxyFor());
        }
        agentInitInfo.setCodehubApiUrl(getJoinBakUrl(TsBotServiceUtil.getCodehubApiUrl()));
        agentInitInfo.setAgentCenterApiUrl(getJoinBakUrl(TsBotServiceUtil.getAgentCenterApiUrl()));
        agentInitInfo.setInferhubBaseUrl(getJoinBakUrl(TsBotServiceUtil.getInferHubBaseUrl()));
        agentInitInfo.setKnowledgeBaseUrl(getJoinBakUrl(TsBotServiceUtil.getKnowledgeBaseUrl()));
        agentInitInfo.setMemoryServiceBaseUrl(getJoinBakUrl(TsBotServiceUtil.getMemoryServiceUrl()));
        agentInitInfo.setLanguage(I18nUtil.getKernelLanguage());
        agentInitInfo.setLlmLanguage(I18nUtil.getKernelLlmLanguage());
        Map<String, String> map = new HashMap<>();
        // With user home /home/u and IDE name FooIDE1.2 this gives
        // /home/u/mylogs/FooIDE1.2/chatHistory, joined with the platform's separator.
        map.put("directory", Paths.get(USER_HOME, LOG_FILE_NAME, IDE_NAME_VERSION, HISTORY_ROOT_NAME).toString());
        map.put("type", "json");
        map.put("version", "1.0");
        List<Map<String, String>> maps = new ArrayList<>();
        maps.add(map);
        agentInitInfo.setOldVersionChat(maps);
        log.debug("InferhubBaseUrl debug: " + agentInitInfo.getInferhubBaseUrl());
        return agentInitInfo;
    }

    /**
     * Appends a backup copy of the URL when it contains the primary gateway address. Blank input
     * is returned unchanged, and so is any URL when either gateway setting is blank or the primary
     * does not occur in it. Example: primary A, backup B, url A/x gives "A/x,B/x".
     */
    public static String getJoinBakUrl(String url){
        if(StringUtils.isBlank(url)){
            return url;
        }
        String apigUrl = TsBotServiceUtil.getApigUrl();
        String apigUrlBak = TsBotServiceUtil.getApigUrlBak();
        if(StringUtils.isNotBlank(apigUrl) && StringUtils.isNotBlank(apigUrlBak) && url.contains(apigUrl)){
            // String.replace substitutes every occurrence of the primary address, not only the
            // first.
            String bakUrl = url.replace(apigUrl, apigUrlBak);
            return url + "," + bakUrl;
        }
        return url;
    }

    /**
     * Runs on the pool. It polls the health check every five seconds, at most 20 times, which is
     * about 100 seconds plus request time. Then it picks the base branch as doInit does and calls
     * index. An interrupt restores the flag and abandons the index; a timeout only logs.
     */
    public static void fullIndex(Project project) {
        if (!TrustedProjects.isTrusted(project)) {
            return;
        }
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            final int maxRetries = 20;
            log.info("[{}]Start to check whether codebase is ready before full index.", project.getBasePath());
            boolean healthCheckPassed = false;
            int retryCount = 0;

            while (!healthCheckPassed && retryCount < maxRetries) {
                retryCount++;
                log.info("[{}]codebase ready check {}...", retryCount, project.getBasePath());
                healthCheckPassed = CodeBaseKernelUtil.codebaseHealthCheck();

                if (!healthCheckPassed) {

                    try {
                        TimeUnit.SECONDS.sleep(5);
                    } catch (InterruptedException e) {
                        log.error("[{}]codebase ready check polling is interrupted.", project.getBasePath(), e);
                        // Restores the interrupt status that sleep cleared, so the executor thread
                        // still sees it after this task returns.
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }

            if (healthCheckPassed) {
                log.info("[{}]The codebase ready check has passed, and full index begins.", project.getBasePath());
            } else {
                log.error("[{}]The codebase ready check times out. Full index is abandoned.", project.getBasePath());
                return;
            }
            String baseBranch = getCurrentBranch(project);
            // Refreshes branchList before it is read on the next line, as in doInit.
            CodeBaseKernelUtil.queryBranch(project);
            List<String> indexedBranchList = CodeBaseIndexManager.getInstance(project).branchList;
            if (indexedBranchList == null || indexedBranchList.isEmpty()) {
                // Unlike doInit, the branch read above is kept as is; there is no second lookup.
                log.info("[{}]No branch have been indexed. Use local branch.", project.getBasePath());
            } else if (!indexedBranchList.contains(baseBranch)) {
                baseBranch = indexedBranchList.contains("master") ? "master" : indexedBranchList.get(0);
            }
            log.info("[{}]BaseBranch is {}", baseBranch, project.getBasePath());
            CodeBaseKernelUtil.index(project, baseBranch);
        });
    }

    /**
     * Returns true only when the reply is JSON whose isCodeBaseReady is true. An unauthorized
     * reply, an empty body, a missing or false field, unparsable text or any exception gives
     * false, so pollers such as fullIndex need no exception handling.
     */
    public static boolean codebaseHealthCheck() {
        try {
            Map<String, String> header = new HashMap<>();
            header.put("Content-Type", "application/json");
            header.put("User-Agent", "insomnia/11.1.0");
            header.put("x-snap-traceid", TsBotServiceUtil.getNewTraceId());
            String response = OkHttpUtil.get(getKernelServerAddress() + CODEBASE_KERNEL_HEALTH, header, null);
            if (UNAUTHORIZED.equals(response)) {
                log.error("Authentication failed: {}", response);
                return false;
            }
            if (StringUtils.isNotEmpty(response)) {
                JSONObject jsonObject = JSONObject.parseObject(response);
                Boolean isCodeBaseReady = jsonObject.getBoolean("isCodeBaseReady");
                if (isCodeBaseReady == null || !isCodeBaseReady) {
                    return false;
                }
                return true;
            }
            return false;
        }catch (Exception e){
            return false;
        }
    }

    /**
     * Posts the v1 index request with the repository's git dir, backup-joined search URL, base
     * branch, login name, token and plugin path. It then starts status polling even after an
     * unauthorized reply. Exceptions are only logged.
     */
    public static void index(Project project, String baseBranch){
        try {
            String targetDir = project.getBasePath();
            Map<String, String> header = new HashMap<>();
            header.put("Content-Type", "application/json");
            header.put("User-Agent", "insomnia/11.1.0");
            header.put("x-snap-traceid", TsBotServiceUtil.getNewTraceId());
            Map<String, String> body = new HashMap<>();
            body.put("targetDir", targetDir);
            body.put("gitDir", CodeBaseKernelUtil.getGitPath(project));
            body.put("codebaseUrl", CodeBaseKernelUtil.getJoinBakUrl(TsBotServiceUtil.getCodebaseSearchUrl()));
            body.put("baseBranch", baseBranch);
            body.put("userName", LoginService.getInstance().getUserName());
            body.put("token", LoginService.getInstance().getToken());
            body.put("turboPluginPath", PluginInfoUtils.getPluginPath().toString());
            String response = OkHttpUtil.post(getKernelServerAddress() + CODEBASE_KERNEL_INDEX, header,
                    OkHttpUtil.getRequestBody(body));
            if (UNAUTHORIZED.equals(response)) {
                log.error("Authentication failed: {}", response);
            }
            CodeBaseIndexManager.getInstance(project).createCodebaseStatusTask();
        } catch (Exception e) {
            log.error("codebase init error : ", e);
        }
    }

    /**
     * Gets the indexed branches for the first repository's local path, parses result into branch
     * records and stores them through getCodeBaseBranchList. Non-2xx codes and IO errors only log
     * and leave CodeBaseIndexManager's lists as they were.
     */
    public static void queryBranch(Project project) {
        String baseUrl = getKernelServerAddress();
        // 构建GET请求
        String url = baseUrl + CODEBASE_KERNEL_QUERY_INDEXED_BRANCHES + getGitPath(project);
        Request request = new Request.Builder()
                .header("x-snap-traceid", TsBotServiceUtil.getNewTraceId())
                .header("Authorization", OkHttpUtil.getBase64UserNamePwd())
                .url(url)
                .get()
                .build();

        // 发送请求并处理响应
        try (Response response = CLIENT.newCall(request).execute()) {
            if (response.isSuccessful()) {
                String responseStr = response.body().string();
                JSONObject responseJson = JSONObject.parseObject(responseStr);
                Object resultObj = responseJson.get("result");
                List<CodeBaseKernelBranch> branches = JSONObject.parseArray(resultObj.toString(), CodeBaseKernelBranch.class);
                log.info("[codebase_kernel] the codebase query branch response is {}", branches);
                getCodeBaseBranchList(project, branches);
            } else {
                log.warn("[codebase_kernel] the codebase query branch request failed: {}", response.code());
            }
        } catch (IOException e) {
            log.error("[codebase_kernel] the codebase query branch request error is {}", e.getMessage());
        }
    }

    /**
     * Sends the full kernel config through retryConfig. Internal builds send token, env and user
     * name. Other builds send the credential object, env and user name. Both add station type,
     * every service URL expanded by getJoinBakUrl, and the display language.
     */
    public static void initKernelConfig() {
        // 内部和海外版初始化codebase_kernel配置
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json");
        header.put("User-Agent", "insomnia/11.1.0");
        header.put("x-snap-traceid", TsBotServiceUtil.getNewTraceId());
        // 设置请求体
        Map<String, Object> requestBody = new HashMap<>();

        if (VersionUtil.isInternal()) {
            requestBody.put("userToken", LoginService.getInstance().getToken());
            requestBody.put("env", "clouddragon");
            requestBody.put("userName", LoginService.getInstance().getUserName());
        } else {
            UserCredential credential = LoginService.getInstance().getCredential();
            requestBody.put("userInfo", new AgentInitInfo.UserInfo(
                    credential.getAk(),
                    credential.getSk(),
                    credential.getSecurityToken(),
                    credential.getDomainId(),
                    LoginService.getInstance().getUserId()));
            requestBody.put("env", "hc");
            requestBody.put("userName", LoginService.getInstance().getUserName());
        }
        requestBody.put("codebaseUrl", getJoinBakUrl(TsBotServiceUtil.getCodebaseSearchUrl()));
        // Station type comes from the login's international flag, independent of the internal or
        // external build check above.
        requestBody.put("stationType", LoginService.getInstance().isInternational() ? "international" : "china");
        requestBody.put("codehubApiUrl", getJoinBakUrl(TsBotServiceUtil.getCodehubApiUrl()));
        requestBody.put("agentCenterApiUrl", getJoinBakUrl(TsBotServiceUtil.getAgentCenterApiUrl()));
        requestBody.put("inferhubBaseUrl", getJoinBakUrl(TsBotServiceUtil.getInferHubBaseUrl()));
        requestBody.put("knowledgeBaseUrl", getJoinBakUrl(TsBotServiceUtil.getKnowledgeBaseUrl()));
        requestBody.put("memoryServiceBaseUrl", getJoinBakUrl(TsBotServiceUtil.getMemoryServiceUrl()));
        requestBody.put("displayLanguage", I18nUtil.getLocaleLanguage());
        retryConfig(header, requestBody);
    }

    /**
     * PATCHes the config up to five times, stopping after the first reply in the 2xx range.
     * Non-2xx replies and IOExceptions are logged, and after five failures the method returns with
     * no signal to the caller.
     */
    public static void retryConfig(Map<String, String> header, Map<String, Object> requestBody) {
        int maxRetry = 5;
        for (int i = 0; i < maxRetry; i++) {
            // A fresh flag per attempt, so an earlier attempt cannot mark a later one as
            // successful. An AtomicBoolean is used because the callback lambda cannot assign a
            // local variable; it is read after patchByFunc returns.
            AtomicBoolean res = new AtomicBoolean(false);
            try {
                // The filter removes the userInfo and userToken keys from the debug log text only;
                // the request body still carries both.
                SimplePropertyPreFilter filter = new SimplePropertyPreFilter();
                filter.getExcludes().add("userInfo");
                filter.getExcludes().add("userToken");
                log.debug("retryConfig requestBody: {}", JSONObject.toJSONString(requestBody, filter));
                // 全量更新codebase配置
                OkHttpUtil.patchByFunc(getKernelServerAddress() + CODEBASE_KERNEL_CONFIG, header,
                        OkHttpUtil.getRequestBody(requestBody),
                        (responseBody, code, message) -> {
                            // Accepts codes from SUCCESS up to, but not including,
                            // MULTIPLE_CHOICES, which is the 2xx range.
                            if (code >= HttpStatusCode.SUCCESS.getCode() && code < HttpStatusCode.MULTIPLE_CHOICES.getCode()) {
                                log.info("put request to Server success: code={}, message={}", code, message);
                                res.set(true);
                            } else {
                                log.error("error when put request to Server: code={}, message={}, responseBody={}",
                                        code, message, responseBody.string());
                            }
                        }
                );
            } catch (IOException e) {
                log.error("init Kernel Config error : ", e);
            }
            if (res.get()) {
                break;
            }
        }
    }

    /**
     * Sends the same fields as initKernelConfig plus codebaseEnableDir, but without
     * displayLanguage, through the same retried PATCH. getCodeBasePushTaskStatus calls it with the
     * project base path when a branch reaches FINISHED.
     */
    public static void patchKernelCodebaseEnable(String codebaseEnableDir) {
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json");
        header.put("User-Agent", "insomnia/11.1.0");
        header.put("x-snap-traceid", TsBotServiceUtil.getNewTraceId());
        // 设置请求体
        Map<String, Object> requestBody = new HashMap<>();

        if (VersionUtil.isInternal()) {
            requestBody.put("userToken", LoginService.getInstance().getToken());
            requestBody.put("env", "clouddragon");
            requestBody.put("userName", LoginService.getInstance().getUserName());
        } else {
            UserCredential credential = LoginService.getInstance().getCredential();
            requestBody.put("userInfo", new AgentInitInfo.UserInfo(
                    credential.getAk(),
                    credential.getSk(),
                    credential.getSecurityToken(),
                    credential.getDomainId(),
                    LoginService.getInstance().getUserId()));
            requestBody.put("env", "hc");
            requestBody.put("userName", LoginService.getInstance().getUserName());
        }
        requestBody.put("codebaseEnableDir", codebaseEnableDir);
        requestBody.put("stationType", LoginService.getInstance().isInternational() ? "international" : "china");
        requestBody.put("codebaseUrl", getJoinBakUrl(TsBotServiceUtil.getCodebaseSearchUrl()));
        requestBody.put("codehubApiUrl", getJoinBakUrl(TsBotServiceUtil.getCodehubApiUrl()));
        requestBody.put("agentCenterApiUrl", getJoinBakUrl(TsBotServiceUtil.getAgentCenterApiUrl()));
        requestBody.put("inferhubBaseUrl", getJoinBakUrl(TsBotServiceUtil.getInferHubBaseUrl()));
        requestBody.put("knowledgeBaseUrl", getJoinBakUrl(TsBotServiceUtil.getKnowledgeBaseUrl()));
        requestBody.put("memoryServiceBaseUrl", getJoinBakUrl(TsBotServiceUtil.getMemoryServiceUrl()));
        retryConfig(header, requestBody);
    }

    /**
     * Returns the id of the first codebase listed for the repository. It returns an empty string
     * when the request fails, the status is not ok in any letter case, the result array is missing
     * or empty, or the first id is empty. Later entries are not consulted even when the first id
     * is empty.
     */
    public static String queryCodeBaseId(Project project) {
        // 获取codebase服务的地址端口
        String baseUrl = getKernelServerAddress();
        // 构建GET请求
        String url = baseUrl + CODEBASE_KERNEL_QUERY_CODEBASES + PROJECT_PARAM + getGitPath(project);
        Request request = new Request.Builder()
                .header("x-snap-traceid", TsBotServiceUtil.getNewTraceId())
                .header("Authorization", OkHttpUtil.getBase64UserNamePwd())
                .url(url)
                .get()
                .build();
        // 发送请求并处理响应
        try (Response response = CLIENT.newCall(request).execute()) {
            if (response.isSuccessful()) {
                String responseStr = response.body().string();
                JSONObject responseJson = JSONObject.parseObject(responseStr);
                log.info("[codebase_kernel] the codebase query codebase id response is {}", responseJson);
                // 检查响应状态是否为成功
                if ("ok".equalsIgnoreCase(responseJson.getString("status"))) {
                    // 获取result数组
                    JSONArray resultArray = responseJson.getJSONArray("result");
                    if (resultArray != null && !resultArray.isEmpty()) {
                        // 取第一个元素的id
                        JSONObject firstCodebase = resultArray.getJSONObject(0);
                        String codebaseId = firstCodebase.getString("id");
                        if (ObjectUtils.isNotEmpty(codebaseId)) {
                            return codebaseId;
                        }
                    }
                }
            } else {
                log.warn("[codebase_kernel] the codebase query codebase id request failed: {}", response.code());
            }
        } catch (IOException e) {
            log.error("[codebase_kernel] the codebase query codebase id request error is {}", e.getMessage());
        }
        return "";
    }

    /**
     * Returns the ids of all codebases the kernel lists for this repository, in the kernel's order
     * (the baseline codebase first, then the personal one), or an empty list when the call fails or
     * the status is not "ok".
     */
    public static List<String> queryCodeBaseIdList(Project project) {
        String url = getKernelServerAddress() + CODEBASE_KERNEL_QUERY_CODEBASES + PROJECT_PARAM + getGitPath(project);
        Request request = new Request.Builder()
                .header("x-snap-traceid", TsBotServiceUtil.getNewTraceId())
                .header("Authorization", OkHttpUtil.getBase64UserNamePwd())
                .url(url)
                .get()
                .build();
        List<String> codebaseIds = new ArrayList<>();
        try (Response response = CLIENT.newCall(request).execute()) {
            // A non-2xx reply gives null here and so an empty list; unlike queryCodeBaseId, no
            // warning is logged for it.
            JSONObject responseJson = response.isSuccessful() ? JSONObject.parseObject(response.body().string()) : null;
            if (responseJson != null && "ok".equalsIgnoreCase(responseJson.getString("status"))
                    && responseJson.getJSONArray("result") != null) {
                JSONArray resultArray = responseJson.getJSONArray("result");
                for (int i = 0; i < resultArray.size(); i++) {
                    // Entries with a missing or empty id are skipped, so the returned list can be
                    // shorter than the result array.
                    String codebaseId = resultArray.getJSONObject(i).getString("id");
                    if (ObjectUtils.isNotEmpty(codebaseId)) {
                        codebaseIds.add(codebaseId);
                    }
                }
            }
        } catch (IOException e) {
            log.error("[codebase_kernel] the codebase query codebase id list request error is {}", e.getMessage());
        }
        return codebaseIds;
    }

    /**
     * Posts a minimal AgentInitInfo holding only the repository's local git path and the plugin
     * path. It then formats indexTime as local time. An empty JSON object, a non-positive time, or
     * any exception gives an empty string.
     */
    public static String getLastIndexStartTime(Project project) {
        try {
            String targetDir = getGitPath(project);
            Map<String, String> header = new HashMap<>();
            header.put("Content-Type", "application/json");
            header.put("User-Agent", "insomnia/11.1.0");
            header.put("x-snap-traceid", TsBotServiceUtil.getNewTraceId());
            AgentInitInfo agentInitInfo = new AgentInitInfo();
            agentInitInfo.setTargetDir(targetDir);
            agentInitInfo.setTurboPluginPath(PluginInfoUtils.getPluginPath().toString());
            String response = OkHttpUtil.post(getKernelServerAddress() + CODEBASE_KERNEL_QUERY_INDEXTIME, header, OkHttpUtil.getRequestBody(agentInitInfo));
            JSONObject responseJson = JSONObject.parseObject(response);
            log.info("[codebase] the codebase query last index start time response is {}", responseJson);
            if (responseJson.isEmpty()) {
                return "";
            }
            long indexTime = responseJson.getLong("indexTime");
            if (indexTime <= 0) {
                return "";
            }
            return convertTimestampToTime(indexTime);
        } catch (Exception e) {
            log.error("codebase init error : ", e);
        }
        return "";
    }

    /**
     * Treats the value as epoch milliseconds and formats it in the JVM's default time zone, with
     * slashes as in the other stored times. Zero or negative input gives an empty string. A new
     * SimpleDateFormat per call avoids sharing that non-thread-safe class.
     */
    private static String convertTimestampToTime(long timestamp) {
        if (Long.compare(timestamp, 0L) <= 0) {
            return "";
        }
        Date date = new Date(timestamp);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        return sdf.format(date);
    }

    /**
     * Replaces branchList with the distinct branch names in reply order, and branchInfoMap with
     * name to last success time, dashes turned into slashes. Branches without a time are listed
     * but get no map entry. An empty result clears branchList and leaves branchInfoMap as it was.
     */
    private static void getCodeBaseBranchList(Project project, List<CodeBaseKernelBranch> result) {
        if (result.size() == 0) {
            CodeBaseIndexManager.getInstance(project).branchList = new ArrayList<>();
            return;
        }
        List<String> branchList = new ArrayList<>();
        Map<String, String> branchInfoMap = new HashMap<>();
        for (CodeBaseKernelBranch branch : result) {
            String branchName = branch.getBranchName();
            String lastSuccessTime = branch.getLastSuccessTime();
            branchList.add(branchName);
            // 上次成功时间可能为空，因此需要判断下
            if (!ObjectUtils.isEmpty(lastSuccessTime)) {
                branchInfoMap.put(branchName, lastSuccessTime.replace("-", "/"));
            }
        }
        // distinct keeps the first position of a repeated name. In branchInfoMap, a later
        // duplicate's time overwrites an earlier one.
        CodeBaseIndexManager.getInstance(project).branchList = branchList.stream().distinct().collect(Collectors.toList());
        CodeBaseIndexManager.getInstance(project).branchInfoMap = branchInfoMap;
    }

    /**
     * One polling step. It resolves the codebase id, reads the status of the push task's branch,
     * maps it to RUNNING, FINISHED or ERROR on codebasePushTask, and publishes the task. A missing
     * id marks ERROR and stops polling. An empty branch returns with no change. FINISHED also
     * re-enables the codebase in the kernel config, refreshes branches and recreates the status
     * task, while ERROR disposes it.
     */
    public static void getCodeBasePushTaskStatus(Project project) {
        String baseUrl = getKernelServerAddress();
        String codeBaseId = queryCodeBaseId(project);
        // 如果codebase服务不存在上传的路径，此时获取codebaseId为空
        if (ObjectUtils.isEmpty(codeBaseId)) {
            CodeBaseIndexManager.getInstance(project).codebasePushTask.setIndexStatus("ERROR");
            CodeBaseIndexManager.getInstance(project).codebaseIndexesStatus = false;
            // Subscribers are told about the ERROR state before the status task is disposed.
            CodeBaseIndexManager.getInstance(project).codebasePushTaskPublishSubject.onNext(CodeBaseIndexManager.getInstance(project).codebasePushTask);
            CodeBaseIndexManager.getInstance(project).disposeCodebaseStatusTask();
            return;
        }
        String branchName = CodeBaseIndexManager.getInstance(project).codebasePushTask.getBranch();
        // 如果分支名称没有获取到，不进行分支状态查询
        if (ObjectUtils.isEmpty(branchName)) {
            return;
        }
        // The branch name is URL-encoded because it sits in the query string; "feat/a b" becomes
        // "feat%2Fa+b".
        String url = baseUrl + CODEBASE_KERNEL_QUERY_CODEBASES + "/" + codeBaseId + BRANCH_PARAM + URLEncoder.encode(branchName, StandardCharsets.UTF_8);
        // 构建GET请求
        Request request = new Request.Builder()
                .header("x-snap-traceid", TsBotServiceUtil.getNewTraceId())
                .url(url)
                .get()
                .build();
        // 发送请求并处理响应
        try (Response response = CLIENT.newCall(request).execute()) {
            if (response.isSuccessful()) {
                String responseStr = response.body().string();
                JSONObject responseJson = JSONObject.parseObject(responseStr);
                log.info("[codebase] the codebase task status response is {}", responseJson);

                // 检查响应状态是否为成功
                if ("ok".equalsIgnoreCase(responseJson.getString("status"))) {
                    JSONObject resultJson = responseJson.getJSONObject("result");
                    JSONArray branchesArray = resultJson.getJSONArray("branches");

                    if (branchesArray != null && !branchesArray.isEmpty()) {
                        // 优先取当前分支，找不到时取第一个元素
                        JSONObject branchJson = null;
                        for (int i = 0; i < branchesArray.size(); i++) {
                            JSONObject branch = branchesArray.getJSONObject(i);
                            if (branchName.equals(branch.getString("branch_name"))) {
                                branchJson = branch;
                                break;
                            }
                        }
                        if (branchJson == null && !branchesArray.isEmpty()) {
                            branchJson = branchesArray.getJSONObject(0);
                        }
                        if (branchJson != null) {
                            String lastTaskStatus = branchJson.getString("last_task_status");
                            String lastSuccessTime = branchJson.getString("last_success_time");
                            String mappedStatus;
                            // codebase服务的状态有多种类型，这里需要转换为tsbot界面预定义的状态
                            if ("RUNNING".equalsIgnoreCase(lastTaskStatus) || "PENDING".equalsIgnoreCase(lastTaskStatus)) {
                                // PENDING is shown as RUNNING too. The task's creation time, with
                                // dashes turned into slashes, becomes the displayed start time.
                                mappedStatus = "RUNNING";
                                CodeBaseIndexManager.getInstance(project).codebasePushTask.setStartParseTime(branchJson.getString("last_task_create_time").replace("-", "/"));
                            } else {
                                // Any other status counts as FINISHED when a last success time
                                // exists, and ERROR otherwise. For example, a failed latest run
                                // after an earlier success shows FINISHED.
                                mappedStatus = StringUtils.isNotEmpty(lastSuccessTime) ? "FINISHED" : "ERROR";
                            }
                            CodeBaseIndexManager.getInstance(project).codebasePushTask.setIndexStatus(mappedStatus);
                            // The task log is cleared on every mapped status.
                            CodeBaseIndexManager.getInstance(project).codebasePushTask.setTaskLog("");

                            // 状态为"FINISHED"，表示任务已完成
                            if ("FINISHED".equals(mappedStatus)) {
                                // Sends the project base path as the enabled directory before the
                                // push task is updated and published.
                                patchKernelCodebaseEnable(project.getBasePath());
                                if (ObjectUtils.isNotEmpty(lastSuccessTime)) {
                                    // 记录上次索引成功时间
                                    CodeBaseIndexManager.getInstance(project).codebasePushTask.setLastUpdateDate(lastSuccessTime.replace("-", "/"));
                                }
                                if (ObjectUtils.isNotEmpty(lastSuccessTime)) {
                                    CodeBaseIndexManager.getInstance(project).codebasePushTask.setStartParseTime(lastSuccessTime.replace("-", "/"));
                                }
                                // The status task is disposed and then recreated after queryBranch
                                // has refreshed branchList and branchInfoMap.
                                CodeBaseIndexManager.getInstance(project).disposeCodebaseStatusTask();
                                CodeBaseIndexManager.getInstance(project).codebaseIndexesStatus = true;
                                CodeBaseKernelUtil.queryBranch(project);
                                CodeBaseIndexManager.getInstance(project).createCodebaseStatusTask();
                                // Published last, so subscribers read the task after the index
                                // flag, success times and branch lists have been updated.
                                CodeBaseIndexManager.getInstance(project).codebasePushTaskPublishSubject.onNext(CodeBaseIndexManager.getInstance(project).codebasePushTask);
                            } else {
                                CodeBaseIndexManager.getInstance(project).codebaseIndexesStatus = false;
                                // RUNNING leaves the status task in place so polling continues;
                                // only ERROR disposes it.
                                CodeBaseIndexManager.getInstance(project).codebasePushTaskPublishSubject.onNext(CodeBaseIndexManager.getInstance(project).codebasePushTask);
                                // 任务状态为ERROR时，停止任务状态查询任务
                                if ("ERROR".equals(mappedStatus)) {
                                    CodeBaseIndexManager.getInstance(project).disposeCodebaseStatusTask();
                                }
                            }
                        }
                    }
                }
            } else {
                // On a non-2xx reply the body is logged along with the code.
                log.warn("[codebase] the codebase task status request failed: {}, response: {}", response.code(), response.body().string());
            }
        } catch (IOException e) {
            log.error("[codebase] the codebase task status request error is {}", e.getMessage());
        }
    }

    /**
     * Returns the current branch of the first repository GitUtils reports, or null when the git
     * plugin is inactive or no repository is found. With several repositories, only the first one
     * is used.
     */
    public static String getCurrentBranch(Project project) {
        if (!EnvCheckUtil.checkGitPluginStatus().isActivated()) {
            log.warn("Git plugin is not available, skip getCurrentBranch");
            return null;
        }
        List<GitInfo> gitInfoList = GitUtils.getGitInfoList(project);
        if (!ObjectUtils.isEmpty(gitInfoList) && !ObjectUtils.isEmpty(gitInfoList.get(0))) {
            GitInfo gitInfo = gitInfoList.get(0);
            return gitInfo.getCurrentBranchName();
        }
        return null;
    }

    /**
     * Returns the local path of the first repository, or null in the same cases as
     * getCurrentBranch. Callers concatenate it into URLs, where a null appears as the text "null".
     */
    public static String getGitPath(Project project) {
        if (!EnvCheckUtil.checkGitPluginStatus().isActivated()) {
            log.warn("Git plugin is not available, skip getGitPath");
            return null;
        }
        List<GitInfo> gitInfoList = GitUtils.getGitInfoList(project);
        if (!ObjectUtils.isEmpty(gitInfoList) && !ObjectUtils.isEmpty(gitInfoList.get(0))) {
            GitInfo gitInfo = gitInfoList.get(0);
            return gitInfo.getLocalRepoPath();
        }
        return null;
    }

    /**
     * Reads the grant flag and grant URL from the kernel and stores both on codebasePushTask; a
     * missing isGrant counts as false. A non-ok status, a non-2xx reply or an IO error is only
     * logged, and the stored values stay as they were.
     */
    public static void getCodeHubAuth(Project project) {
        String baseUrl = getKernelServerAddress();
        String url = baseUrl + CODEBASE_KERNEL_USER_AUTH;

        Request request = new Request.Builder()
                .header("x-snap-traceid", TsBotServiceUtil.getNewTraceId())
                .url(url)
                .get()
                .build();
        try (Response response = CLIENT.newCall(request).execute()) {
            if (response.isSuccessful()) {
                String responseStr = response.body().string();
                JSONObject responseJson = JSONObject.parseObject(responseStr);
                log.info("[codebase_kernel] the codebase query user auth response is {}", responseJson);
                if ("ok".equalsIgnoreCase(responseJson.getString("status"))) {
                    JSONObject resultJson = responseJson.getJSONObject("result");
                    if (resultJson != null) {
                        CodeBaseIndexManager.getInstance(project).codebasePushTask.setCodeHubAuth(resultJson.containsKey("isGrant") ? resultJson.getBoolean("isGrant") : false);
                        CodeBaseIndexManager.getInstance(project).codebasePushTask.setCodeHubAuthUrl(resultJson.getString("grantUrl"));
                    }
                } else {
                    log.error("[codebase_kernel] the codebase query user auth error: {},{}", responseJson.getString("error_code"), responseJson.getString("error_msg"));
                }
            } else {
                log.error("[codebase_kernel] the codebase query user auth request failed: {}", response.code());
            }
        } catch (IOException e) {
            log.error("[codebase_kernel] the codebase query user auth request error", e);
        }
    }

    /**
     * Sends DELETE with no body. The stored grant flag is cleared only when the status is ok in
     * any letter case; the grant URL is left as it was.
     */
    public static void deleteCodeHubAuth(Project project) {
        String baseUrl = getKernelServerAddress();
        String url = baseUrl + CODEBASE_KERNEL_DELETE_AUTH;

        Request request = new Request.Builder()
                .header("x-snap-traceid", TsBotServiceUtil.getNewTraceId())
                .url(url)
                .delete()
                .build();
        // The trace id is logged before sending, so a call that fails can still be matched with
        // kernel logs.
        log.info("[codebase_kernel] the codebase delete user auth x-snap-traceid: {}", request.header("x-snap-traceid"));
        try (Response response = CLIENT.newCall(request).execute()) {
            if (response.isSuccessful()) {
                String responseStr = response.body().string();
                JSONObject responseJson = JSONObject.parseObject(responseStr);
                log.info("[codebase_kernel] the codebase delete user auth response is {}", responseJson);
                if ("OK".equalsIgnoreCase(responseJson.getString("status"))) {
                    CodeBaseIndexManager.getInstance(project).codebasePushTask.setCodeHubAuth(false);
                } else {
                    log.error("[codebase_kernel] the codebase delete user auth error: {},{}", responseJson.getString("error_code"), responseJson.getString("error_msg"));
                }
            } else {
                log.error("[codebase_kernel] the codebase delete user auth request failed: {}", response.code());
            }
        } catch (IOException e) {
            log.error("[codebase_kernel] the codebase delete user auth request error is {}", e.getMessage());
        }
    }

    /**
     * The same three headers that several methods build inline. Each call creates a new trace id,
     * so each request can be traced separately.
     */
    private static Map<String, String> getCommonHeaders() {
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json");
        header.put("User-Agent", "insomnia/11.1.0");
        header.put("x-snap-traceid", TsBotServiceUtil.getNewTraceId());
        return header;
    }



    /**
     * POSTs the empty body to the project init endpoint with the encoded project path. The reply
     * is parsed as CodeBaseProgress only to check its status. Nothing is returned; a status other
     * than lowercase "ok" is logged, since equals here is case-sensitive.
     */
    public static void initCodeBaseProject(Project project){
        if (!TrustedProjects.isTrusted(project)) {
            return;
        }
        try {
            String url = getKernelServerAddress() + CODEBASE_KERNEL_PROJECT_INIT + OkHttpUtil.getEncodeProjectPath(project);
            log.info("[codebase] init codebase project url: {}", url);
            Map<String, String> commonHeaders = getCommonHeaders();
            String response = OkHttpUtil.post(url, commonHeaders, EMPTY_REQUEST_BODY);
            if (UNAUTHORIZED.equals(response)) {
                log.error("Authentication failed: {}", response);
                return;
            }
            log.info("[codebase] init codebase project response: {}", response);
            CodeBaseProgress progress = JSON.parseObject(response, CodeBaseProgress.class);
            if(progress == null || !"ok".equals(progress.getStatus())){
                log.error("[codebase] init codebase project failed");
            }
        } catch (Exception e) {
            log.error("codebase init error: ", e);
        }
    }

    /**
     * Same request pattern as initCodeBaseProject, against the v2 full index endpoint. The caller
     * gets no result; progress is read separately with queryCodeBaseProcess.
     */
    public static void codebaseStartIndex(Project project){
        // 信任根目录检查
        if (!TrustedProjects.isTrusted(project)) {
            return;
        }
        try {
            String url = getKernelServerAddress() + CODEBASE_KERNEL_START_INDEX + OkHttpUtil.getEncodeProjectPath(project);
            log.info("[codebase] codebase start index url: {}", url);
            Map<String, String> commonHeaders = getCommonHeaders();
            String response = OkHttpUtil.post(url, commonHeaders, EMPTY_REQUEST_BODY);
            if (UNAUTHORIZED.equals(response)) {
                log.error("Authentication failed: {}", response);
                return;
            }
            log.info("[codebase] codebase start index response: {}", response);
            CodeBaseProgress progress = JSON.parseObject(response, CodeBaseProgress.class);
            if(progress == null || !"ok".equals(progress.getStatus())){
                log.error("[codebase] codebase start index failed");
            }
        } catch (Exception e) {
            log.error("codebase start index error: ", e);
        }
    }

    /**
     * Same pattern again, against the v2 incremental index endpoint; the caller gets no result and
     * failures only log.
     */
    public static void codebaseStartIncrementIndex(Project project){
        // 信任根目录检查
        if (!TrustedProjects.isTrusted(project)) {
            return;
        }
        try {
            String url = getKernelServerAddress() + CODEBASE_KERNEL_START_INCREMENT_INDEX + OkHttpUtil.getEncodeProjectPath(project);
            log.info("[codebase] codebase start increment index url: {}", url);
            Map<String, String> commonHeaders = getCommonHeaders();
            String response = OkHttpUtil.post(url, commonHeaders, EMPTY_REQUEST_BODY);
            if (UNAUTHORIZED.equals(response)) {
                log.error("Authentication failed: {}", response);
                return;
            }
            log.info("[codebase] codebase start increment index response: {}", response);
            CodeBaseProgress progress = JSON.parseObject(response, CodeBaseProgress.class);
            if(progress == null || !"ok".equals(progress.getStatus())){
                log.error("[codebase] codebase start increment index failed");
            }
        } catch (Exception e) {
            log.error("codebase start increment index error: ", e);
        }
    }

    /**
     * Untrusted projects, unauthorized replies and exceptions return a fresh empty
     * CodeBaseProgress. A parsed reply is returned whatever its status, and if parsing yields
     * null, that null is returned.
     */
    public static CodeBaseProgress queryCodeBaseProcess(Project project){
        // 信任根目录检查
        if (!TrustedProjects.isTrusted(project)) {
            return new CodeBaseProgress();
        }
        CodeBaseProgress progress = new CodeBaseProgress();
        try {
            String url = getKernelServerAddress() + CODEBASE_KERNEL_QUERY_TASK_PROCESS + OkHttpUtil.getEncodeProjectPath(project);
            log.info("[codebase] query CodeBase process url: {}", url);
            Map<String, String> commonHeaders = getCommonHeaders();
            String response = OkHttpUtil.get(url, commonHeaders, null);
            if (UNAUTHORIZED.equals(response)) {
                log.error("Authentication failed: {}", response);
                return progress;
            }
            log.info("[codebase] query CodeBase process response: {}", response);
            progress = JSON.parseObject(response, CodeBaseProgress.class);
            if(progress == null || !"ok".equals(progress.getStatus())){
                log.error("[codebase] query CodeBase process failed");
            }
        } catch (Exception e) {
            log.error("query CodeBase process: ", e);
        }
        return progress;
    }

    /**
     * Same pattern as queryCodeBaseProcess, sent as a POST with the empty body. A parsed
     * IgnoreFileResponse is returned even when its status is not lowercase "ok".
     */
    public static IgnoreFileResponse codebaseCreateIgnoreFile(Project project){
        // 信任根目录检查
        if (!TrustedProjects.isTrusted(project)) {
            return new IgnoreFileResponse();
        }
        IgnoreFileResponse ignoreFileResponse = new IgnoreFileResponse();
        try {
            String url = getKernelServerAddress() + CODEBASE_KERNEL_CREATE_IGNORE_FILE + OkHttpUtil.getEncodeProjectPath(project);
            log.info("[codebase] codebase create ignore file url: {}", url);
            Map<String, String> commonHeaders = getCommonHeaders();
            String response = OkHttpUtil.post(url, commonHeaders, EMPTY_REQUEST_BODY);
            if (UNAUTHORIZED.equals(response)) {
                log.error("Authentication failed: {}", response);
                return ignoreFileResponse;
            }
            log.info("[codebase] codebase create ignore file response: {}", response);
            ignoreFileResponse = JSON.parseObject(response, IgnoreFileResponse.class);
            if(ignoreFileResponse == null || !"ok".equals(ignoreFileResponse.getStatus())){
                log.error("[codebase] codebase create ignore file failed");
            }
        } catch (Exception e) {
            log.error("codebase create ignore file error: ", e);
        }
        return ignoreFileResponse;
    }

    /**
     * GET version of the same pattern. The parsed FileCountResponse is returned even when its
     * status is not lowercase "ok", and an empty one is returned for an untrusted project, an
     * unauthorized reply or an error.
     */
    public static FileCountResponse codebaseQueryAllFileCount(Project project){
        // 信任根目录检查
        if (!TrustedProjects.isTrusted(project)) {
            return new FileCountResponse();
        }
        FileCountResponse fileCountResponse = new FileCountResponse();
        try {
            String url = getKernelServerAddress() + CODEBASE_KERNEL_ALL_FILE_COUNT + OkHttpUtil.getEncodeProjectPath(project);
            log.info("[codebase] codebase query all file count url: {}", url);
            Map<String, String> commonHeaders = getCommonHeaders();
            String response = OkHttpUtil.get(url, commonHeaders, null);
            if (UNAUTHORIZED.equals(response)) {
                log.error("Authentication failed: {}", response);
                return fileCountResponse;
            }
            log.info("[codebase] codebase query all file count response: {}", response);
            fileCountResponse = JSON.parseObject(response, FileCountResponse.class);
            if(fileCountResponse == null || !"ok".equals(fileCountResponse.getStatus())){
                log.error("[codebase] codebase query all file count failed");
            }
        } catch (Exception e) {
            log.error("codebase query all file count error: ", e);
        }
        return fileCountResponse;
    }

    /**
     * Same pattern for the embedded file path query. The caller must check the status of the
     * returned EmbeddedFileResponse itself.
     */
    public static EmbeddedFileResponse codebaseQueryEmbeddedFilePath(Project project){
        // 信任根目录检查
        if (!TrustedProjects.isTrusted(project)) {
            return new EmbeddedFileResponse();
        }
        EmbeddedFileResponse embeddedFileResponse = new EmbeddedFileResponse();
        try {
            String url = getKernelServerAddress() + CODEBASE_KERNEL_EMBEDDED_FILE_PATH + OkHttpUtil.getEncodeProjectPath(project);
            log.info("[codebase] codebase query embedded file path url: {}", url);
            Map<String, String> commonHeaders = getCommonHeaders();
            String response = OkHttpUtil.get(url, commonHeaders, null);
            if (UNAUTHORIZED.equals(response)) {
                log.error("Authentication failed: {}", response);
                return embeddedFileResponse;
            }
            log.info("[codebase] codebase query embedded file path response: {}", response);
            embeddedFileResponse = JSON.parseObject(response, EmbeddedFileResponse.class);
            if(embeddedFileResponse == null || !"ok".equals(embeddedFileResponse.getStatus())){
                log.error("[codebase] codebase query embedded file path failed");
            }
        } catch (Exception e) {
            log.error("codebase query embedded file path error: ", e);
        }
        return embeddedFileResponse;
    }

    /**
     * DELETE with the empty JSON body. Returns true only when the reply's status is ok in any
     * letter case. An untrusted project, an unauthorized reply, unparsable text or an exception
     * gives false.
     */
    public static boolean deleteIndex(Project project){
        // 信任根目录检查
        if (!TrustedProjects.isTrusted(project)) {
            return false;
        }
        try {
            String url = getKernelServerAddress() + CODEBASE_KERNEL_DELETE_INDEX + OkHttpUtil.getEncodeProjectPath(project);
            log.info("[codebase] codebase delete index url: {}", url);
            Map<String, String> commonHeaders = getCommonHeaders();
            String response = OkHttpUtil.delete(url, commonHeaders, EMPTY_REQUEST_BODY);
            if (UNAUTHORIZED.equals(response)) {
                log.error("Authentication failed: {}", response);
                return false;
            }
            log.info("[codebase] codebase delete index response: {}", response);
            JSONObject jsonObject = JSONObject.parseObject(response);
            return "ok".equalsIgnoreCase(jsonObject.getString("status"));
        } catch (Exception e) {
            log.error("codebase delete index error: ", e);
        }
        return false;
    }

    /**
     * PUT with the empty body to the pause endpoint. The true or false rules are the same as
     * deleteIndex.
     */
    public static boolean pauseIndex(Project project){
        // 信任根目录检查
        if (!TrustedProjects.isTrusted(project)) {
            return false;
        }
        try {
            String url = getKernelServerAddress() + CODEBASE_KERNEL_PAUSE_INDEX + OkHttpUtil.getEncodeProjectPath(project);
            log.info("[codebase] codebase pause index url: {}", url);
            Map<String, String> commonHeaders = getCommonHeaders();
            String response = OkHttpUtil.put(url, commonHeaders, EMPTY_REQUEST_BODY);
            if (UNAUTHORIZED.equals(response)) {
                log.error("Authentication failed: {}", response);
                return false;
            }
            log.info("[codebase] codebase pause index response: {}", response);
            JSONObject jsonObject = JSONObject.parseObject(response);
            return "ok".equalsIgnoreCase(jsonObject.getString("status"));
        } catch (Exception e) {
            log.error("codebase pause index error: ", e);
        }
        return false;
    }

    /**
     * PUT with the empty body to the continue endpoint. The true or false rules are the same as
     * deleteIndex, so false does not tell the caller which failure occurred.
     */
    public static boolean continueIndex(Project project){
        // 信任根目录检查
        if (!TrustedProjects.isTrusted(project)) {
            return false;
        }
        try {
            String url = getKernelServerAddress() + CODEBASE_KERNEL_CONTINUE_INDEX + OkHttpUtil.getEncodeProjectPath(project);
            log.info("[codebase] codebase continue index url: {}", url);
            Map<String, String> commonHeaders = getCommonHeaders();
            String response = OkHttpUtil.put(url, commonHeaders, EMPTY_REQUEST_BODY);
            if (UNAUTHORIZED.equals(response)) {
                log.error("Authentication failed: {}", response);
                return false;
            }
            log.info("[codebase] codebase continue index response: {}", response);
            JSONObject jsonObject = JSONObject.parseObject(response);
            return "ok".equalsIgnoreCase(jsonObject.getString("status"));
        } catch (Exception e) {
            log.error("codebase continue index error: ", e);
        }
        return false;
    }

    /**
     * Updates the shared codebaseLocalToolPermission flag from the permission field;
     * getBooleanValue turns a missing field into false. An empty reply or an exception keeps the
     * previous value. This request and the local-tools calls below omit the User-Agent header.
     */
    public static void getLocalToolPermission() {
        // 查询本地工具开关是否开启
        try {
            Map<String, String> header = new HashMap<>();
            header.put("Content-Type", "application/json");
            header.put("x-snap-traceid", TsBotServiceUtil.getNewTraceId());
            String response = OkHttpUtil.get(getKernelServerAddress() + CODEBASE_KERNEL_LOCAL_TOOL_PERMISSION, header, null);
            log.info("[codebase_kernel] get local tool permission resp : {}", response);
            if (StringUtils.isNotEmpty(response)) {
                JSONObject responseJson = JSONObject.parseObject(response);
                codebaseLocalToolPermission = responseJson.getBooleanValue("permission");
            }
        } catch (Exception e) {
            log.error("[codebase_kernel] get local tool permission error: {}", e.getMessage(), e);
        }
    }

    /**
     * True only when the status field is "open" in any letter case; any other value, an empty
     * reply or an error gives false.
     */
    public static boolean getCodeGraphStatus() {
        try {
            Map<String, String> header = new HashMap<>();
            header.put("Content-Type", "application/json");
            header.put("x-snap-traceid", TsBotServiceUtil.getNewTraceId());
            String response = OkHttpUtil.get(getKernelServerAddress() + CODEBASE_KERNEL_LOCAL_TOOL_CODEGRAPH, header, null);
            log.info("[codebase_kernel] get codegraph status resp : {}", response);
            if (StringUtils.isNotEmpty(response)) {
                JSONObject responseJson = JSONObject.parseObject(response);
                return "open".equalsIgnoreCase(responseJson.getString("status"));
            }
        } catch (Exception e) {
            log.error("[codebase_kernel] get codegraph status error: {}", e.getMessage(), e);
        }
        return false;
    }

    /**
     * The base path is URL-encoded and "+" is replaced with %20, so a space reaches the kernel as
     * %20; "my proj" becomes "my%20proj". A null base path makes requireNonNull throw inside the
     * try, which yields false.
     */
    public static boolean getManualIndex(Project project) {
        try {
            Map<String, String> header = new HashMap<>();
            header.put("Content-Type", "application/json");
            header.put("x-snap-traceid", TsBotServiceUtil.getNewTraceId());
            String response = OkHttpUtil.get(getKernelServerAddress() + CODEBASE_KERNEL_LOCAL_TOOL_INDEX
                    + PROJECT_PARAM + URLEncoder.encode(Objects.requireNonNull(project.getBasePath()), StandardCharsets.UTF_8).replace("+", "%20"), header, null);
            log.info("[codebase_kernel] get manual index resp : {}", response);
            if (StringUtils.isNotEmpty(response)) {
                JSONObject responseJson = JSONObject.parseObject(response);
                return responseJson.getBooleanValue("manual");
            }
        } catch (Exception e) {
            log.error("[codebase_kernel] get manual index error: {}", e.getMessage(), e);
        }
        return false;
    }

    /**
     * PUTs the given status string unchanged. The reply is only logged, so callers cannot tell
     * whether the switch was applied.
     */
    public static void updateCodeGraphStatus(String status) {
        // 开关本地工具
        try {
            Map<String, String> header = new HashMap<>();
            header.put("Content-Type", "application/json");
            header.put("x-snap-traceid", TsBotServiceUtil.getNewTraceId());
            Map<String, String> body = new HashMap<>();
            body.put("status", status);
            String response = OkHttpUtil.put(getKernelServerAddress() + CODEBASE_KERNEL_LOCAL_TOOL_CODEGRAPH, header, OkHttpUtil.getRequestBody(body));
            log.info("[codebase_kernel] update codegraph status resp : {}", response);
        } catch (Exception e) {
            log.error("[codebase_kernel] update codegraph status error: {}", e.getMessage(), e);
        }
    }

    /**
     * Tool name and the raw project path travel in the JSON body, so no URL encoding is applied.
     * The reply is only logged.
     */
    public static void triggerManualIndex(String toolName, String projectPath) {
        // 通知Agent开始手动索引
        try {
            Map<String, String> header = new HashMap<>();
            header.put("Content-Type", "application/json");
            header.put("x-snap-traceid", TsBotServiceUtil.getNewTraceId());
            Map<String, String> body = new HashMap<>();
            body.put("tool_name", toolName);
            body.put("project_path", projectPath);
            String response = OkHttpUtil.post(getKernelServerAddress() + CODEBASE_KERNEL_LOCAL_TOOL_INDEX, header, OkHttpUtil.getRequestBody(body));
            log.info("[codebase_kernel] trigger manual index resp : {}", response);
        } catch (Exception e) {
            log.error("[codebase_kernel] trigger manual index error: {}", e.getMessage(), e);
        }
    }


    /**
     * Returns the kernel's progress string, or null if that field is absent. Returns "init" when
     * the reply is empty or the call fails. The path is encoded as in getManualIndex.
     */
    public static String getIndexProgress(Project project) {
        // 查询agent的索引进度
        try {
            Map<String, String> header = new HashMap<>();
            header.put("Content-Type", "application/json");
            header.put("x-snap-traceid", TsBotServiceUtil.getNewTraceId());
            String response = OkHttpUtil.get(getKernelServerAddress() + CODEBASE_KERNEL_LOCAL_TOOL_CODEGRAPH_PROGRESS
                    + URLEncoder.encode(Objects.requireNonNull(project.getBasePath()), StandardCharsets.UTF_8).replace("+", "%20"), header, null);
            log.info("[codebase_kernel] get index progress resp : {}", response);
            if (StringUtils.isNotEmpty(response)) {
                JSONObject responseJson = JSONObject.parseObject(response);
                return responseJson.getString("progress");
            }
        } catch (Exception e) {
            log.error("[codebase_kernel] get index progress error: {}", e.getMessage(), e);
        }
        return "init";
    }

    /**
     * Same body and error handling as triggerManualIndex, sent to the incremental local-tools
     * endpoint.
     */
    public static void triggerManualIncreseIndex(String toolName, String projectPath) {
        try {
            Map<String, String> header = new HashMap<>();
            header.put("Content-Type", "application/json");
            header.put("x-snap-traceid", TsBotServiceUtil.getNewTraceId());
            Map<String, String> body = new HashMap<>();
            body.put("tool_name", toolName);
            body.put("project_path", projectPath);
            String response = OkHttpUtil.post(getKernelServerAddress() + CODEBASE_KERNEL_LOCAL_TOOL_INCRESE_INDEX, header, OkHttpUtil.getRequestBody(body));
            log.info("[codebase_kernel] trigger manual increse index resp : {}", response);
        } catch (Exception e) {
            log.error("[codebase_kernel] trigger manual increse index error: {}", e.getMessage(), e);
        }
    }
}
