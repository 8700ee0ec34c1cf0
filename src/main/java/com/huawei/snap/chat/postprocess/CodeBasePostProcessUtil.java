/*
 * Sends the second round of a codebase chat after the first round's stream ends. Baseline,
 * personal and chains results are read from the first response's customExtraInfo. When
 * VersionUtil.isHc() holds, a local SearchTurbo search on the first message's content can fill an
 * empty personal list and removes baseline entries it already covers, and CodeBaseService then
 * removes overlaps. The filtered lists are written into the codebase entries of the body's
 * contexts task parameter, and generateAnswer sends the request. When there is no extra info, or
 * any step throws, the callback gets the parameters instead.
 */
package com.huawei.snap.chat.postprocess;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.snap.chat.components.ChatInStreamParameters;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.components.ChatMessageService;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatStreamResponse;
import com.huawei.snap.chat.model.QuestionBodyData;
import com.huawei.snap.codebasecore.dto.SearchTurboResponse;
import com.huawei.snap.codebasecore.service.CodeBaseService;
import com.huawei.snap.codebasecore.service.LocalKernelSearchTurboService;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * codebase 后处理工具类
 *
 */
public class CodeBasePostProcessUtil {
    private static final Logger log = LoggerFactory.getLogger(CodeBasePostProcessUtil.class);

    /**
     * 处理codebase发送第二次请求
     *
     * @param project 正在运行的IDEA项目
     * @param chatMessageManager Manage the data for sending messages
     * @param parameters ChatInStreamParameters
     * @param callBack Echo task request
     */
    public static void sendCodebaseSecondMessage(Project project, ChatMessageManager chatMessageManager,ChatInStreamParameters parameters, Consumer<ChatInStreamParameters> callBack) {
        // lastResponse is the first round's streamed response, and its custom extra info carries
        // the search results.
        ChatStreamResponse response = parameters.lastResponse;
        JSONObject customExtraInfo = response.getCustomExtraInfo();
        // With no extra info there is nothing to rewrite, so the chain goes on through the
        // callback and no second request is sent.
        if (ObjectUtils.isEmpty(customExtraInfo)) {
            callBack.accept(parameters);
            return;
        }
        // If baseline or personal is absent, copying a null array throws NullPointerException. The
        // catch below turns that into the callback path.
        try {
            // 查询基线结果
            List<Object> codeFileEntityList = new ArrayList<>(customExtraInfo.getJSONArray("baseline"));
            JSONArray personal = customExtraInfo.getJSONArray("personal");
            List<Object> personalCodeFileEntityList = new ArrayList<>(personal);
            // These lists start empty and are filled only in the isHc branch. Otherwise all four
            // stay empty, and every codebase context entry is removed below.
            List<JSONObject> diffJson = new ArrayList<>();
            List<JSONObject> personalDiffJson = new ArrayList<>();
            List<JSONObject> chainsDiffJson = new ArrayList<>();
            // Nothing in this method adds to localReturnList, so methodChain is always written as
            // an empty array.
            JSONArray localReturnList = new JSONArray();
            if (VersionUtil.isHc()) {
                // 查询个性化结果
                SearchTurboResponse searchTurboResponse = processSearchTurboResponse(parameters, project);
                // 转换个性化结果格式（为空时才转换）
                if (personal.isEmpty() && searchTurboResponse != null && searchTurboResponse.isSuccess()) {
                    // SearchTurboResponse返回的结果中的key需要与personal中的key对齐
                    personalCodeFileEntityList = convertResultToPersonalList(searchTurboResponse);
                }
                // 根据SearchTurboResponse的filePaths过滤baseline数据
                codeFileEntityList = filterBaselineByFilePaths(codeFileEntityList, searchTurboResponse);
                // 重叠数据处理
                List<List<JSONObject>> filterSearchResult = CodeBaseService.getInstance().filterBaselineAndPersonalSearchResult(project, codeFileEntityList, personalCodeFileEntityList);
                // CollectionUtils.size returns 0 for null, so a null or one-element result leaves
                // both diff lists empty instead of failing on get(1).
                if (CollectionUtils.size(filterSearchResult) > 1) {
                    diffJson = filterSearchResult.get(0);
                    personalDiffJson = filterSearchResult.get(1);
                }
                // chains查询结果重叠处理
                JSONArray chains = customExtraInfo.getJSONArray("chains");
                // A missing chains array becomes an empty one, so filterChainsResult always gets a
                // list and never null.
                if (ObjectUtils.isEmpty(chains)) {
                    chains = new JSONArray();
                }
                List<Object> chainsEntityList = chains.stream().collect(Collectors.toList());
                chainsDiffJson = CodeBaseService.getInstance().filterChainsResult(project, chainsEntityList);
            }

            QuestionBodyData body = parameters.body;
            Map<String, Object> taskParameters = body.getTaskParameters();
            // If contexts is missing, jsonArray is null and size() throws. The catch turns that
            // into the callback path.
            JSONArray jsonArray = (JSONArray) taskParameters.get("contexts");
            // The loop walks backwards so that remove(i) only shifts entries already visited. For
            // example, with [codebase, file, codebase], index 2 is removed first and index 0 is
            // still correct.
            for (int i = jsonArray.size() - 1; i >= 0; i--) {
                // 更新contexts中codebase类型的数据
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if ("codebase".equals(jsonObject.getString("type"))) {
                    // When all four result lists are empty, the codebase entry is dropped instead
                    // of being sent with empty results.
                    if (ObjectUtils.isEmpty(diffJson) && ObjectUtils.isEmpty(personalDiffJson) && ObjectUtils.isEmpty(localReturnList) && ObjectUtils.isEmpty(chainsDiffJson)){
                        jsonArray.remove(i);
                    } else {
                        jsonObject.put("baseline", diffJson);
                        jsonObject.put("personal", personalDiffJson);
                        // chains is written only in isHc mode, which is also the only mode where
                        // chainsDiffJson is computed.
                        if (VersionUtil.isHc()) {
                            jsonObject.put("chains", chainsDiffJson);
                        }
                        jsonObject.put("methodChain", localReturnList);
                    }
                }
            }
            // Puts the edited contexts back into the task parameters and sets them on the body,
            // which generateAnswer receives.
            taskParameters.put("contexts", jsonArray);
            body.setTaskParameters(taskParameters);

            // 发送请求
            String agentId = chatMessageManager.getCurrentAgentId();
            String task = chatMessageManager.getTaskType();
            ChatMessage chatMessage = parameters.lastestChatMessage;
            // Without a latest message, an empty ChatMessage stands in, so the question text
            // becomes "" and isInline takes its default.
            if (ObjectUtils.isEmpty(chatMessage)) {
                chatMessage = new ChatMessage();
            }
            String text = ObjectUtils.isEmpty(chatMessage.getQuestion()) ? "" : chatMessage.getQuestion().toString();
            // On success the callback is not called. The second request takes over the flow.
            ChatMessageService.getInstance().generateAnswer(project, text, task, agentId, taskParameters, body, chatMessage.isInline(), "");
        } catch (Exception e) {
            // Only the exception message is logged, and the callback lets the chain continue
            // without a second round.
            log.error("get second answer failed, the error is {}", e.getMessage());
            callBack.accept(parameters);
        }
    }

