/*
 * Builds the agent list and per-agent details shown in the IDE chat, and keeps both in
 * PromptGPTsPersistentState as JSON strings. refreshGPTs and refreshAgentDetailInfo first ask the
 * remote agent service. If that yields nothing, they fall back to the persisted cache and then to
 * a bundled JSON resource, and they write whichever result they chose back into the persistent
 * state for later reads. Agent ids move between server ids and local aliases through a mapping
 * table loaded once at class initialisation. The remote list fetch also records static state that
 * later calls read: the server ids of the inline-chat and code agents, the OMO agent map and the
 * first OMO agent id. Until a list fetch has set codeAgentId, a realAgentId equal to
 * CODE_AGENT_ID_ALIAS resolves to null, while the inline-chat alias falls back to the mapping
 * table.
 */
package com.huawei.snap.chat.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.huawei.codeelf.common.i18n.ChatI18nBundle;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.AgentType;
import com.huawei.codeelf.common.util.HttpStatusCode;
import com.huawei.codeelf.common.util.I18nUtil;
import com.huawei.codeelf.common.util.OkHttpUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.agent.codeagent.CodeAgentKernelService;
import com.huawei.snap.chat.agent.codeagent.vo.ModelCreditVO;
import com.huawei.snap.chat.cache.ModelCreditCache;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.components.ChatMessageService;
import com.huawei.snap.chat.model.AgentDescription;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.ModelConfig;
import com.huawei.snap.chat.model.PromptGPT;
import com.huawei.snap.chat.model.PromptGptDetail;
import com.huawei.snap.chat.model.PromptGptTask;
import com.huawei.snap.chat.model.SubAgent;
import com.huawei.snap.chat.model.UserAgents;
import com.huawei.snap.chat.service.UserModelService;
import com.huawei.snap.chat.settings.PromptGPTsPersistentState;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.util.text.VersionComparatorUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PromptGPTsUtil {
    private static final Logger log = LoggerFactory.getLogger(PromptGPTsUtil.class);
    /**
     * Combined with the locale language and DEFAULT_GPTS_PATH to form the bundled list path, e.g.
     * "promptGPTs/zh/defaultGPTsList.json" when the language is "zh".
     */
    private static final String GPTS_DIR = "promptGPTs/";
    private static final String DEFAULT_GPTS_PATH = "/defaultGPTsList.json";
    public static final String DEFAULT_AGENT_NAME = PluginInfoUtils.getPluginName();
    /**
     * Token in an agent's or task's supported-IDE list that matches every IDE product code.
     */
    private static final String DEFAULT_SUPPORTED_IDEA_VERSION_NAME = "default";
    /**
     * Token in a model's supported-IDE list that matches every IDE product code; models use this
     * instead of "default".
     */
    private static final String ALL_SUPPORTED_IDEA_VERSION_NAME = "all";
    /**
     * Read by getAgentIdMapping on internal builds; HC_AGENT_ID_MAPPING_PATH is used otherwise.
     */
    private static final String AGENT_ID_MAPPING_PATH = "promptGPTs/InternalAgentIdMapping.json";

    private static final String HC_AGENT_ID_MAPPING_PATH = "promptGPTs/HCAgentIdMapping.json";
    /**
     * Maps a server or original agent id to a local alias such as CodeAgent. It is initialised
     * during class loading, after log, so getAgentIdMapping can already log an IOException.
     */
    private static final Map<String, String> agentIdMapping = getAgentIdMapping();
    private static final Integer ORIGINAL_AGENT_TAG = 0;
    /**
     * Category value that marks an agent as OMO in the remote list; any shown agent with it
     * switches getGPTsFromRemote to the OMO result list.
     */
    private static final Integer OMO_AGENT_TAG = 1;
    /**
     * OMO agents keyed by server agent id; getGPTsFromRemote adds entries and this class never
     * removes them, so agents from earlier fetches stay in the map.
     */
    private static final ConcurrentMap<String, PromptGPT> OMO_AGENT_MAP = new ConcurrentHashMap<>();
    /**
     * Paging arguments passed to getUserAgents; they stay null until setPage and setLimit are
     * called.
     */
    private static Integer page;
    private static Integer limit;
    /**
     * Server id of the agent whose alias resolves to InLineChat, captured during each list fetch
     * for getValidAgentIdFromRequest.
     */
    private static String inLineChatAgentId;
    /**
     * Server id of the agent whose alias resolves to CodeAgent; getValidAgentIdFromRequest returns
     * it for a realAgentId of CodeAgent.
     */
    private static String codeAgentId;
    public static final String INLINECHAT_AGENT_ID_ALIAS = "InLineChat";
    public static final String CODE_AGENT_ID_ALIAS = "CodeAgent";

    /**
     * Replaced by the first OMO agent in response order whenever a list fetch contains one;
     * otherwise the initial value is returned by getFIRST_OMO_AGENT.
     */
    private static String FIRST_OMO_AGENT = "d645c5b054e34d50924da52864d5ac02";


    private PromptGPTsUtil() {

    }

    /**
     * One-time migration of persisted data keyed by an empty agent id, so that it belongs to the
     * first agent of the freshly stored list. It runs only while isFirstInstallation is set, and
     * the get(0) calls need a non-empty list.
     */
    public static void convertV2(List<PromptGPT> promptGPTList, Project project) {
        if (!PromptGPTsPersistentState.getInstance().isFirstInstallation) {
            return;
        }
        String lastGPTInfoMap = PromptGPTsPersistentState.getInstance().getLastSelectGPT(project);
        // The stored last selection is a JSON object keyed by release type; only an entry whose
        // agent_id is empty is replaced.
        if (!lastGPTInfoMap.isEmpty()) {
            JSONObject lastGPTInfo = JSON.parseObject(lastGPTInfoMap).getJSONObject(VersionUtil.getReleaseType());
            if (lastGPTInfo != null && "".equals(lastGPTInfo.getString("agent_id"))) {
                JSONObject newLastPromptGPTObj = new JSONObject();
                // The whole first PromptGPT is serialised as a string under the release type, both
                // globally and, below, for this project's base directory path.
                newLastPromptGPTObj.put(VersionUtil.getReleaseType(), JSON.toJSONString(promptGPTList.get(0)));
                PromptGPTsPersistentState.getInstance().setLastSelectGPT(newLastPromptGPTObj.toJSONString());
                log.info("convertV2 set last select gpt: {}", newLastPromptGPTObj.toJSONString());
                PromptGPTsPersistentState.getInstance().getProjectLastestGpt()
                    .put(project.getBaseDir().getPath(), newLastPromptGPTObj.toJSONString());
            }
        }
        String personalPromptMap = PromptGPTsPersistentState.getInstance().getPersonalPromptMapInfo();
        JSONObject personalPromptMapObj = new JSONObject();
        if (!personalPromptMap.isEmpty()) {
            personalPromptMapObj = JSON.parseObject(personalPromptMap);
            // Personal prompts stored under the empty key are moved to the first agent's id; other
            // keys are kept as they are.
            if (personalPromptMapObj != null && personalPromptMapObj.containsKey("")) {
                personalPromptMapObj.put(promptGPTList.get(0).getAgentId(), personalPromptMapObj.get(""));
                personalPromptMapObj.remove("");
            }
        }
        // Written even when nothing moved; an empty stored value becomes "{}".
        PromptGPTsPersistentState.getInstance().setPersonalPromptMapInfo(personalPromptMapObj.toJSONString());
        // Cleared last, after both migrations, so later refreshes skip convertV2.
        PromptGPTsPersistentState.getInstance().isFirstInstallation = false;
    }

    // 刷新 GPT 列表缓存信息
    public static List<PromptGPT> refreshGPTs(@NotNull Project project, boolean useCache, boolean checkLogin) {
        // Order of sources: remote, then the persisted list (only if useCache), then the bundled
        // resource; each later source is tried only when the earlier one gave null or nothing.
        List<PromptGPT> promptGPTList = PromptGPTsUtil.getGPTsFromRemote(project, checkLogin);
        if (promptGPTList.isEmpty()) {
            if (useCache) {
                promptGPTList = PromptGPTsUtil.getGPTsFromCache();
            }
            if (promptGPTList == null || promptGPTList.isEmpty()) {
                promptGPTList = PromptGPTsUtil.getGPTsFromLocal();
            }
        }
        // Whatever list was chosen, including the bundled fallback, replaces the persisted list
        // and triggers convertV2.
        PromptGPTsUtil.refreshCachedGPTs(promptGPTList, project);

        return promptGPTList;
    }

    // 刷新 GPT 任务列表缓存信息
    public static PromptGptDetail refreshAgentDetailInfo(
        @NotNull Project project,
        boolean useCache,
        String agentId,
        String realAgentId,
        boolean isCustomAgent) {
        // getSubAgents leaves the task info null whenever it returns early (not logged in, null
        // response, non-200 status), which is what triggers the fallbacks below.
        PromptGptDetail promptGptDetail = PromptGPTsUtil.getSubAgents(project, agentId, realAgentId);
        if (promptGptDetail.getTaskInfo() == null || promptGptDetail.getTaskInfo().getTaskList() == null) {
            // 获取任务列表失败，使用缓存
            if (useCache) {
                // Returns null when the persisted map has no entry for agentId, which then falls
                // through to the bundled resource.
                promptGptDetail = PromptGPTsUtil.getTasksFromCache(agentId);
                log.info("get tasks from cache.");
            }
            if (promptGptDetail == null) {
                promptGptDetail = PromptGPTsUtil.getGptDetailFromLocal(agentId);
            }
        }
        JSONObject promptTasksListInfoMap = new JSONObject();
        String promptTasksListInfo = PromptGPTsPersistentState.getInstance().getPromptTasksListInfo();
        // A null persisted value leaves an empty map, so the first stored detail starts a new map.
        if (promptTasksListInfo != null) {
            promptTasksListInfoMap = JSON.parseObject(promptTasksListInfo);
        }
        // 自定义agent模型为空时处理兜底逻辑
        if (isCustomAgent && isModelListEmpty(promptGptDetail)) {
            PromptGptDetail codeAgentDetail = PromptGPTsUtil.getTasksFromCache(CODE_AGENT_ID_ALIAS);
            if (codeAgentDetail != null) {
                promptGptDetail = codeAgentDetail;
            }
        }
        // The detail is stored under agentId even when it came from the cache or the bundled
        // resource, overwriting any earlier entry.
        promptTasksListInfoMap.put(agentId, promptGptDetail);
        PromptGPTsPersistentState.getInstance().setPromptTasksListInfo(promptTasksListInfoMap.toJSONString());
        if (AgentUtil.isCodeAgent(agentId)) {
            // Runs after the persisted map has been updated with this agent's detail.
            CodeAgentKernelService.getInstance(project).updateGlobalConfig(agentId);
        }
        return promptGptDetail;
    }

    /**
     * 从本地资源文件获取 GPT 列表
     *
     * @return 本地 GPT 列表数据
     */
    public static List<PromptGPT> getGPTsFromLocal() {
        // A missing resource or a read or parse error leaves this empty list, so the filter below
        // returns an empty result.
        List<PromptGPT> promptGPTList = new ArrayList<>();
        try (InputStream input = PromptGPTsUtil.class.getClassLoader()
            .getResourceAsStream(GPTS_DIR + I18nUtil.getLocaleLanguage() + DEFAULT_GPTS_PATH)) {
            if (input != null) {
                promptGPTList = JSON.parseArray(FileUtil.loadTextAndClose(input), PromptGPT.class);
            }
        } catch (IOException | JSONException ex) {
            log.error("[PromptGPTs] Failed to get default GPTs. e={}", ex.getMessage());
        }

        return PromptGPTsUtil.getFilteredPromptGptList(promptGPTList);
    }

    /**
     * 过滤 promptGptList 中不支持的 IDE 配置
     *
     * @param promptGPTList 待过滤的 promptGPT 列表
     * @return 支持的 promptGptList
     */
    private static List<PromptGPT> getFilteredPromptGptList(List<PromptGPT> promptGPTList) {
        // Keeps an entry only if its supported-IDE list is non-null and contains the current
        // product code or "default". The product code must not be in filteredIde, and
        // supportedVersion, which must be non-null, must contain the release type. For example,
        // supportedIde ["default"] with filteredIde holding the current code is dropped.
        return promptGPTList.stream()
            .filter(
                promptGpt -> promptGpt.getSupportedIde() != null
                    && (promptGpt.getSupportedIde().contains(PluginInfoUtils.getIdeProductCode())
                    || promptGpt.getSupportedIde().contains(DEFAULT_SUPPORTED_IDEA_VERSION_NAME))
                    && (promptGpt.getFilteredIde() == null
                    || !promptGpt.getFilteredIde().contains(PluginInfoUtils.getIdeProductCode()))
                    && promptGpt.getSupportedVersion().contains(VersionUtil.getReleaseType())
            )
            .collect(Collectors.toList());
    }

    /**
     * 从本地获取 GPT 详情
     *
     * @param agentId GPT id
     * @return GPT 任务列表数据
     */
    private static PromptGptDetail getGptDetailFromLocal(String agentId) {
        // Only task info is filled from the bundled resource; model info stays unset.
        PromptGptDetail promptGptDetail = new PromptGptDetail();
        PromptGptDetail.TaskInfo taskInfo = PromptGPTsUtil.getTasksFromLocal(agentId);
        promptGptDetail.setTaskInfo(taskInfo);

        return promptGptDetail;
    }

    private static boolean isModelListEmpty(PromptGptDetail promptGptDetail) {
        // True only when the model list string is exactly "[]", which is what JSON.toJSONString
        // produces in getSubAgents when no model was adapted; null model info counts as not empty.
        return promptGptDetail.getModelInfo() != null
            && Objects.equals(promptGptDetail.getModelInfo().getModelList(), "[]");
    }

    /**
     * 从本地资源文件获取 GPT 任务列表
     *
     * @return 本地 GPT 任务列表数据
     */
    private static PromptGptDetail.TaskInfo getTasksFromLocal(String agentId) {
        // Reparses the whole bundled list on each call and applies no IDE filtering. If no entry
        // has this agentId, the returned TaskInfo keeps a null task list and help text.
        PromptGptDetail.TaskInfo taskInfo = new PromptGptDetail.TaskInfo();
        try (InputStream input = PromptGPTsUtil.class.getClassLoader()
            .getResourceAsStream(GPTS_DIR + I18nUtil.getLocaleLanguage() + DEFAULT_GPTS_PATH)) {
            if (input != null) {
                String promptGPTListStr = FileUtil.loadTextAndClose(input);
                List<PromptGPT> promptGPTList = JSON.parseArray(promptGPTListStr, PromptGPT.class);
                for (PromptGPT promptGPT : promptGPTList) {
                    if (promptGPT.getAgentId().equals(agentId)) {
                        taskInfo.setHelpDescription(promptGPT.getHelpDescription());
                        taskInfo.setTaskList(promptGPT.getTasks());
                        break;
                    }
                }
            }
        } catch (IOException | JSONException ex) {
            log.error("[PromptGptTasks] Failed to get default GPTs. e={}", ex.getMessage());
        }

        return taskInfo;
    }

    /**
     * Blank ids give the plugin name and the workspace type is returned unchanged. Other ids are
     * looked up in the persisted list by alias and give its English name, or "" when the list is
     * empty or has no match.
     */
    public static String getNameFromAgentId(String agentId) {
        if (StringUtils.isBlank(agentId)) {
            return DEFAULT_AGENT_NAME;
        }
        if (AgentType.WORKSPACE.getType().equals(agentId)) {
            return AgentType.WORKSPACE.getType();
        }
        List<PromptGPT> promptGPTList = PromptGPTsUtil.getGPTsFromCache();
        if (promptGPTList == null || promptGPTList.isEmpty()) {
            return "";
        }
        return promptGPTList.stream()
            .filter(promptGPT -> promptGPT.getAgentId().equals(agentId))
            .findFirst()
            .map(PromptGPT::getEnName)
            .orElse("");
    }

    public static List<PromptGPT> getAdaptedGPTs() {
        List<PromptGPT> adaptedGPTList = PromptGPTsUtil.getGPTsFromCache();
        if (adaptedGPTList == null || adaptedGPTList.isEmpty()) {
            return Collections.emptyList();
        }
        // Sorts the freshly parsed list in place, so the persisted order is not changed.
        adaptedGPTList.sort(Comparator.comparingInt(PromptGPT::getIndex));
        return adaptedGPTList;
    }

    /**
     * 以任务为准, 获取缓存数据
     *
     * @param agentId agentId
     * @return 适应任务列表的 GPT
     */
    public static PromptGptDetail getAdaptedAgentInfoByTask(String agentId) {
        // Each call parses the persisted JSON anew, so the filtering and sorting below change only
        // the returned copy.
        PromptGptDetail promptGptDetail = PromptGPTsUtil.getTasksFromCache(agentId);
        if (promptGptDetail == null) {
            return null;
        }
        PromptGptDetail.TaskInfo taskInfo = promptGptDetail.getTaskInfo();
        if (taskInfo == null) {
            return null;
        }
        List<PromptGptTask> cacheTasksList = taskInfo.getTaskList();
        if (cacheTasksList == null) {
            return null;
        }
        List<PromptGptTask> adaptedTasksList = new ArrayList<>();
        // 仅取适应 supportIDE 的任务
        for (PromptGptTask promptGptTask : cacheTasksList) {
            // Drops tasks meant for other IDEs; tasks with no supported-IDE list are kept.
            if (isAdaptedTask(promptGptTask)) {
                adaptedTasksList.add(promptGptTask);
            }
        }
        // 按任务返回顺序排序
        adaptedTasksList.sort(Comparator.comparingInt(PromptGptTask::getTaskOrder));
        // Tasks are ordered by taskOrder, which getSubAgents fills from the server order or the
        // response position.
        taskInfo.setTaskList(adaptedTasksList);
        promptGptDetail.setTaskInfo(taskInfo);

        return promptGptDetail;
    }

    /**
     * 获取当前gpts配置的多模态模型名列表，无或读取失败返回空列表
     *
     * @return 多模态模型名称列表
     */
    public static List<String> getMultimodalModelNames(String agentId) {
        PromptGptDetail detail = getAdaptedAgentInfoByTask(agentId);
        if (detail == null || detail.getModelInfo() == null) {
            return Collections.emptyList();
        }
        // The model list is stored as a JSON string, so it is parsed here on every call.
        List<ModelConfig> models = JSON.parseArray(detail.getModelInfo().getModelList(), ModelConfig.class);
        if (models == null) {
            return Collections.emptyList();
        }
        // Keeps only models whose parameters flag supportsImages as TRUE; a missing flag or
        // missing parameters exclude the model.
        return models.stream()
            .filter(Objects::nonNull)
            .filter(m -> m.getModelParameters() != null
                && Boolean.TRUE.equals(m.getModelParameters().getSupportsImages()))
            .map(ModelConfig::getModelName)
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
    }

    /**
     * check whether a task is adapted to local IDE
     *
     * @param promptGptTask PromptGptTask object
     * @return whether the task is supported in local IDE
     */
    private static boolean isAdaptedTask(PromptGptTask promptGptTask) {
        // Unlike agents in getFilteredPromptGptList, a task with a null supported-IDE list counts
        // as supported.
        return promptGptTask.getSupportedIde() == null
            || promptGptTask.getSupportedIde().contains(PluginInfoUtils.getIdeProductCode())
            || promptGptTask.getSupportedIde().contains(DEFAULT_SUPPORTED_IDEA_VERSION_NAME);
    }

    /**
     * check whether a model is adapted to local IDE
     *
     * @param supportIdes IDEs supported by the model
     * @return whether the model is supported in local IDE
     */
    private static boolean isAdaptedModel(ArrayList<String> supportIdes) {
        // A model with a null or empty supported-IDE list is never adapted; otherwise it needs the
        // current product code or "all".
        return ObjectUtils.isNotEmpty(supportIdes)
            && (supportIdes.contains(PluginInfoUtils.getIdeProductCode()) || supportIdes.contains(
                ALL_SUPPORTED_IDEA_VERSION_NAME));
    }

    /**
     * 从缓存中获取 GPT 详情数据
     *
     * @param agentId GPT id
     * @return GPT 详情数据
     */
    public static PromptGptDetail getTasksFromCache(String agentId) {
        String promptTasksListInfo = PromptGPTsPersistentState.getInstance().getPromptTasksListInfo();
        if (promptTasksListInfo != null) {
            // Parses the whole persisted map on every call; an agentId with no entry yields null.
            Map<String, PromptGptDetail> promptGptDetailMap = JSON.parseObject(promptTasksListInfo,
                new TypeReference<Map<String, PromptGptDetail>>() {
                }.getType());
            return promptGptDetailMap.get(agentId);
        }
        return null;
    }

    public static List<PromptGPT> getGPTsFromCache() {
        // Callers check the result for null as well as empty, since the persisted string may be
        // absent.
        return JSON.parseArray(PromptGPTsPersistentState.getInstance().getPromptGPTsListInfo(), PromptGPT.class);
    }

    private static void refreshCachedGPTs(List<PromptGPT> promptGPTList, Project project) {
        // The full list replaces the persisted one, after which convertV2 may migrate entries
        // keyed by an empty agent id.
        PromptGPTsPersistentState.getInstance().setPromptGPTsListInfo(JSONArray.toJSONString(promptGPTList));
        PromptGPTsUtil.convertV2(promptGPTList, project);
    }

    /**
     * 请求远程服务获取 GPT 列表
     *
     * @param timeout 请求 GPT 远程服务的超时时间
     * @return 远程 GPT 列表数据
     */
    @NotNull
    private static List<PromptGPT> getGPTsFromRemote(@NotNull Project project, boolean checkLogin, long timeout) {
        // Runs the blocking fetch on the common pool and waits at most timeout milliseconds. A
        // timeout or any failure returns an empty list, and the background fetch keeps running.
        CompletableFuture<List<PromptGPT>> getFromRemote = CompletableFuture.supplyAsync(() -> {
            return PromptGPTsUtil.getGPTsFromRemote(project, checkLogin);
        });

        try {
            return getFromRemote.get(timeout, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            log.error("[PromptGPTs] Failed to get remote GPTs in {} ms. e={}", timeout, e.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * 请求远程服务获取 GPT 列表
     *
     * @return 远程 GPT 列表数据
     */
    @NotNull
    private static List<PromptGPT> getGPTsFromRemote(@NotNull Project project, boolean checkLogin) {
        List<PromptGPT> promptGPTList = new ArrayList<>();
        List<PromptGPT> agentPromptList = new ArrayList<>();
        // Agents from the response are placed in up to two lists, and the result is chosen at the
        // end by whether any shown agent is OMO.
        List<PromptGPT> omoPromptList = new ArrayList<>();
        // 未登陆时，不请求agents接口
        if (!LoginService.getInstance().isLogin() || !TsBotServiceUtil.isValidUserRoutingEnv()) {
            return Collections.emptyList();
        }
        long beginTime = System.currentTimeMillis();
        Pair<Integer, String> response = ChatMessageService.getInstance().getUserAgents(getAgentHeader(), page, limit);
        long endTime = System.currentTimeMillis();
        if (response == null) {
            return promptGPTList;
        }

        int statusCode = response.getFirst();
        String responseBody = response.getSecond();
        log.info("[PromptGPTs] Time logger: get gpt request begin at:{}, end at:{}, cost time:{}", beginTime, endTime,
            endTime - beginTime);
        log.info("[PromptGPTs] Response code: {}", statusCode);
        log.info("[PromptGPTs] Response body: {}", responseBody);
        boolean betaOmoDisplaySwitch = false;
        if (OkHttpUtil.checkResponseCode(statusCode)) {
            List<UserAgents> promptGPTS = PromptGPTsUtil.getUserAgentsFromResponse(responseBody);

            boolean isFirst = false;
            for (int i = 0; i < promptGPTS.size(); i++) {
                UserAgents userAgent = promptGPTS.get(i);
                String agentId = userAgent.getAgentId();
                String originalId = userAgent.getOriginalId();
                // The alias is checked for every agent, shown in the IDE or not, so the captured
                // server ids also cover hidden agents.
                if (INLINECHAT_AGENT_ID_ALIAS.equals(PromptGPTsUtil.getValidAgentIdFromResponse(agentId, originalId))) {
                    inLineChatAgentId = agentId;
                }
                if (CODE_AGENT_ID_ALIAS.equals(PromptGPTsUtil.getValidAgentIdFromResponse(agentId, originalId))) {
                    codeAgentId = agentId;
                }

                if (userAgent.isShowInIde()) {
                    PromptGPT promptGPT = new PromptGPT();
                    promptGPT.setRealAgentId(agentId);
                    // agentId holds the local alias (or the original or server id when unmapped),
                    // while realAgentId keeps the server id used for detail requests.
                    promptGPT.setAgentId(PromptGPTsUtil.getValidAgentIdFromResponse(agentId, originalId));
                    promptGPT.setZhName(userAgent.getAlias().getZhName());
                    promptGPT.setEnName(userAgent.getAlias().getEnName());
                    promptGPT.setDescription(PromptGPTsUtil.getDescription(userAgent.getAgentDescription()));
                    promptGPT.setIcon(userAgent.getIcon());
                    // The server order wins; without it the position in the response is used, e.g.
                    // the third agent gets index 2.
                    promptGPT.setIndex(
                        userAgent.getAgentOrder() != null ? userAgent.getAgentOrder().intValue() : i);
                    promptGPT.setSupportedIde(new ArrayList<>(Arrays.asList(userAgent.getSupportedClients())));
                    promptGPT.setCategory(userAgent.getCategory());
                    promptGPTList.add(promptGPT);
                    if (Objects.equals(userAgent.getCategory(), OMO_AGENT_TAG)) {
                        betaOmoDisplaySwitch = true;
                        OMO_AGENT_MAP.put(agentId, promptGPT);
                        // isFirst limits this to the first OMO agent in response order during this
                        // fetch.
                        if (!isFirst) {
                            FIRST_OMO_AGENT = agentId;
                            isFirst = true;
                        }
                    }
                    // The OMO list takes every OMO agent plus non-OMO agents other than CodeAgent
                    // and DT-Agent. For example, with [A (OMO), CodeAgent, X] it gets [A, X],
                    // while the agent list gets [CodeAgent, X].
                    if(Objects.equals(userAgent.getCategory(), OMO_AGENT_TAG) || !(CODE_AGENT_ID_ALIAS.equals(promptGPT.getAgentId()) || "DT-Agent".equals(promptGPT.getAgentId()))){
                        omoPromptList.add(promptGPT);
                    }
                    if (!Objects.equals(userAgent.getCategory(), OMO_AGENT_TAG)) {
                        agentPromptList.add(promptGPT);
                    }
                }
            }
        } else {
            // The re-login prompt is shown only when the caller asked for login checking.
            if (checkLogin && HttpStatusCode.ACCESS_DENIED.getCode() == statusCode) {
                ChatMessageManager.getInstance(project)
                    .showReLoginAnswer(ChatI18nBundle.message("login.chat.expire.tip.info"));
            }
            log.error("[PromptGPTs] Failed to get remote GPTs, response code: {}", statusCode);
        }

        // With no shown agents the result is empty whichever list would have been chosen.
        if (promptGPTList == null || promptGPTList.isEmpty()) {
            return Collections.emptyList();
        }

        // For example, a response with no OMO agent returns [CodeAgent, X] from the agent list.
        return betaOmoDisplaySwitch ? omoPromptList : agentPromptList;
    }

    /**
     * 提取agentDetail接口异常返回中的异常信息
     *
     * @param responseBody 响应体
     */
    private static void handleAgentsDetailErrorMessage(@NotNull Project project, String responseBody) {
        // Forwards the whole response body to the chat view when it carries either error_code or
        // errorCode; other bodies are ignored.
        JSONObject jsonResult = JSON.parseObject(responseBody);
        if (Objects.nonNull(jsonResult.get("error_code")) || Objects.nonNull(jsonResult.get("errorCode"))) {
            JSONObject chatMessage = new JSONObject();
            chatMessage.put("type", ChatMessagePostType.RETURN_AGENTS_DETAIL_ERROR_RES.getType());
            chatMessage.put("value", jsonResult.toJSONString());
            ChatMessageManager.getInstance(project).sendChatMessage(chatMessage.toJSONString(), false, false);
        }
    }


    /**
     * 请求远程服务获取 GPT 详情
     *
     * @param agentId GPT id
     * @return GPT 详情数据
     */
    @NotNull
    public static PromptGptDetail getSubAgents(@NotNull Project project, String agentId, String realAgentId) {
        PromptGptDetail promptGptDetail = new PromptGptDetail();
        // Every early return below gives a detail with null task and model info, which
        // refreshAgentDetailInfo treats as a failed fetch.
        if (!LoginService.getInstance().isLogin() || !TsBotServiceUtil.isValidUserRoutingEnv()) {
            return promptGptDetail;
        }

        // Translates the local alias or real id into the id the server expects.
        String validAgentIdToRequest = PromptGPTsUtil.getValidAgentIdFromRequest(agentId, realAgentId);

        List<ModelConfig> oldModels = null;
        // Read from the cache before the request, so it holds the previous model list; it is used
        // only to log model changes.
        PromptGptDetail oldPromptGpt = getAdaptedAgentInfoByTask(agentId);
        if (oldPromptGpt != null && oldPromptGpt.getModelInfo() != null) {
            oldModels = JSONObject.parseArray(oldPromptGpt.getModelInfo().getModelList(), ModelConfig.class);
        }

        long beginTime = System.currentTimeMillis();
        Pair<Integer, String> response = ChatMessageService.getInstance()
            .getAgentDetails(getAgentHeader(), validAgentIdToRequest);
        if (response == null) {
            return promptGptDetail;
        }

        int statusCode = response.getFirst();
        String responseBody = response.getSecond();
        // A 403 sends the error body to the chat view and returns without touching the credit
        // cache or models.
        if (statusCode == 403) {
            handleAgentsDetailErrorMessage(project, responseBody);
            return promptGptDetail;
        }
        if (statusCode != 200) {
            return promptGptDetail;
        }
        long endTime = System.currentTimeMillis();
        log.info("[GetSubAgents] Time logger: get gpt request begin at:{}, end at:{}, cost time:{}", beginTime, endTime,
            endTime - beginTime);
        log.info("[GetSubAgents] Response code: {}", statusCode);
        log.info("[GetSubAgents] Response body: {}", JSONObject.toJSONString(JSONObject.parseObject(responseBody), true));

        if (OkHttpUtil.checkResponseCode(statusCode)) {
            List<PromptGptTask> subAgentList = new ArrayList<>();
            List<SubAgent> subAgents = PromptGPTsUtil.getSubAgentFromResponse(responseBody);
            PromptGptDetail.TaskInfo taskInfo = new PromptGptDetail.TaskInfo();
            for (int i = 0; i < subAgents.size(); i++) {
                SubAgent subAgent = subAgents.get(i);
                // Skips sub-agents without client support for this IDE type and plugin version.
                if (!PromptGPTsUtil.isValidSubAgent(subAgent)) {
                    continue;
                }

                PromptGptTask promptGptTask = new PromptGptTask();
                promptGptTask.setName(
                    PromptGPTsUtil.getValidAgentIdFromResponse(subAgent.getAgentId(), subAgent.getOriginalId()));
                promptGptTask.setAlias(subAgent.getAlias().getEnName());
                promptGptTask.setDescription(PromptGPTsUtil.getDescription(subAgent.getDescription()));
                promptGptTask.setSupportedIde(new ArrayList<>(Arrays.asList(subAgent.getSupportedClients())));
                promptGptTask.setTaskOrder(subAgent.getAgentOrder() != null
                    ? subAgent.getAgentOrder().intValue() : i);
                subAgentList.add(promptGptTask);
            }
            // Help text is read from the same response, in the current UI language.
            taskInfo.setHelpDescription(PromptGPTsUtil.getHelpDescription(responseBody));
            taskInfo.setTaskList(subAgentList);
            promptGptDetail.setTaskInfo(taskInfo);

            List<ModelConfig> models = PromptGPTsUtil.getModelListFromResponse(responseBody);
            if (models != null) {
                List<ModelConfig> adaptedModels = new ArrayList<>();
                ModelCreditCache modelCreditCache = ModelCreditCache.getInstance();
                // Cleared before parsing, so the credit cache only holds models from the most
                // recently fetched agent detail.
                modelCreditCache.clear();

                // 解析并缓存计费信息
                PromptGPTsUtil.parseModelCreditFromResponse(responseBody, modelCreditCache);

                for (ModelConfig model : models) {
                    ModelConfig.ModelParameter modelParameter = model.getModelParameters();
                    if (modelParameter == null) {
                        continue;
                    }

                    // Only adapted models are kept, and each one updates the input limit stored
                    // for this agentId and model alias.
                    if (PromptGPTsUtil.isAdaptedModel(modelParameter.getSupportedIdes())) {
                        adaptedModels.add(model);
                        UserModelService.getInstance()
                            .updateInputLimit(agentId, model.getModelAlias(),
                                model.getModelParameters().getInputLength());
                    }
                }
                log.info("adapted model count: {}", adaptedModels.size());

                PromptGptDetail.ModelList modelList = new PromptGptDetail.ModelList();
                // Stored as a JSON string; an empty adapted list becomes "[]", which
                // isModelListEmpty checks for.
                modelList.setModelList(JSON.toJSONString(adaptedModels));
                promptGptDetail.setModelInfo(modelList);
                if (oldModels != null && !oldModels.isEmpty()) {
                    List<String> oldModelIds = oldModels.stream().map(ModelConfig::getModelAlias).collect(
                        Collectors.toList());

                    // Compares every returned model, adapted or not, against the previous aliases;
                    // a new alias only produces a log line.
                    models.forEach(item -> {
                        if (!oldModelIds.contains(item.getModelAlias())) {
                            log.info("Sub agent has been changed, need init again.");
                        }
                    });
                }
            }
        } else {
            if (HttpStatusCode.ACCESS_DENIED.getCode() == statusCode) {
                ChatMessageManager.getInstance(project)
                    .showReLoginAnswer(ChatI18nBundle.message("login.chat.expire.tip.info"));
            }
            log.error("[GetSubAgents] Failed to get remote GPTs, response code: {}", statusCode);
        }

        return promptGptDetail;
    }

    /**
     * 请求头参数
     *
     * @return 请求头参数集
     */
    @NotNull
    private static Map<String, String> getAgentHeader() {
        // Each call builds a new map, so every request gets a fresh trace id; the auth token
        // header is sent only on internal builds.
        return new HashMap<String, String>() {
            {
                if (VersionUtil.isInternal()) {
                    put("x-auth-token", LoginService.getInstance().getToken());
                }
                put("X-Language", I18nUtil.getXLanguage());
                put("Agent-Type", "AgentCenter");
                put("x-snap-traceid", TsBotServiceUtil.getNewTraceId());
            }
        };
    }

    /**
     * 解析响应数据中的 agents 数据
     *
     * @param response 响应体
     * @return 解析后的 UserAgents 数据
     */
    private static List<UserAgents> getUserAgentsFromResponse(String response) {
        // Returns an empty list when the agents key is missing or parsing throws.
        List<UserAgents> userAgentsList = Collections.emptyList();
        try {
            JSONObject jsonResult = JSON.parseObject(response);
            JSONArray agents = jsonResult.getJSONArray("agents");
            if (agents == null) {
                log.error("[UserAgentQuery] Parse JSON Object fail: doesn't contains key[agents]");
                return userAgentsList;
            }
            userAgentsList = JSON.parseArray(agents.toJSONString(), UserAgents.class);
        } catch (Exception e) {
            log.error("[UserAgentQuery] Parse JSON Object error: {}", e.getMessage());
        }
        return userAgentsList;
    }

    /**
     * 解析响应数据中的 sub_agents 数据
     *
     * @param response 响应体
     * @return 解析后的 SubAgent 数据
     */
    private static List<SubAgent> getSubAgentFromResponse(String response) {
        // Returns an empty list when the sub_agents key is missing or parsing throws.
        List<SubAgent> subAgentList = Collections.emptyList();
        try {
            JSONObject jsonResult = JSON.parseObject(response);
            JSONArray subAgents = jsonResult.getJSONArray("sub_agents");
            if (subAgents == null) {
                log.error("[GetSubAgents] Parse JSON Object fail: doesn't contains key[sub_agents]");
                return subAgentList;
            }
            subAgentList = JSON.parseArray(subAgents.toJSONString(), SubAgent.class);
        } catch (Exception e) {
            log.error("[GetSubAgents] Parse JSON Object error: {}", e.getMessage());
        }
        return subAgentList;
    }

    /**
     * 解析响应数据中的 model_list 数据
     *
     * @param response 响应体
     * @return 解析后的 String 数据
     */
    private static String getModelsFromResponse(String response) {
        // Returns the raw JSON text of gpts.models, or null when either key is missing or parsing
        // fails.
        try {
            JSONObject jsonResult = JSON.parseObject(response).getJSONObject("gpts");
            if (jsonResult == null) {
                log.error("[GetModels] Parse JSON Object fail: doesn't contains key[gpts]");
                return null;
            }
            JSONArray models = jsonResult.getJSONArray("models");
            if (models == null) {
                log.error("[GetModels] Parse JSON Object fail: doesn't contains key[models]");
                return null;
            }
            return models.toJSONString();
        } catch (Exception e) {
            log.error("[GetModels] Parse JSON Object error: {}", e.getMessage());
            return null;
        }
    }

    /**
     * 解析 model list 字符串，解析为数据对象
     *
     * @param response 响应体
     * @return 解析后的 modelConfig 数据
     */
    private static List<ModelConfig> getModelListFromResponse(String response) {
        // null from this parse tells getSubAgents to leave model info unset and skip credit
        // parsing.
        String models = PromptGPTsUtil.getModelsFromResponse(response);
        if (models != null) {
            return JSON.parseArray(models, ModelConfig.class);
        }
        return null;
    }

    private static boolean isValidSubAgent(SubAgent subAgent) {
        // A sub-agent with no metadata or no client-support entries is rejected.
        if (ObjectUtils.isEmpty(subAgent.getMetaData())) {
            return false;
        }
        List<SubAgent.ClientSupport> clientSupports = subAgent.getMetaData().getClientSupport();
        if (ObjectUtils.isEmpty(clientSupports)) {
            return false;
        }

        String localIdeType = PluginInfoUtils.getIdeProductCode();
        String localPluginVersion = PluginInfoUtils.getPluginVersion();
        for (SubAgent.ClientSupport clientSupport : clientSupports) {
            String minVersion = clientSupport.getMinVersion();
            // Valid when an entry matches the IDE type and its minimum version is empty or not
            // above the plugin version. VersionComparatorUtil compares segments numerically, so
            // plugin 2.10.0 passes a minimum of 2.9.0.
            if (localIdeType.equals(clientSupport.getClientType()) && (ObjectUtils.isEmpty(minVersion)
                || VersionComparatorUtil.compare(localPluginVersion, minVersion) >= 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 解析 help_desc 字符串，解析为数据对象
     *
     * @param response 响应体
     * @return 解析后的 HelpDesc 数据
     */
    private static String getHelpDescription(String response) {
        try {
            JSONObject helpDescriptions = JSON.parseObject(response).getJSONObject("help_desc");
            if (helpDescriptions == null) {
                log.error("[GetHelpDesc] Parse JSON Object fail: doesn't contains key[help_desc]");
                return null;
            }
            // help_desc is read as a UserAgents.HelpDesc object, then the text for the current
            // language is picked.
            return getValidHelpDescription(JSON.parseObject(helpDescriptions.toJSONString(), UserAgents.HelpDesc.class));
        } catch (Exception e) {
            log.error("[GetHelpDesc] Parse JSON Object error: {}", e.getMessage());
            return null;
        }
    }

    /**
     * 获得请求使用的 agentId
     *
     * @param agentId agentId
     * @param realAgentId 真实agentId
     * @return agentId
     */
    public static String getValidAgentIdFromRequest(String agentId, String realAgentId) {
        // The InLineChat alias resolves to the server id captured by the last list fetch, or else
        // through the reverse mapping.
        if ("InLineChat".equals(agentId)) {
            return inLineChatAgentId != null ? inLineChatAgentId : getValidAgentIdFromLocal(INLINECHAT_AGENT_ID_ALIAS);
        }
        // Without a real id, the alias is turned back into a server id through the mapping table.
        if (StringUtils.isBlank(realAgentId)) {
            return getValidAgentIdFromLocal(agentId);
        } else {
            // A real id of CodeAgent is replaced by the captured server id; any other real id is
            // sent as is.
            if (CODE_AGENT_ID_ALIAS.equals(realAgentId)) {
                return codeAgentId;
            } else {
                return realAgentId;
            }
        }
    }

    /**
     * 获得agentId
     *
     * @param agentId agent id
     * @return originalId
     */
    public static String getValidAgentIdFromLocal(String agentId) {
        // Reverse lookup by value, done linearly. If several keys map to the same alias, HashMap
        // iteration order decides which key is returned; an unmapped alias is returned unchanged.
        for (Map.Entry<String, String> entry : agentIdMapping.entrySet()) {
            if (entry.getValue().equals(agentId)) {
                return entry.getKey();
            }
        }
        return agentId;
    }

    /**
     * 获得agentId
     *
     * @param agentId  agentId
     * @param originId originId
     * @return agentId
     */
    private static String getValidAgentIdFromResponse(String agentId, String originId) {
        // The original id wins when present. Example: originId "" and agentId "abc" with no
        // mapping entry give "abc"; with an entry "abc" to CodeAgent they give CodeAgent.
        String realAgentId = StringUtils.isNotBlank(originId) ? originId : agentId;
        return agentIdMapping.get(realAgentId) != null ? agentIdMapping.get(realAgentId) : realAgentId;
    }

    /**
     * 获得 agent id 映射表
     *
     * @return 映射表
     */
    private static Map<String, String> getAgentIdMapping() {
        Map<String, String> agentIdMappings = new HashMap<>();
        // The mapping file depends on the build type; a missing resource leaves an empty map, so
        // ids pass through unmapped.
        String agentIdMappingPath = VersionUtil.isInternal() ? AGENT_ID_MAPPING_PATH : HC_AGENT_ID_MAPPING_PATH;
        try (InputStream input = PromptGPTsUtil.class.getClassLoader()
            .getResourceAsStream(agentIdMappingPath)) {
            if (input != null) {
                String agentIdMappingsStr = FileUtil.loadTextAndClose(input);
                agentIdMappings = JSON.parseObject(agentIdMappingsStr,
                    new TypeReference<Map<String, String>>() {
                    }.getType());
            }
        } catch (IOException ex) {
            log.error("[AgentIdMapping] Failed to get agent id mapping. e={}", ex.getMessage());
        }
        return agentIdMappings;
    }

    /**
     * 根据当前语言，返回相应的 agent 帮助描述
     *
     * @param helpDesc HelpDesc 数据对象
     * @return agent 帮助描述
     */
    private static String getValidHelpDescription(UserAgents.HelpDesc helpDesc) {
        // Only the language "zh" selects the Chinese text; every other language gets the English
        // one.
        return I18nUtil.getLocaleLanguage().equals("zh") ? helpDesc.getHelpDescZhCn() : helpDesc.getHelpDescEnUs();
    }

    /**
     * 根据当前语言，返回相应的 agent 描述
     *
     * @param description AgentDescription 数据对象
     * @return agent 描述
     */
    private static String getDescription(AgentDescription description) {
        // Same language rule as the help text, applied to the human-readable agent description.
        return I18nUtil.getLocaleLanguage().equals("zh") ? description.getHuman().getHumanZhCn()
            : description.getHuman().getHumanEnUs();
    }

    /**
     * 从响应体中解析并缓存模型计费信息
     *
     * @param responseBody 响应体JSON字符串
     * @param modelCreditCache 缓存实例
     */
    private static void parseModelCreditFromResponse(String responseBody, ModelCreditCache modelCreditCache) {
        try {
            // Reparses gpts.models from the raw body, because the credit data and the model_id
            // inside model_parameters are read from the JSON directly.
            JSONObject jsonResult = JSON.parseObject(responseBody);
            JSONObject gpts = jsonResult.getJSONObject("gpts");
            if (gpts == null) {
                log.warn("[ModelCredit] gpts field not found in response");
                return;
            }
            JSONArray models = gpts.getJSONArray("models");
            if (models == null) {
                log.warn("[ModelCredit] models field not found in gpts");
                return;
            }
            for (Object modelObj : models) {
                JSONObject modelJson = (JSONObject) modelObj;
                JSONObject modelParamJson = modelJson.getJSONObject("model_parameters");
                JSONArray creditArray = modelJson.getJSONArray("credit");
                // Models without parameters, with a blank model_id, or with no credit entries add
                // nothing to the cache.
                if (modelParamJson == null) {
                    continue;
                }
                String modelId = modelParamJson.getString("model_id");
                if (StringUtils.isBlank(modelId)) {
                    continue;
                }

                if (creditArray == null || creditArray.isEmpty()) {
                    log.debug("[ModelCredit] No credit info for modelId={}", modelId);
                    continue;
                }
                // 解析计费区间列表
                List<ModelCreditVO> creditList = new ArrayList<>();
                for (Object creditObj : creditArray) {
                    JSONObject creditJson = (JSONObject) creditObj;
                    ModelCreditVO creditVO = new ModelCreditVO();
                    // getIntValue yields 0 for missing bounds, so absent input or output limits
                    // are stored as 0.
                    creditVO.setInputFrom(creditJson.getIntValue("input_from"));
                    creditVO.setInputTo(creditJson.getIntValue("input_to"));
                    creditVO.setOutputFrom(creditJson.getIntValue("output_from"));
                    creditVO.setOutputTo(creditJson.getIntValue("output_to"));
                    creditVO.setRatio(creditJson.getString("ratio"));
                    creditVO.setInputPrice(creditJson.getString("input_price"));
                    creditVO.setOutputPrice(creditJson.getString("output_price"));
                    creditVO.setCachePrice(creditJson.getString("cache_price"));
                    creditVO.setStatus(creditJson.getString("status"));
                    creditVO.setRatioDisplay(creditJson.getString("ratio_display"));
                    creditVO.setBeforeRatioDisplay(creditJson.getString("before_display_ratio"));
                    creditList.add(creditVO);
                }
                // Keyed by model_id, not by model alias; any exception, such as a non-object
                // element, stops the loop and leaves only the entries already put.
                modelCreditCache.put(modelId, creditList);
                log.info("[ModelCredit] Cached credit intervals for modelId={}: {} intervals", modelId, creditList.size());
            }
        } catch (Exception e) {
            log.error("[ModelCredit] Failed to parse model credit from response: {}", e.getMessage());
        }
    }

    /**
     * Returns the live map, so callers see later additions and may modify it.
     */
    public static ConcurrentMap<String, PromptGPT> getOMO_AGENT_MAP() {
        return OMO_AGENT_MAP;
    }

    /**
     * Used as the page argument for the next list fetch.
     */
    public static void setPage(Integer page) {
        PromptGPTsUtil.page = page;
    }

    /**
     * Used as the limit argument for the next list fetch.
     */
    public static void setLimit(Integer limit) {
        PromptGPTsUtil.limit = limit;
    }

    public static String getFIRST_OMO_AGENT() {
        return FIRST_OMO_AGENT;
    }
}
