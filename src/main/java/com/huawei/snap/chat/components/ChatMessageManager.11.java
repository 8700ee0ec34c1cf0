package com.huawei.snap.chat.components;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SimplePropertyPreFilter;
import com.huawei.codeelf.common.model.QueueStatusEnum;
import com.huawei.codeelf.common.util.UiUtils;
import com.huawei.snap.chat.agent.codeagent.CodeAgentKernelService;
import com.huawei.snap.chat.agent.codeagent.CodeAgentService;
import com.huawei.snap.chat.agent.codeagent.entity.enums.AgentMessageType;
import com.huawei.snap.chat.agent.codeagent.entity.enums.QueueMessageInfo;
import com.huawei.snap.chat.agent.codeagent.util.SessionSubSessionMapping;
import com.huawei.snap.chat.agent.codeagent.vo.AgentMessage;
import com.huawei.snap.chat.agent.codeagent.vo.AgentPermissionAskVO;
import com.huawei.snap.chat.agent.codeagent.vo.TokenDetail;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessageGetType;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.QueueStatusResponse;
import com.huawei.snap.chat.util.ChatSessionUtil;
import com.huawei.snap.chat.util.QueueUtils;
import com.huawei.snap.chat.util.ToolWindowUtils;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.IntStream;
import okhttp3.Response;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatMessageManager {
    /**
     * map<sessionId, queue message info>
     */
    private final ConcurrentHashMap<String, QueueMessageInfo> pollTaskIdMap = new ConcurrentHashMap<>();

    private final ConcurrentHashMap<String, QueueMessageInfo> pollFullTaskIdMap = new ConcurrentHashMap<>();

    private static final Logger log = LoggerFactory.getLogger(ChatMessageManager.class);

    private Project myProject;

    /**
     * done is volatile because pooled threads read it when they decide whether to refresh the tool
     * window.
     */
    private volatile boolean done = true;

    private boolean init = false;

    private boolean refreshing = false;

    private void getChatSessionHistoryDetailByAgent(JSONObject jsonObjectMessage) {
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            try {
                String sessionId = jsonObjectMessage.getString("chatId");
                log.debug("getChatSessionHistoryDetailByAgent start! sessionId {}", sessionId);
                long startTime = System.currentTimeMillis();
                String sessionDetail = CodeAgentKernelService.getInstance(myProject).getSessionDetail(sessionId, null, null, jsonObjectMessage);
                log.debug("getChatSessionHistoryDetailByAgent getSessionDetail end! sessionId {}", sessionId);

                JSONObject extraParams = jsonObjectMessage.getJSONObject("extraParams");

                // The title is kept out of the debug log only; extraParams itself is sent
                // unchanged.
                SimplePropertyPreFilter extraParamsFilter = new SimplePropertyPreFilter();
                extraParamsFilter.getExcludes().add("title");

                log.debug("get chat session history sessionId {} extraParams:{}", sessionId,
                    extraParams == null ? null : JSON.toJSONString(extraParams, extraParamsFilter));

                JSONArray sessionInfo = new JSONArray();
                // Only a JSON array is parsed as history. Any other reply, such as an error text,
                // is logged and gives an empty history, so the message sequence still runs with no
                // "transferring" batches.
                if (sessionDetail.startsWith("[")) {
                    sessionInfo = JSON.parseArray(sessionDetail);
                } else {
                    log.info("sessionDetail: {}", JSONObject.toJSONString(sessionDetail));
                }

                // From here on extraParams is never null, because setExtraInfo and the "end"
                // message both read and write it.
                extraParams = extraParams == null ? new JSONObject() : extraParams;
                JSONObject emptyParam = new JSONObject();
                JSONArray emptyMessage = new JSONArray();
                QueueStatusResponse queueStatusResponse = null;

                log.info("sendChatSessionInfoMessage start {}", sessionId);
                // The webview expects "start", then zero or more "transferring", then "end". The
                // "end" message alone carries extraParams and the queue status, so setExtraInfo
                // must run before it.
                sendChatSessionInfoMessageNew("start", emptyParam, emptyMessage, null, jsonObjectMessage);

                QueueMessageInfo messageInfo = pollTaskIdMap.get(sessionId);
                // The queue status is checked only for a session that is not answering yet; a
                // session that is already answering goes straight to the history replay below.
                if (Objects.nonNull(messageInfo) && !messageInfo.isAnswering()) {
                    String modelId = messageInfo.getModelId();
                    String pollTaskId = messageInfo.getPollTaskId();
                    queueStatusResponse = QueueUtils.checkQueueStatus(myProject, pollTaskId, modelId);
                }

                // A session that is only in pollFullTaskIdMap gets a synthetic QUEUE_FULL status
                // with position -1. This branch runs only when pollTaskIdMap has no entry, so a
                // live poll entry always wins.
                if (Objects.isNull(messageInfo) && Objects.nonNull(pollFullTaskIdMap.get(sessionId))) {
                    messageInfo = pollFullTaskIdMap.get(sessionId);
                    queueStatusResponse = new QueueStatusResponse();
                    queueStatusResponse.setStatus(QueueStatusEnum.QUEUE_FULL.getType());
                    queueStatusResponse.setQueuePosition(-1);
                }

                // While the question is still queued (waiting or queue full) and not yet
                // submitted, the history messages are held back and a queue message is sent in
                // their place. messageInfo is never null here, because queueStatusResponse is only
                // set when one of the two maps has an entry.
                if (Objects.nonNull(queueStatusResponse) && QueueStatusEnum.WAITING.getType().equals(queueStatusResponse.getStatus()) && !messageInfo.isQuestionSubmit()) {
                    sendQueueMessage("transferring", queueStatusResponse, messageInfo, sessionId);
                } else if (Objects.nonNull(queueStatusResponse) && QueueStatusEnum.QUEUE_FULL.getType().equals(queueStatusResponse.getStatus()) && !messageInfo.isQuestionSubmit()) {
                    sendQueueMessage("transferring", queueStatusResponse, messageInfo, sessionId);
                } else {
                    splitSessionInfo(sessionInfo).forEach(messageJsonArray -> {
                        log.info("sendChatSessionInfoMessage transferring {}", sessionId);
                        sendChatSessionInfoMessageNew("transferring", emptyParam, messageJsonArray, null, jsonObjectMessage);
                    });
                }

                setExtraInfo(sessionId, extraParams);

                log.info("sendChatSessionInfoMessage end {}", sessionId);
                sendChatSessionInfoMessageNew("end", extraParams, emptyMessage, queueStatusResponse, jsonObjectMessage);

                JSONObject globalLoadingFinish = new JSONObject();
                globalLoadingFinish.put("type", "globalLoadingFinish");
                log.debug("globalLoadingFinish sent to webview, trigger: getChatSessionHistoryDetailByAgent, sessionId: {}", sessionId);
                sendChatMessage(JSON.toJSONString(globalLoadingFinish), false, false);

                log.info("getChatSessionHistoryDetailByAgent timeCost {} {}", sessionId, System.currentTimeMillis() - startTime);
                SessionSubSessionMapping subSessionMapping = CodeAgentKernelService.getInstance(myProject).getSessionSubSessionMapping();
                Set<String> subSessionIds = subSessionMapping.getSubSessionIds(sessionId);
                log.info("getChatSessionHistoryDetailByAgent getPermission sessionId: {}", sessionId);
                JSONArray permissions = CodeAgentKernelService.getInstance(myProject).getPermission();
                log.info("getChatSessionHistoryDetailByAgent send toolCallAsk {} {}", sessionId, permissions.size());
                if (!permissions.isEmpty()) {
                    for (int i = 0; i < permissions.size(); i++) {
                        JSONObject item = permissions.getJSONObject(i);
                        // A pending permission is replayed when it belongs to this session or to
                        // one of its sub-sessions. A null subSessionIds set only means the direct
                        // match is checked.
                        if (sessionId.equals(item.getString("sessionID")) || (CollectionUtils.isNotEmpty(subSessionIds) && subSessionIds.contains(item.getString("sessionID")))) {
                            Map<String, Object> toolCallAsk = new HashMap<>();
                            toolCallAsk.put("type", "toolCallAsk");
                            toolCallAsk.put("toolCallId", item.getJSONObject("tool").getString("callID"));
                            String toolName = item.getString("permission");
                            // The "blacklisted_" marker is removed from the tool name before it is
                            // shown. Whether a request is blacklisted travels separately, through
                            // the metadata "blacklisted" object.
                            if (StringUtils.isNotBlank(toolName) && toolName.contains("blacklisted_")) {
                                toolName = toolName.replaceAll("blacklisted_", "");
                            }
                            toolCallAsk.put("toolName", toolName);
                            toolCallAsk.put("id", item.getString("id"));
                            toolCallAsk.put("patterns", item.getJSONArray("patterns"));
                            toolCallAsk.put("chatId", sessionId);
                            if (CodeAgentKernelService.getTemSessionIdMap().containsKey(sessionId)) {
                                toolCallAsk.put("tmpChatId", CodeAgentKernelService.getTemSessionIdMap().get(sessionId));
                            }
                            JSONObject metadata = item.getJSONObject("metadata");
                            AgentPermissionAskVO agentPermissionAskVO = new AgentPermissionAskVO();
                            agentPermissionAskVO.setToolName(toolName);
                            agentPermissionAskVO.setPatterns(item.getJSONArray("patterns"));
                            agentPermissionAskVO.setAlways(item.getJSONArray("always"));
                            agentPermissionAskVO.setToolCallId(item.getJSONObject("tool").getString("callID"));
                            // The self session id is filled with the tool call id, the same value
                            // used for toolCallId.
                            agentPermissionAskVO.setSelfSessionId(item.getJSONObject("tool").getString("callID"));
                            agentPermissionAskVO.setParentId(CodeAgentKernelService.getInstance(myProject).getParentSessionId(sessionId));
                            agentPermissionAskVO.setSessionId(CodeAgentKernelService.getInstance(myProject).getRootMainSessionId(sessionId));
                            // The permission ask is still sent when metadata is missing; only the
                            // blacklist, warning, sandbox and dot-directory fields stay unset.
                            if (metadata != null) {
                                agentPermissionAskVO.setBlackListed(metadata.getJSONObject("blacklisted"));
                                agentPermissionAskVO.setWarning(metadata.getString("warning"));
                                agentPermissionAskVO.setSandboxBlockedType(metadata.getString("sandbox_blocked_type"));
                                agentPermissionAskVO.setIsDotDirectory(metadata.getString("isDotDirectory"));
                            }
                            agentPermissionAskVO.setPermissionId(item.getString("id"));
                            AgentMessage agentMessage = new AgentMessage();
                            agentMessage.setSendId(CodeAgentKernelService.getInstance(myProject).getOrCreateSendId());
                            agentMessage.setPayload(agentPermissionAskVO);
                            agentMessage.setType(AgentMessageType.AGENT_PERMISSION_ASK.getType());
                            sendCodeAgentMessageAndDone(JSON.toJSONString(agentMessage), false, false);
                        }
                    }
                }
                log.info("getChatSessionHistoryDetailByAgent getSessionFiles sessionId {}", sessionId);
                JSONArray sessionFiles = CodeAgentKernelService.getInstance(myProject).getSessionFiles(sessionId);

                log.info("getChatSessionHistoryDetailByAgent send fileChanges {} {}", sessionId, sessionFiles.size());
                List<JSONObject> resultList = new ArrayList<>();
                if (!sessionFiles.isEmpty()) {
                    for (int i = 0; i < sessionFiles.size(); i++) {
                        JSONObject sessionFile = sessionFiles.getJSONObject(i);
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("tempFilePath", sessionFile.getString("tempOriginalPath"));
                        jsonObject.put("block", JSON.parseObject(sessionFile.getString("after")));
                        resultList.add(jsonObject);
                    }
                }
                // The file-change list is stored under a key of the project base path plus the
                // session id, and it replaces any list already stored for that folder. An empty
                // list is stored and sent as well.
                String modifyFolder = myProject.getBasePath() + File.separator + sessionId;
                CodeAgentService.getInstance(myProject).resultMap.put(modifyFolder, resultList);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("chatId", sessionId);
                CodeAgentKernelService.setTmpChatId(jsonObject, sessionId);
                jsonObject.put("type", ChatMessageGetType.RETURN_GENERATE_FILELIST.getType());
                jsonObject.put("value", JSONObject.toJSONString(resultList));
                ChatMessageManager.getInstance(myProject).sendChatMessage(jsonObject.toJSONString(), false, false);
                // The chat tool window is refreshed only after a refresh was requested and no init
                // or reply is running. The refresh is scheduled on the UI thread because this code
                // runs on a pooled thread.
                if (!init && done && refreshing) {
                    UiUtils.invokeOnEdt(() -> ToolWindowUtils.refreshChatToolWindow(myProject));
                }

                log.debug("getChatSessionHistoryDetailByAgent end! sessionId {}", sessionId);
            } catch (Exception e) {
                log.error("getChatSessionHistoryDetailByAgent error:", e);
            }
        });
    }

    private void setExtraInfo(String sessionId, JSONObject extraParams) {
        try {
            // An extraInfo supplied by the caller has priority, and the stored session is not read
            // at all.
            if (extraParams.get("extraInfo") != null) {
                return;
            }
            String session = CodeAgentKernelService.getInstance(myProject).getSessionById(sessionId);
            if (StringUtils.isEmpty(session)) {
                return;
            }
            JSONObject parseObject = JSON.parseObject(session);
            if (parseObject.getJSONObject("metadata") == null || parseObject.getJSONObject("metadata").get("extraInfo") == null) {
                return;
            }

            JSONObject extraInfo = parseObject.getJSONObject("metadata").getJSONObject("extraInfo");
            // A stored cacheHitRatio is used as it is. Otherwise it is worked out from the token
            // usage, and fields missing from that usage count as zero through getIntValue.
            if (extraInfo.containsKey("cacheHitRatio")) {
                extraParams.put("extraInfo", extraInfo);
                return;
            }
            JSONObject sessionTokenUsageDetail = extraInfo.getJSONObject("sessionTokenUsageDetail");
            if (sessionTokenUsageDetail != null) {
                TokenDetail sessionTokenDetail = new TokenDetail();
                sessionTokenDetail.setTotal(sessionTokenUsageDetail.getIntValue("total"));
                sessionTokenDetail.setInput(sessionTokenUsageDetail.getIntValue("input"));
                sessionTokenDetail.setOutput(sessionTokenUsageDetail.getIntValue("output"));
                sessionTokenDetail.setCacheRead(sessionTokenUsageDetail.getIntValue("cacheRead"));
                extraInfo.put("cacheHitRatio", CodeAgentKernelService.getInstance(myProject).calcCacheHitRatio(sessionTokenDetail));
            }
            // When there is no token usage detail, extraInfo is attached without a cacheHitRatio.
            extraParams.put("extraInfo", extraInfo);
        } catch (Exception e) {
            log.error("setExtraInfo error:", e);
        }
    }

    /**
     * Splits the history into arrays of at most five messages, so the webview receives a session
     * as several "transferring" batches and not one large payload. The input array is left
     * unchanged.
     */
    public List<JSONArray> splitSessionInfo(JSONArray sessionInfo) {
        int chunkSize = 5;
        int totalSize = sessionInfo.size();
        List<JSONArray> splitArrays = new ArrayList<>();
        // Ceiling division gives one chunk per started group of five: 12 messages yield 3 chunks
        // (5, 5 and 2), and an empty array yields no chunks at all.
        IntStream.range(0, (int) Math.ceil((double) totalSize / chunkSize))
                .forEach(i -> {
                    int fromIndex = i * chunkSize;
                    // The last chunk is cut at totalSize, so for 12 messages the third chunk
                    // covers indexes 10 and 11 only.
                    int toIndex = Math.min(fromIndex + chunkSize, totalSize);
                    JSONArray chunkArray = new JSONArray();
                    for (int j = fromIndex; j < toIndex; j++) {
                        chunkArray.add(sessionInfo.get(j));
                    }
                    splitArrays.add(chunkArray);
                });
        return splitArrays;
    }

    private void sendSearchHistoryResultByAgent(JSONObject jsonObjectMessage) {
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            try {
                Response response = CodeAgentKernelService.getInstance(myProject).searchHistorySession(jsonObjectMessage);
                JSONArray result = new JSONArray();
                // When there is no response or no body, an empty list is sent. The cursor is null
                // when the response or the X-Next-Cursor header is missing.
                if (response != null && response.body() != null) {
                    result = JSON.parseArray(response.body().string());
                }
                String xNextCursor = response != null ? response.header("X-Next-Cursor") : null;
                // Sub-agent sessions are filtered out before the search list is shown.
                List<JSONObject> list = filterNoSubAgent(result);
                ChatMessage chatMessage = new ChatMessage();
                chatMessage.setType(ChatMessagePostType.KEY_WORD_SEARCH.getType());
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("list", list);
                jsonObject.put("xNextCursor", xNextCursor);
                chatMessage.setValue(jsonObject.toString());
                sendChatMessage(JSON.toJSONString(chatMessage), false, false);
            } catch (Exception e) {
                log.error("searchHistorySession error: {}", e);
            }
        });
    }

    private void getChatSession(JSONObject jsonObjectMessage) {
        // Polling and the queue status are cleared before the locally stored session is replayed,
        // so queue messages from the previous session do not mix into its history.
        ChatMessageService.getInstance().stopPolling(myProject);
        ChatMessageService.getInstance().deleteQueueStatus(myProject);
        String messageChatId = jsonObjectMessage.getString("chatId");
        JSONObject extraParams = jsonObjectMessage.getJSONObject("extraParams");
        List<JSONArray> messages = ChatSessionUtil.getChatSessionInfoPageList(messageChatId);
        JSONObject baseInfo = ChatSessionUtil.getChatSessionMessageInfo(messageChatId);
        // An empty messageJson leaves out the "messages" field, so the "start" and "end" frames
        // carry only the state and the base info.
        sendChatSessionInfoMessage("start", extraParams, baseInfo, "");
        messages.forEach(messageJsonArray -> sendChatSessionInfoMessage("transferring", extraParams, baseInfo,
            messageJsonArray.toJSONString()));
        sendChatSessionInfoMessage("end", extraParams, baseInfo, "");
        if (!init && done && refreshing) {
            UiUtils.invokeOnEdt(() -> ToolWindowUtils.refreshChatToolWindow(myProject));
        }
    }

    private void updateChatSession(JSONObject jsonObjectMessage) {
        JSONObject value = jsonObjectMessage.getJSONObject("value");
        boolean isAddNewChatHistory = value.getBooleanValue("isAddNewSession");
        // A newly added session reloads the agent history list only once its state is "end". An
        // existing session resends the list when its title changes or it ends.
        if (isAddNewChatHistory) {
            ChatSessionUtil.addChatSessionInfo(value, CodeAgentKernelService.getInstance(myProject));
            if ("end".equals(value.getString("state"))) {
                getChatSessionHistoryByAgent(jsonObjectMessage);
            }
        } else {
            ChatSessionUtil.updateChatSessionInfo(value, CodeAgentKernelService.getInstance(myProject));
            if (!ObjectUtils.isEmpty(value.getString("title")) || "end".equals(value.getString("state"))) {
                sendChatHistoryListByAgent(jsonObjectMessage);
            }
        }
    }

    private void updateChatSessionByAgent(JSONObject jsonObjectMessage) {
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            JSONObject value = jsonObjectMessage.getJSONObject("value");
            // The title update and the list refresh happen only for a non-empty title. Any other
            // change is ignored.
            if (!ObjectUtils.isEmpty(value.getString("title"))) {
                CodeAgentKernelService.getInstance(myProject).updateSession(value.getString("chatId"), value.getString("title"));
                sendChatHistoryListByAgent(jsonObjectMessage);
            }
        });
    }

    private void deleteChatSession(String messageChatId) {
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            List<String> sessionIds = ChatSessionUtil.convertStringToList(messageChatId);
            if (CollectionUtils.isNotEmpty(sessionIds)) {
                sessionIds.forEach(id -> {
                    // For each id, the temp files are removed first, then the running session is
                    // aborted before it is deleted. Afterwards the history list is reloaded with
                    // an empty request, even when no ids were parsed.
                    CodeAgentService.getInstance(myProject).deleteTempFileList(myProject, id);
                    CodeAgentKernelService.getInstance(myProject).abortSessionSync(id);
                    CodeAgentKernelService.getInstance(myProject).deleteSession(id, myProject);
                });
            }
            getChatSessionHistoryByAgent(new JSONObject());
        });
    }

    private void sendChatHistoryMessage() {
        JSONObject messageInfo = ChatSessionUtil.getChatSessionInfoList();
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(ChatMessagePostType.RETURN_HISTORY_LIST.getType());
        chatMessage.setValue(messageInfo.toJSONString());

        sendChatMessage(JSON.toJSONString(chatMessage), false, false);
    }

    private void sendChatSessionInfoMessage(String state, JSONObject extraParams, JSONObject baseInfo,
        String messageJson) {
        ChatMessage chatMessage = new ChatMessage();
        JSONObject messageJsonObject = new JSONObject();
        chatMessage.setType(ChatMessagePostType.RETURN_SESSION_INFO.getType());
        messageJsonObject.put("state", state);
        messageJsonObject.put("extraParams", extraParams);
        messageJsonObject.put("baseInfo", baseInfo.toJSONString());
        if (!ObjectUtils.isEmpty(messageJson)) {
            messageJsonObject.put("messages", messageJson);
        }
        chatMessage.setValue(messageJsonObject.toJSONString());
        sendChatMessage(JSON.toJSONString(chatMessage), false, false);
    }
}