    /**
     * 使用首条消息的content调用SearchTurbo检索
     */
    private static SearchTurboResponse processSearchTurboResponse(ChatInStreamParameters parameters, Project project) {
        // Returns null when there are no messages or the first message is not a JSONObject. The
        // caller treats null as "no search result".
        JSONArray messages = parameters.body.getMessages();
        if (ObjectUtils.isEmpty(messages)) {
            return null;
        }
        LocalKernelSearchTurboService localKernelSearchTurboService = new LocalKernelSearchTurboService();
        Object o = messages.get(0);
        if (!(o instanceof JSONObject)) {
            return null;
        }
        JSONObject jsonObject = (JSONObject) o;
        String content = jsonObject.getString("content");
        // Searches under the project base path using the first message's content field as the
        // query.
        return localKernelSearchTurboService.searchTurbo(project.getBasePath(), content);
    }

    /**
     * SearchTurboResponse返回的结果中的key需要与personal中的key对齐
     */
    private static List<Object> convertResultToPersonalList(SearchTurboResponse searchTurboResponse) {
        // A result that is not a JSONArray gives an empty list, which then replaces the empty
        // personal list.
        Object result = searchTurboResponse.getResult();
        if (!(result instanceof JSONArray)) {
            return new ArrayList<>();
        }
        JSONArray resultArray = (JSONArray) result;
        // 转换每个JSONObject，将file_path转为path
        for (int i = 0; i < resultArray.size(); i++) {
            // Items are renamed in place so that they match the personal key name. For example,
            // {"file_path":"a/B.java"} becomes {"path":"a/B.java"}.
            JSONObject item = resultArray.getJSONObject(i);
            if (item.containsKey("file_path")) {
                String filePath = item.getString("file_path");
                item.put("path", filePath);
                item.remove("file_path");
            }
        }
        return new ArrayList<>(resultArray);
    }

    /**
     * 根据SearchTurboResponse的filePaths过滤baseline数据
     */
    private static List<Object> filterBaselineByFilePaths(List<Object> codeFileEntityList, SearchTurboResponse searchTurboResponse) {
        // A null or failed response, or an empty filePaths list, returns the baseline list
        // unchanged.
        List<String> filePaths = null;
        if (searchTurboResponse != null && searchTurboResponse.isSuccess()) {
            filePaths = searchTurboResponse.getFilePaths();
        }
        if (CollectionUtils.isNotEmpty(filePaths)) {
            Set<String> filePathSet = new HashSet<>(filePaths);
            int originalSize = codeFileEntityList.size();
            // Drops baseline JSONObjects whose path the search already returned and keeps every
            // other entry. For example, with filePaths [a.java] and baseline paths a.java and
            // b.java, only b.java remains and the log reads "from 2 to 1".
            List<Object> filteredList = codeFileEntityList.stream()
                    .filter(obj -> {
                        if (obj instanceof JSONObject) {
                            String filePath = ((JSONObject) obj).getString("path");
                            return !filePathSet.contains(filePath);
                        }
                        return true;
                    })
                    .collect(Collectors.toList());
            log.info("[CodeBasePostProcess] Filtered baseline data from {} to {} records based on filePaths",
                    originalSize, filteredList.size());
            return filteredList;
        }
        return codeFileEntityList;
    }


}
