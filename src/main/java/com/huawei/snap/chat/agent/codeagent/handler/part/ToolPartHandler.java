/*
 * Turns tool-call parts streamed from the agent kernel into webview messages and file-change
 * records. doHandle checks state.status and the tool name, then hands the part to a helper. The
 * helpers build tool-call, bash-output, error or MCP payloads and send them through
 * ChatMessageManager. Tool names and argument keys are rewritten through a JSON mapping resource
 * that is cached in a static field after its first successful parse. Argument renders are cached
 * per callID in kernelService's message content map, where the write-completed path later reads
 * them, and a shared last-send timestamp throttles pending renders. Completed
 * bash/edit/write/deleteFile parts yield diff rows, which are saved either per streamed event or
 * from a full message history after deduplication.
 */
package com.huawei.snap.chat.agent.codeagent.handler.part;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.i18n.ChatI18nBundle;
import com.huawei.codeelf.common.model.ModelOutPut;
import com.huawei.snap.chat.agent.codeagent.CodeAgentKernelService;
import com.huawei.snap.chat.agent.codeagent.CodeAgentService;
import com.huawei.snap.chat.agent.codeagent.entity.enums.AgentMessageType;
import com.huawei.snap.chat.agent.codeagent.entity.enums.MessageTimeDetails;
import com.huawei.snap.chat.agent.codeagent.vo.AgentMcpResultVO;
import com.huawei.snap.chat.agent.codeagent.vo.AgentMessage;
import com.huawei.snap.chat.agent.codeagent.vo.AgentToolCallErrorVO;
import com.huawei.snap.chat.agent.codeagent.vo.AgentToolCallVO;
import com.huawei.snap.chat.agent.codeagent.vo.ArtifactVO;
import com.huawei.snap.chat.agent.codeagent.vo.BashOutputArgsVO;
import com.huawei.snap.chat.agent.codeagent.vo.BashOutputVO;
import com.huawei.snap.chat.cache.SessionMsgIdCache;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.McpChatMessage;
import com.huawei.snap.chat.service.OtlpService;
import com.huawei.snap.chat.util.QueueUtils;
import com.huawei.utcore.common.utils.Constant;
import com.huawei.utcore.common.utils.LogUtil;
import com.intellij.openapi.project.Project;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 工具部分处理器
 * 处理 type 为 "tool" 的消息部分，处理工具调用、参数解析、执行反馈转发等核心功能
 */
public class ToolPartHandler extends PartHandler {
    /**
     * 日志记录器
     */
    private static final Logger log = LoggerFactory.getLogger(ToolPartHandler.class);

    /**
     * 工具映射文件路径
     */
    private static final String KERNEL_TOOL_MAPPING_PATH = "/kernelToolMapping/kernelToolMapping.json";

    /**
     * 内置工具名称
     */
    private static final Set<String> builtInTools = Set.of("bash", "edit", "write", "read", "grep", "glob",
        "list", "lsp", "patch", "skill", "todowrite", "todoread", "webfetch", "websearch", "question", "task");

    /**
     * 工具映射缓存
     */
    private static JSONObject kernelToolMapping;

    /**
     * Returns the static cache when it is already set. When the resource is missing, cannot be
     * parsed to an object, or reading throws, it returns a new empty JSONObject and leaves the
     * cache null. A later call therefore reads the resource again instead of keeping the failure.
     */
    private JSONObject loadKernelToolMapping() {
        if (Objects.nonNull(kernelToolMapping)) {
            return kernelToolMapping;
        }
        // The path starts with a slash, so Class.getResourceAsStream resolves it from the
        // classpath root rather than relative to the CodeAgentService package.
        try (InputStream is = CodeAgentService.class.getResourceAsStream(KERNEL_TOOL_MAPPING_PATH)) {
            if (is == null) {
                log.warn("Tools JSON file not found: {}", KERNEL_TOOL_MAPPING_PATH);
                return new JSONObject();
            }
            StringBuilder content = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops line terminators and the lines are joined with no separator.
                    // That is harmless for JSON whose line breaks fall between tokens.
                    content.append(line);
                }
            }
            // The static field is assigned here before the null check. A failed parse therefore
            // stores null, which keeps the early-return guard above from treating it as cached.
            kernelToolMapping = JSONObject.parseObject(content.toString());
            if (Objects.isNull(kernelToolMapping)) {
                log.warn("Failed to parse tools JSON file:{}", KERNEL_TOOL_MAPPING_PATH);
                return new JSONObject();
            }
            return kernelToolMapping;
        } catch (Exception e) {
            log.error("Failed to parse tools JSON file:{}", e.getMessage(), e);
            return new JSONObject();
        }
    }

    @Override
    public Set<String> getPartType() {
        // The handler accepts both "tool" parts and "tool-request-delta" parts. A new mutable set
        // is built on every call.
        return new HashSet<>(Arrays.asList("tool", "tool-request-delta"));
    }

    /**
     * Branch order matters because the first matching condition wins. A pending delta is rendered
     * under throttling. The "invalid" tool is handled before generic running and completed. A
     * running part with no metadata, other than question, is rendered unthrottled. Any other
     * running part, including question, goes to the metadata path. Completed parts are rendered
     * and then scanned for diffs, and error parts produce an error payload. Other statuses are
     * ignored. The part must carry a state object, since state is read without a null check.
     */
    @Override
    protected void doHandle(JSONObject part, ChatMessageManager chatMessageManager, CodeAgentKernelService kernelService) {
        String toolName = part.getString("tool");
        JSONObject state = part.getJSONObject("state");
        String status = state.getString("status");
        JSONObject metadata = state.getJSONObject("metadata");
        // type 为 tool-request-delta 且 state.status 为 pending 时，按工具参数渲染处理
        if ("pending".equalsIgnoreCase(status) && "tool-request-delta".equalsIgnoreCase(part.getString("type"))) {
            // 按需启动排队检查任务
            QueueUtils.startQueueCheckTaskIfNeeded(part, chatMessageManager);
            // false marks this as a streamed delta, so handleToolRunningWithoutMetadata may skip
            // the push if another render went out less than 100 ms earlier.
            handleToolRunningWithoutMetadata(part, state, chatMessageManager, kernelService, false);
        } else if ("running".equalsIgnoreCase(status) && "invalid".equalsIgnoreCase(toolName)) {
            // 删除缓存的工具执行参数结果
            clearContextMap(kernelService, part.getString("messageID"));
            // 下发工具执行异常的信息
            AgentToolCallErrorVO agentToolCallErrorVO = new AgentToolCallErrorVO();
            // The error payload carries only ids, not arguments. The webview sees that the call
            // failed, while the cached arguments for this message were dropped just before.
            agentToolCallErrorVO.setMessageId(part.getString("messageID"));
            String currentSessionId = part.getString("sessionID");
            // The root main session id keys SessionMsgIdCache, so a sub-agent's message reports
            // the user input id of the top-level conversation. The part's own session id is kept
            // as selfSessionId.
            String mainSessionId = kernelService.getRootMainSessionId(currentSessionId);
            agentToolCallErrorVO.setSessionId(mainSessionId);
            agentToolCallErrorVO.setSelfSessionId(currentSessionId);
            agentToolCallErrorVO.setParentId(kernelService.getParentSessionId(currentSessionId));
            agentToolCallErrorVO.setUserInputID(SessionMsgIdCache.getInstance().get(mainSessionId));
            AgentMessage agentMessage = new AgentMessage();
            agentMessage.setType(AgentMessageType.AGENT_TOOL_CALL_ERROR.getType());
            agentMessage.setSendId(kernelService.getOrCreateSendId());
            agentMessage.setPayload(agentToolCallErrorVO);
            log.info("webview log tool running: {}", CodeAgentKernelService.getWebViewLog(JSON.toJSONString(agentMessage)));
            chatMessageManager.sendCodeAgentMessageAndDone(JSON.toJSONString(agentMessage), true, false);
            // 结束后 需要更新状态为loading
            sendDoneMessage(chatMessageManager, "loading", currentSessionId);
        } else if ("running".equalsIgnoreCase(status) && Objects.isNull(metadata) && !"question".equalsIgnoreCase(toolName)) {
            // Spec-mode bookkeeping is keyed by the root session and runs before rendering. A
            // failure inside specDataDeal is logged and does not stop the render.
            String mainSessionId = kernelService.getRootMainSessionId(part.getString("sessionID"));
            specDataDeal(kernelService, toolName, state, mainSessionId);
            handleToolRunningWithoutMetadata(part, state, chatMessageManager, kernelService, true);
        } else if ("running".equalsIgnoreCase(status)) {
            // This branch receives running parts that have metadata, plus question parts whether
            // or not they have metadata.
            handleToolRunningWithMetadata(part, state, metadata, chatMessageManager, kernelService);
        } else if ("completed".equalsIgnoreCase(status) && "invalid".equalsIgnoreCase(toolName)) {
            // The bash-output payload is reused as a carrier. Its value is then replaced with the
            // localized parameter-error text, whatever output the part held.
            AgentMessage chatMessage = createBashOutputMessage(part, metadata, kernelService);
            ((BashOutputVO) chatMessage.getPayload()).setValue(ChatI18nBundle.message("tool.parameter.error"));
            chatMessageManager.sendCodeAgentMessageAndDone(JSON.toJSONString(chatMessage), false, false);
            QueueUtils.cancelQueueCheckTask(part.getString("sessionID"));
        } else if ("completed".equalsIgnoreCase(status)) {
            // Rendering comes first, then the queue check is cancelled, then diffs are collected.
            // userMessageId comes from the cache for the root session, and collectFileDiff records
            // nothing if it is blank.
            handleToolCompleted(part, state, metadata, chatMessageManager, kernelService);
            // 取消排队检查任务
            QueueUtils.cancelQueueCheckTask(part.getString("sessionID"));
            // 收集文件 diff 信息
            JSONArray diffs = new JSONArray();
            String streamSessionId = part.getString("sessionID");
            String streamMainSessionId = kernelService.getRootMainSessionId(streamSessionId);
            String streamUserMessageId = SessionMsgIdCache.getInstance().get(streamMainSessionId);
            collectFileDiff(part, state, metadata, kernelService, diffs, streamUserMessageId);
            if (!diffs.isEmpty()) {
                // On this streaming path the collected rows are saved directly, without the
                // stored-row deduplication that collectAndSendFileDiffFromResponse applies.
                kernelService.batchSaveFileDiffs(diffs);
            }
        } else if ("error".equalsIgnoreCase(status)) {
            // The error payload is built from the mapped input arguments plus the state's error
            // text.
            toolFailedMessageSend(part, state, chatMessageManager, kernelService, toolName);
            // 取消排队检查任务
            QueueUtils.cancelQueueCheckTask(part.getString("sessionID"));
        }
    }

    /**
     * Updates spec-mode state from a running tool's input. write and edit pass filePath even when
     * blank, while read passes only a non-blank path. For task, "spec-agent" hits the first branch
     * and updates only the spec state, even though it also starts with "spec-". Other "spec-"
     * subagents, such as "spec-task-agent", also update the subagent model. Any exception, such as
     * a missing input or subagent_type, is caught and logged.
     */
    private void specDataDeal(CodeAgentKernelService kernelService, String toolName, JSONObject state, String sessionId) {
        try {
            // write/edit 工具：根据写入的文件路径更新 spec 模式状态
            if ("write".equalsIgnoreCase(toolName) || "edit".equalsIgnoreCase(toolName)) {
                JSONObject args = state.getJSONObject("input");
                String filePath = args.getString("filePath");
                kernelService.updateCurrentSpecModel(filePath, toolName, sessionId);
            }
            // read 工具：文件路径非空时同样更新 spec 模式状态
            if ("read".equalsIgnoreCase(toolName)) {
                JSONObject args = state.getJSONObject("input");
                String filePath = args.getString("filePath");
                if (StringUtils.isNotBlank(filePath)) {
                    kernelService.updateCurrentSpecModel(filePath, toolName, sessionId);
                }
            }
            // task 工具且 subagent_type 为 spec-agent 或以 spec- 开头时，记录当前 spec 状态
            if ("task".equalsIgnoreCase(toolName)) {
                JSONObject inputArgs = state.getJSONObject("input");
                String subagentType = inputArgs.getString("subagent_type");
                if (subagentType.equalsIgnoreCase("spec-agent")) {
                    log.info("specToolCompleted state: {}, sessionId: {}", state, sessionId);
                    kernelService.updateCurrentSpecState(subagentType, sessionId);
                } else if (subagentType.toLowerCase(Locale.ROOT).startsWith("spec-")) {
                    log.info("specToolCompleted state: {}, sessionId: {}, subagentType: {}", state, sessionId, subagentType);
                    kernelService.updateCurrentSpecState(subagentType, sessionId);
                    kernelService.updateCurrentSubagentModel(subagentType, sessionId);
                }
            }
        } catch (Exception e) {
            log.error("specDataDeal error: {}", e.getMessage());
        }
    }

    /**
     * Renders a tool's arguments before any result exists. The method records first-token timing,
     * lets DTToolPartHandler react, and maps the input to a function_call ModelOutPut. It then
     * caches that output under callID and, unless throttled, pushes an AGENT_TOOL_CALL message.
     * isStatusRunning is true for the final running state and false for streamed deltas. Only
     * deltas can be throttled.
     */
    private void handleToolRunningWithoutMetadata(JSONObject part, JSONObject state, ChatMessageManager chatMessageManager,
                                                  CodeAgentKernelService kernelService, boolean isStatusRunning) {
        log.info("处理工具运行状态（工具参数渲染）");
        String sessionId = part.getString("sessionID");
        // An end time of 0 means first-token timing for this session is still open. The first
        // render closes it. For example, a start of 1000 closed at 1350 logs a cost of 350 ms, and
        // later renders leave it alone.
        if (Objects.nonNull(CodeAgentKernelService.messageTimeDetailsMap.get(sessionId))
            && CodeAgentKernelService.messageTimeDetailsMap.get(sessionId).getEndTime() == 0L) {
            MessageTimeDetails firstTokenTimeDetail = CodeAgentKernelService.messageTimeDetailsMap.get(sessionId);
            firstTokenTimeDetail.setEndTime(System.currentTimeMillis());
            CodeAgentKernelService.messageTimeDetailsMap.put(sessionId, firstTokenTimeDetail);
            log.info("[Time logger] First token return time , begin at: {}, end at:{}, cost:{}", firstTokenTimeDetail.getStartTime(), firstTokenTimeDetail.getEndTime(),
                firstTokenTimeDetail.getEndTime() - firstTokenTimeDetail.getStartTime());
        }
        DTToolPartHandler.dtToolRunningWithoutMeta(part, chatMessageManager);
        // 无 metadata 时只渲染工具参数
        ModelOutPut modelOutPut = new ModelOutPut();
        modelOutPut.setType("function_call");
        // skill input is not passed through the mapping. Its "name" value is copied under a
        // "skill" key and the whole input becomes the arguments. Without input or a name, the
        // arguments stay at ModelOutPut's default.
        if (part.getString("tool").equals("skill")) {
            JSONObject input = state.getJSONObject("input");
            if (input != null && input.containsKey("name")) {
                input.put("skill", input.getString("name"));
                modelOutPut.setArguments(input);
            }
        } else {
            modelOutPut.setArguments(transportToolArgs(part.getString("tool"), state.getJSONObject("input")));
        }
        // An empty argument object means the delta has nothing to show yet. Nothing is cached or
        // sent, and the throttle clock is not touched.
        if (modelOutPut.getArguments().isEmpty()) {
            // 当工具参数为空时，不进行渲染，避免无效渲染
            return;
        }
        String callID = part.getString("callID");
        modelOutPut.setName(transportToolName(part.getString("tool")));
        modelOutPut.setId(callID);
        // 按 callID 缓存工具调用，已存在时更新其参数
        if (StringUtils.isNotBlank(callID)) {
            // When needInitFunctionCall reports true, this ModelOutPut is appended to the list
            // stored under callID. Otherwise each function_call entry already in that list takes
            // the newer arguments, so repeated deltas for one call update that entry instead of
            // adding more.
            if (needInitFunctionCall(kernelService, callID)) {
                kernelService.getMessageContentMap().get(callID).add(modelOutPut);
            } else {
                for (ModelOutPut output : kernelService.getMessageContentMap().get(callID)) {
                    if (output.getType().equalsIgnoreCase("function_call")) {
                        output.setArguments(modelOutPut.getArguments());
                    }
                }
            }
        }
        // 距上次推送不足 100ms 且非 running 状态时不推送
        long currentTime = System.currentTimeMillis();
        long lastSendTime = kernelService.getLastSendTime();
        // lastSendTime is one value on kernelService, not per callID, so the 100 ms window spans
        // every tool call. For example, a last send at 1000 and a delta at 1060 gives 60 < 100.
        // The delta is dropped and isLastSend[callID] is set to false to mark that its newest
        // arguments were not pushed. A running render goes out regardless.
        if (currentTime - lastSendTime < 100 && !isStatusRunning) {
            kernelService.getIsLastSend().put(callID, false);
            log.debug("Message {} skip send, interval: {}ms < 100ms", callID, (currentTime - lastSendTime));
            return;
        }
        ChatMessage chatMessage = kernelService.getChatMessage(part, chatMessageManager, kernelService.getMessageContentMap().get(callID));
        chatMessage.setAnswerId(part.getString("callID"));
        // The full chat message is logged only for the running render or when nothing has been
        // sent yet (lastSendTime 0), which keeps per-delta logging quiet.
        if (isStatusRunning || lastSendTime == 0) {
            log.info("webview log tool running: {}", CodeAgentKernelService.getWebViewLog(JSON.toJSONString(chatMessage)));
        }
        // 推送消息
        AgentToolCallVO agentToolCallVO = new AgentToolCallVO();
        agentToolCallVO.setToolCallId(part.getString("callID"));
        String currentSessionId = part.getString("sessionID");
        agentToolCallVO.setSelfSessionId(currentSessionId);
        String mainSessionId = kernelService.getRootMainSessionId(currentSessionId);
        agentToolCallVO.setSessionId(mainSessionId);
        String userMessageId = SessionMsgIdCache.getInstance().get(mainSessionId);
        agentToolCallVO.setUserInputID(userMessageId);
        // parentId comes from the sub-session mapping and is set only when that mapping has one,
        // so parts from a top-level session carry no parentId.
        String parentId = kernelService.getSessionSubSessionMapping().getMainSessionId(currentSessionId);
        if (StringUtils.isNotEmpty(parentId)) {
            agentToolCallVO.setParentId(parentId);
        }
        agentToolCallVO.setMessageId(part.getString("messageID"));
        agentToolCallVO.setArguments(modelOutPut.getArguments());
        agentToolCallVO.setName(modelOutPut.getName());
        AgentMessage agentMessage = new AgentMessage();
        agentMessage.setPayload(agentToolCallVO);
        agentMessage.setType(AgentMessageType.AGENT_TOOL_CALL.getType());
        agentMessage.setSendId(kernelService.getOrCreateSendId());
        chatMessageManager.sendCodeAgentMessageAndDone(JSON.toJSONString(agentMessage), true, false);
        // 更新状态和时间
        kernelService.setLastSendTime(currentTime);
        kernelService.getIsLastSend().put(callID, true);
        log.debug("Message {} sent, interval: {}ms", callID, (currentTime - lastSendTime));
    }

    /**
     * 转换工具名称
     */
    private String transportToolName(String name) {
        // Lookup uses the exact, case-sensitive key, unlike transportToolArgs, which matches keys
        // ignoring case. An unmapped tool, or a missing or empty mapping, returns the name
        // unchanged.
        JSONObject kernelToolMapping = loadKernelToolMapping();
        if (Objects.isNull(kernelToolMapping.getJSONObject(name))) {
            return name;
        }
        return kernelToolMapping.getJSONObject(name).getString("name");
    }

    /**
     * 转换工具参数
     */
    private JSONObject transportToolArgs(String name, JSONObject jsonObject) {
        // Maps a tool's input keys to the webview's argument names. The mapping entry is found by
        // a case-insensitive key match. question input is reshaped to a questionsV2 field, or an
        // empty object when there are no questions. A mapping entry without "args" returns the
        // input itself. Otherwise each key is renamed when the mapping defines a target, and kept
        // otherwise. Each value is stringified with String.valueOf, and limit/offset are replaced
        // by a lineRange.
        JSONObject kernelToolMapping = loadKernelToolMapping();
        JSONObject kernelToolMsg = new JSONObject();
        for (String key : kernelToolMapping.keySet()) {
            if (key.equalsIgnoreCase(name)) {
                kernelToolMsg = kernelToolMapping.getJSONObject(key);
                break;
            }
        }
        // question 工具：将 questions 转为 questionsV2 字段
        if ("question".equalsIgnoreCase(name)) {
            JSONArray questions = jsonObject.getJSONArray("questions");
            if (!Objects.isNull(questions) && !questions.isEmpty()) {
                JSONObject askFollowupQuestion = new JSONObject();
                askFollowupQuestion.put("questionsV2", questions);
                return askFollowupQuestion;
            } else {
                // question回复不能为空
                log.error("transportToolArgs : questions is null");
                return new JSONObject();
            }
        }

        // kernelToolMsg starts as an empty object. It becomes null only when a key matches but its
        // value is not an object. An unknown tool keeps the empty object, fails the "args" check
        // below, and gets its input back untouched.
        if (Objects.isNull(kernelToolMsg)) {
            log.error("transportToolArgs : kernelToolMapping is null");
            return new JSONObject();
        }
        JSONObject args = kernelToolMsg.getJSONObject("args");

        if (Objects.isNull(kernelToolMsg.getJSONObject("args"))) {
            // The caller's input object itself is returned here. Keys that callers add afterwards,
            // such as glob's output or the error fields, are written into that object.
            return jsonObject;
        }
        // limit and offset are left out of the forwarded keys and turned into a lineRange appended
        // before return. Offset 10 with limit 50 gives [10, 59]. A limit present with a null value
        // defaults to 100, so offset 10 gives [10, 109]. If either key is absent, or offset is
        // null, the range is an empty list.
        Integer limit = null;
        Integer offset = null;
        // 转换参数
        JSONObject newArgsObj = new JSONObject();
        for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
            String argOldName = entry.getKey();
            Object value = entry.getValue();
            // 遍历找到limit、offset字段
            if ("limit".equals(argOldName)) {
                if (value == null) {
                    limit = 100;
                } else {
                    // A limit that is not an integer, such as "abc" or "1.5", makes
                    // Integer.valueOf throw NumberFormatException, which leaves this method
                    // unhandled. Offset behaves the same way.
                    limit = Integer.valueOf(value.toString());
                }
                continue;
            }
            if ("offset".equals(argOldName)) {
                if (Objects.nonNull(value)) {
                    offset = Integer.valueOf(value.toString());
                }
                continue;
            }
            String argMsg = String.valueOf(value);
            // A key the mapping does not rename keeps its original name. A renamed one is stored
            // under the mapped target, for example filePath under the target name listed for that
            // tool.
            if (StringUtils.isEmpty(args.getString(argOldName))) {
                newArgsObj.put(argOldName, argMsg);
            } else {
                newArgsObj.put(args.getString(argOldName), argMsg);
            }

        }
        // 添加读文件行区间
        newArgsObj.put("lineRange", (limit != null && offset != null) ? List.of(offset, offset + limit - 1) : List.of());
        return newArgsObj;
    }

    /**
     * 大写字母转换
     */
    public static String capitalizeFirstLetter(String str) {
        // Null and empty input are returned as given. Otherwise only the first character is
        // upper-cased, so "abc" becomes "Abc" and "aBC" becomes "ABC".
        if (str == null || str.isEmpty()) {
            return str;
        }
        // 取出首字符并转大写
        char firstChar = Character.toUpperCase(str.charAt(0));
        // 拼接剩余字符串
        return firstChar + str.substring(1);
    }

    /**
     * DTToolPartHandler sees every running-with-metadata part first. Only bash then forwards its
     * partial output to the terminal view, and other tools send nothing further here.
     */
    private void handleToolRunningWithMetadata(JSONObject part, JSONObject state, JSONObject metadata,
                                               ChatMessageManager chatMessageManager, CodeAgentKernelService kernelService) {
        log.info("处理工具运行状态（工具响应渲染）");
        DTToolPartHandler.dtToolRunningWithMeta(part, state, metadata, chatMessageManager, kernelService);
        // bash 工具的输出转发到终端上
        if ("bash".equalsIgnoreCase(part.getString("tool"))) {
            AgentMessage agentMessage = createBashOutputMessage(part, metadata, kernelService);
            chatMessageManager.sendCodeAgentMessageAndDone(JSON.toJSONString(agentMessage), false, false);
        }
    }

    /**
     * Compacted parts are dropped before any rendering. Otherwise DTToolPartHandler and the
     * spec-stage check run first, and then one branch per tool sends its result. The branches
     * cover bash output with changed-file artifacts, and edit/write or deleteFile staging for
     * review or an error. They also cover MCP results, listSkills and coverageAnalysis info, and
     * glob output. Completed tools that match no branch send nothing more.
     */
    private void handleToolCompleted(JSONObject part, JSONObject state, JSONObject metadata,
                                     ChatMessageManager chatMessageManager, CodeAgentKernelService kernelService) {
        log.info("处理工具完成状态（工具执行结束）");
        // 压缩消息不做渲染操作
        if (isCompactedMsg(state)) {
            log.info("Tool output is compacted, skipping detailed logging.");
            return;
        }
        DTToolPartHandler.dtToolCompleted(part, kernelService, chatMessageManager);
        // 处理Spec模式相关结构
        specToolCompleted(part, kernelService, chatMessageManager);
        if ("bash".equalsIgnoreCase(part.getString("tool"))) {
            // Artifacts are attached to the bash payload's args only when changedFiles yielded at
            // least one entry. Otherwise args keeps whatever BashOutputVO holds by default.
            List<ArtifactVO> artifacts = extractChangedFileArtifacts(part, state, metadata);
            AgentMessage agentMessage = createBashOutputMessage(part, metadata, kernelService);
            if (!artifacts.isEmpty()) {
                BashOutputArgsVO bashOutputArgsVO = new BashOutputArgsVO();
                bashOutputArgsVO.setFiles(artifacts);
                ((BashOutputVO) agentMessage.getPayload()).setArgs(bashOutputArgsVO);
            }
            chatMessageManager.sendCodeAgentMessageAndDone(JSON.toJSONString(agentMessage), false, false);
        } else if ("edit".equalsIgnoreCase(part.getString("tool")) || "write".equalsIgnoreCase(part.getString("tool"))) {
            Project currentProject = chatMessageManager.getMyProject();
            JSONObject input = state.getJSONObject("input");
            if (Objects.isNull(input)) {
                log.error("get state.input error!");
                return;
            }
            // Only "succeed" and "failed" lead to action. Any other executeResult, or a missing
            // one, leaves this completed edit/write without staging or an error message.
            String executeResult = metadata.getString("executeResult");
            log.info("executeResult:{}", executeResult);
            if ("succeed".equalsIgnoreCase(metadata.getString("executeResult"))) {
                // Staging comes first so the diff preview exists. The write-completed message then
                // pushes file content, though it acts only for write. The approval request is
                // recorded last.
                JSONObject data = getData(part, metadata, input, kernelService);
                CodeAgentService.getInstance(currentProject).stageGenerateContent(currentProject, JSON.toJSONString(data), new JSONObject());
                AttributesBuilder attributes = Attributes.builder().put("approval_id", part.getString("callID"))
                    .put("approval_type", "file_operation")
                    .put("service.function", OtlpService.instance(currentProject).getCurAgentFunction())
                    .put("related", part.getString("tool"));
                toolWriteCompletedMessageSend(part, state, metadata, chatMessageManager, kernelService);
                OtlpService.instance(currentProject).userApprovalRequested("user_approval", attributes);
            } else if ("failed".equalsIgnoreCase(metadata.getString("executeResult"))) {
                String toolName = part.getString("tool");
                toolFailedMessageSend(part, state, chatMessageManager, kernelService, toolName);
            }
        } else if ("deleteFile".equalsIgnoreCase(part.getString("tool"))) {
            // deleteFile 工具：与 edit/write 工具处理方式类似，将删除的文件追加到队列中进行审批工作
            Project currentProject = chatMessageManager.getMyProject();
            JSONObject input = state.getJSONObject("input");
            if (Objects.isNull(input)) {
                log.error("get state.input error!");
                return;
            }
            String executeResult = metadata.getString("executeResult");
            log.info("executeResult:{}", executeResult);
            if ("succeed".equalsIgnoreCase(metadata.getString("executeResult"))) {
                // One staged entry is produced per metadata.filediff item, so a call that deletes
                // three files stages three separate previews under the same callID.
                JSONArray dataArray = getDataArray(part, metadata, input, kernelService);
                dataArray.forEach(item -> {
                    JSONObject fileData = (JSONObject) item;
                    CodeAgentService.getInstance(currentProject).stageGenerateContent(currentProject, JSON.toJSONString(fileData), new JSONObject());
                });
                AttributesBuilder attributes = Attributes.builder().put("approval_id", part.getString("callID"))
                    .put("approval_type", "file_operation")
                    .put("service.function", OtlpService.instance(currentProject).getCurAgentFunction())
                    .put("related", part.getString("tool"));
                OtlpService.instance(currentProject).userApprovalRequested("user_approval", attributes);
            } else if ("failed".equalsIgnoreCase(metadata.getString("executeResult"))) {
                String toolName = part.getString("tool");
                toolFailedMessageSend(part, state, chatMessageManager, kernelService, toolName);
            }
        } else if (metadata.get("isMcp") != null && "true".equals(metadata.get("isMcp").toString())) {
            createMCPOutputMessage(part, state, chatMessageManager, kernelService);
        } else if ("listSkills".equalsIgnoreCase(part.getString("tool"))) {
            // Skill names come from metadata inside the parsed state.output, not from
            // state.metadata. The list is sent as a JSON string in extraInfo under the
            // addDTAgentInfo type.
            String stateOutput = getStateOutput(part);
            JSONObject object = JSONObject.parseObject(stateOutput);
            metadata = object == null ? null : object.getJSONObject("metadata");
            if (metadata != null && metadata.get("skills") != null) {
                String sessionID = part.getString("sessionID");
                // 主agent id
                String parentId = kernelService.getSessionSubSessionMapping().getMainSessionId(sessionID);
                JSONObject userJsonObject = new JSONObject();
                // 保持判断类型是addDTAgentInfo(复用子agent）
                userJsonObject.put("type", "addDTAgentInfo");
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("sessionId", sessionID);
                jsonObject.put("toolCallId", part.getString("callID"));
                jsonObject.put("selfSessionId", sessionID);
                jsonObject.put("parentId", parentId);
                List<String> skillList = (List<String>) metadata.get("skills");
                jsonObject.put("extraInfo", Constant.GSON.toJson(skillList));
                userJsonObject.put("value", jsonObject);
                String msg = JSON.toJSONString(userJsonObject);
                log.info("listSkills msg is: {}", msg);
                chatMessageManager.sendCodeAgentMessage(msg, false, false);
            } else {
                LogUtil.error("[dt_agent] Metadata or skill list is null for tool 'listSkills'");
            }
        } else if ("coverageAnalysis".equalsIgnoreCase(part.getString("tool"))) {
            String stateOutput = getStateOutput(part);
            JSONObject object = JSONObject.parseObject(stateOutput);
            metadata = object == null ? null : object.getJSONObject("metadata");
            if (metadata != null && metadata.get("lineCoverage") != null) {
                JSONObject userJsonObject = new JSONObject();
                String sessionID = part.getString("sessionID");
                // 主agent id
                String parentId = kernelService.getSessionSubSessionMapping().getMainSessionId(sessionID);
                userJsonObject.put("type", "addDTAgentInfo");
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("sessionId", sessionID);
                jsonObject.put("toolCallId", part.getString("callID"));
                jsonObject.put("selfSessionId", sessionID);
                jsonObject.put("parentId", parentId);
                JSONObject lineCoverageJsonObject = new JSONObject();
                String lineCoverage = "0";
                // StringUtils.isNumeric accepts only digit characters. "85" is forwarded as is,
                // while "85.5", "-1" or an empty value are sent as "0".
                if (StringUtils.isNumeric(String.valueOf(metadata.get("lineCoverage")))) {
                    lineCoverage = metadata.get("lineCoverage").toString();
                }
                lineCoverageJsonObject.put("lineCoverage", lineCoverage);
                jsonObject.put("extraInfo", lineCoverageJsonObject.toJSONString());
                userJsonObject.put("value", jsonObject);
                String msg = JSON.toJSONString(userJsonObject);
                log.info("coverageAnalysis msg is: {}", msg);
                chatMessageManager.sendCodeAgentMessage(msg, false, false);
            } else {
                LogUtil.error("[dt_agent] Metadata or lineCoverage is null for tool 'coverageAnalysis'");
            }
        } else if ("glob".equalsIgnoreCase(part.getString("tool"))) {
            // 转发glob文件分析结果
            // output 输出
            String stateOutput = getStateOutput(part);
            if (StringUtils.isNotEmpty(stateOutput)) {
                JSONObject input = state.getJSONObject("input");
                if (Objects.isNull(input)) {
                    input = new JSONObject();
                }
                // The glob input is mapped like a running render, then the raw output is attached
                // and the result is sent as a tool-call message. An empty output sends nothing.
                JSONObject args = transportToolArgs(part.getString("tool"), input);
                // 附加 glob 输出结果
                args.put("output", stateOutput);
                String currentSessionId = part.getString("sessionID");
                // 推送消息
                AgentToolCallVO agentToolCallVO = new AgentToolCallVO();
                agentToolCallVO.setToolCallId(part.getString("callID"));
                agentToolCallVO.setSelfSessionId(currentSessionId);
                String mainSessionId = kernelService.getRootMainSessionId(currentSessionId);
                agentToolCallVO.setSessionId(mainSessionId);
                String userMessageId = SessionMsgIdCache.getInstance().get(mainSessionId);
                agentToolCallVO.setUserInputID(userMessageId);
                String parentId = kernelService.getSessionSubSessionMapping().getMainSessionId(currentSessionId);
                if (StringUtils.isNotEmpty(parentId)) {
                    agentToolCallVO.setParentId(parentId);
                }

                agentToolCallVO.setMessageId(part.getString("messageID"));
                agentToolCallVO.setArguments(args);
                agentToolCallVO.setName(transportToolName((part.getString("tool"))));
                AgentMessage agentMessage = new AgentMessage();
                agentMessage.setPayload(agentToolCallVO);
                agentMessage.setType(AgentMessageType.AGENT_TOOL_CALL.getType());
                agentMessage.setSendId(kernelService.getOrCreateSendId());
                chatMessageManager.sendCodeAgentMessageAndDone(JSON.toJSONString(agentMessage), true, false);
                log.info("glob output msg is: {}", JSON.toJSONString(agentMessage));
            } else {
                LogUtil.error("[dt_agent] Output is null or empty for tool 'glob'");
            }
        }
    }

    /**
     * 需要收集文件 diff 信息的工具列表
     */
    private static final Set<String> FILE_DIFF_TOOLS = Set.of("bash", "edit", "write", "deleteFile");

    /**
     * 从 agent 响应中提取文件 diff 信息并保存
     * <p>
     * 该方法与流式处理中的 collectFileDiff 逻辑类似，区别在于数据来源不同：
     * - 流式：来自 SSE 事件的 part/state/metadata
     * - 响应：来自 messages JSON 数据的 part/state/metadata
     * <p>
     * 会收集 bash、edit、write、deleteFile 工具产生的文件变更
     *
     * @param response      agent 响应消息（JSON 格式，包含完整的消息数组）
     * @param kernelService 内核服务实例
     * @param sessionId     会话ID
     */
    public void collectAndSendFileDiffFromResponse(String response, CodeAgentKernelService kernelService, String sessionId) {
        try {
            String mainSessionId = kernelService.getRootMainSessionId(sessionId);
            JSONArray messages = JSON.parseArray(response);
            if (messages == null || messages.isEmpty()) {
                return;
            }
            JSONArray allDiffs = new JSONArray();
            // 遍历消息数组
            for (int i = 0; i < messages.size(); i++) {
                JSONObject message = messages.getJSONObject(i);
                JSONObject info = message.getJSONObject("info");
                // 只处理 role 为 assistant 的助手消息
                if (info == null || !"assistant".equalsIgnoreCase(info.getString("role"))) {
                    continue;
                }
                // The assistant message's parentID serves as the user message id for its diff
                // rows, in place of the SessionMsgIdCache lookup used on the streaming path.
                String userMessageId = info.getString("parentID");
                if (StringUtils.isBlank(userMessageId)) {
                    log.warn("collectAndSendFileDiffFromResponse: parentID is null, messageIndex: {}", i);
                    continue;
                }
                JSONArray parts = message.getJSONArray("parts");
                if (parts == null || parts.isEmpty()) {
                    continue;
                }
                // 遍历 parts
                for (int j = 0; j < parts.size(); j++) {
                    JSONObject part = parts.getJSONObject(j);
                    // 只处理 type 为 "tool" 且状态为 completed 的部分
                    if (!"tool".equalsIgnoreCase(part.getString("type"))) {
                        continue;
                    }
                    JSONObject state = part.getJSONObject("state");
                    // Only completed tool parts are scanned. The bash/edit/write/deleteFile filter
                    // and the success checks are applied later in collectFileDiff.
                    if (state == null || !"completed".equalsIgnoreCase(state.getString("status"))) {
                        continue;
                    }
                    JSONObject metadata = state.getJSONObject("metadata");
                    collectFileDiff(part, state, metadata, kernelService, allDiffs, userMessageId);
                }
            }
            if (!allDiffs.isEmpty()) {
                // 查询已存储的数据，用于去重
                JSONArray storedDiffs = kernelService.getFileDiffsBySession(mainSessionId);
                // 将去重后的数据保存到数据库中
                JSONArray mergedDiffs = mergeFileDiffs(storedDiffs, allDiffs);
                kernelService.batchSaveFileDiffs(mergedDiffs);
            }
        } catch (Exception e) {
            // An exception outside collectFileDiff's own handling, for example a non-object array
            // element, ends the whole scan here. Nothing collected up to that point is saved.
            log.error("collectAndSendFileDiffFromResponse error : {}", e.getMessage());
        }
    }

    /**
     * 基于 call_id + file_path 对新收集的文件差异数据去重
     * <p>
     * - 与 storedDiffs 或已加入的数据 call_id + file_path 相同：跳过
     * - call_id 或 file_path 为空：跳过
     *
     * @param storedDiffs 从数据库查询的已存储数据
     * @param newDiffs    新收集的数据
     * @return newDiffs 中去重后需要新增的数据
     */
    private static JSONArray mergeFileDiffs(JSONArray storedDiffs, JSONArray newDiffs) {
        JSONArray toAdd = new JSONArray();
        // Stored keys seed the set and accepted new keys are added as they pass, so duplicates
        // inside newDiffs are dropped too. With stored c1|a.txt and new [c1|a.txt, c1|b.txt,
        // c1|b.txt], only one c1|b.txt row is returned. Rows without a key are never returned.
        Set<String> existingKeys = new HashSet<>();
        // 从 storedDiffs 中收集唯一 key
        if (storedDiffs != null) {
            for (int i = 0; i < storedDiffs.size(); i++) {
                JSONObject diff = storedDiffs.getJSONObject(i);
                if (diff != null) {
                    String key = buildDiffKey(diff);
                    if (StringUtils.isNotBlank(key)) {
                        existingKeys.add(key);
                    }
                }
            }
        }
        // 遍历 newDiffs，只添加不重复的 key
        if (newDiffs != null) {
            for (int i = 0; i < newDiffs.size(); i++) {
                JSONObject diff = newDiffs.getJSONObject(i);
                if (diff != null) {
                    String key = buildDiffKey(diff);
                    if (StringUtils.isBlank(key) || existingKeys.contains(key)) {
                        continue;
                    }
                    existingKeys.add(key);
                    toAdd.add(diff);
                }
            }
        }
        return toAdd;
    }

    /**
     * 构建唯一 key（call_id + file_path）
     */
    private static String buildDiffKey(JSONObject diff) {
        // The "|" separator joins the two parts. A blank call_id or file_path yields null, which
        // callers treat as "no key".
        String callId = diff.getString("call_id");
        String filePath = diff.getString("file_path");
        if (StringUtils.isBlank(callId) || StringUtils.isBlank(filePath)) {
            return null;
        }
        return callId + "|" + filePath;
    }

    /**
     * 收集单个工具的 diff 信息并追加到 diffs 数组中
     * 支持 bash、edit、write、deleteFile 工具
     */
    private void collectFileDiff(JSONObject part, JSONObject state, JSONObject metadata,
                                 CodeAgentKernelService kernelService, JSONArray diffs, String userMessageId) {
        try {
            String toolName = part.getString("tool");
            // 只处理特定工具
            if (!FILE_DIFF_TOOLS.contains(toolName)) {
                return;
            }
            String sessionID = part.getString("sessionID");
            String mainAgentSessionId = kernelService.getRootMainSessionId(sessionID);
            String callId = part.getString("callID");
            // Without a user message id the row cannot be tied to a turn, so nothing is recorded
            // for this part.
            if (StringUtils.isBlank(userMessageId)) {
                log.warn("collectFileDiff: userMessageId is null, sessionID: {}", sessionID);
                return;
            }
            // edit and write rows use the lower-cased tool name as source, while bash and
            // deleteFile pass literal sources. addChangedFile compares the literal "deleteFile"
            // exactly to add its extra_info.
            String source = toolName.toLowerCase(Locale.ROOT);
            // bash 工具：收集 changedFiles 中的文件变更
            if ("bash".equalsIgnoreCase(toolName)) {
                collectBashChangedFiles(metadata, diffs, userMessageId, mainAgentSessionId, callId);
            } else if ("edit".equalsIgnoreCase(toolName) || "write".equalsIgnoreCase(toolName)) {
                // edit/write 工具：收集文件修改信息
                if (isSucceed(metadata)) {
                    JSONObject input = state.getJSONObject("input");
                    if (Objects.nonNull(input)) {
                        // 文件路径取自 input，增删行数取自 metadata.filediff
                        JSONObject filediff = metadata.getJSONObject("filediff");
                        // A missing filediff leaves both counts null, and addChangedFile then
                        // leaves the additions and deletions fields out of the row.
                        Object additions = Objects.nonNull(filediff) ? filediff.get("additions") : null;
                        Object deletions = Objects.nonNull(filediff) ? filediff.get("deletions") : null;
                        addChangedFile(diffs, userMessageId, mainAgentSessionId, input.getString("filePath"), callId, source, additions, deletions, null);
                    }
                }
            } else if ("deleteFile".equalsIgnoreCase(toolName)) {
                // deleteFile 工具：根据 input.file_paths 生成删除记录
                if (isSucceed(metadata)) {
                    JSONObject input = state.getJSONObject("input");
                    if (Objects.nonNull(input)) {
                        JSONArray filePaths = input.getJSONArray("file_paths");
                        if (Objects.nonNull(filePaths) && !filePaths.isEmpty()) {
                            for (int i = 0; i < filePaths.size(); i++) {
                                String filePath = filePaths.getString(i);
                                if (StringUtils.isNotBlank(filePath)) {
                                    addChangedFile(diffs, userMessageId, mainAgentSessionId, filePath, callId, "deleteFile", null, null, null);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error("collectFileDiff error : {}", e.getMessage());
        }
    }

    /**
     * 收集 bash 工具的 changedFiles 文件变更信息
     */
    private void collectBashChangedFiles(JSONObject metadata, JSONArray diffs, String userMessageId, String mainAgentSessionId, String callId) {
        // Bash rows do not depend on executeResult. Any completed bash part whose metadata lists
        // changedFiles.files records one row per entry with a non-blank path, and the file object
        // is embedded as file_obj.
        if (Objects.isNull(metadata)) {
            return;
        }
        JSONObject changedFiles = metadata.getJSONObject("changedFiles");
        if (Objects.isNull(changedFiles)) {
            return;
        }
        JSONArray files = changedFiles.getJSONArray("files");
        if (Objects.isNull(files) || files.isEmpty()) {
            return;
        }
        for (int i = 0; i < files.size(); i++) {
            JSONObject fileObj = files.getJSONObject(i);
            if (Objects.nonNull(fileObj)) {
                String filePath = fileObj.getString("path");
                if (StringUtils.isNotBlank(filePath)) {
                    addChangedFile(diffs, userMessageId, mainAgentSessionId, filePath, callId, "bash", null, null, fileObj);
                }
            }
        }
    }

    /**
     * True only when metadata exists and executeResult equals "succeed" ignoring case. A null
     * metadata counts as not succeeded.
     */
    private static boolean isSucceed(JSONObject metadata) {
        return !(metadata == null || !"succeed".equalsIgnoreCase(metadata.getString("executeResult")));
    }

    /**
     * 向 diffs 数组中添加一条文件变更记录
     */
    private static void addChangedFile(JSONArray diffs,
                                       String userMessageId, String sessionId,
                                       String filePath, String callId, String source,
                                       Object additions, Object deletions, JSONObject fileObj) {
        // 空路径不记录
        if (StringUtils.isBlank(filePath)) {
            return;
        }
        // A new row starts as unaccepted agent output. extra_info is a JSON string:
        // {"action":"Deleted"} for deleteFile rows, or the file object's own action for bash rows
        // that have one.
        JSONObject changedFile = new JSONObject();
        changedFile.put("user_message_id", userMessageId);
        changedFile.put("session_id", sessionId);
        changedFile.put("file_path", filePath);
        changedFile.put("call_id", callId);
        changedFile.put("source", source);
        changedFile.put("is_new_agent_output", true);
        changedFile.put("is_accepted", false);
        if (Objects.nonNull(fileObj)) {
            changedFile.put("file_obj", fileObj);
        }
        if (Objects.nonNull(additions)) {
            changedFile.put("additions", additions);
        }

        if (Objects.equals(source, "deleteFile")) {
            JSONObject extraInfo = new JSONObject();
            extraInfo.put("action", "Deleted");
            changedFile.put("extra_info", JSON.toJSONString(extraInfo));
        }
        if (Objects.equals(source, "bash") && fileObj != null) {
            JSONObject extraInfo = new JSONObject();
            extraInfo.put("action", fileObj.getString("action"));
            changedFile.put("extra_info", JSON.toJSONString(extraInfo));
        }
        if (Objects.nonNull(deletions)) {
            changedFile.put("deletions", deletions);
        }
        diffs.add(changedFile);
    }

    /**
     * Only write tools proceed. The cached outputs are found by callID, falling back to messageID.
     * A message is pushed only when the write completed over an existing file with a filediff.
     * Every output in the built chat message then gets its arguments replaced by the filediff's
     * file, before and after text. Empty output ids are set to callID, and the message is sent
     * without the done flag.
     */
    private static void toolWriteCompletedMessageSend(JSONObject part, JSONObject state, JSONObject metadata, ChatMessageManager chatMessageManager, CodeAgentKernelService kernelService) {
        if (!"write".equalsIgnoreCase(part.getString("tool"))) {
            return;
        }
        // 优先按 callID 取缓存的工具调用，取不到时按 messageID 取
        String messageID = part.getString("messageID");
        String callID = part.getString("callID");
        List<ModelOutPut> modelOutPuts = kernelService.getMessageContentMap().get(callID);
        if (Objects.isNull(modelOutPuts) || modelOutPuts.isEmpty()) {
            log.warn("toolWriteMessageSend modelOutPuts is empty! messageID: {}, callID: {}", messageID, callID);
            modelOutPuts = kernelService.getMessageContentMap().get(messageID);
            if (CollectionUtils.isEmpty(modelOutPuts)) {
                log.error("toolWriteMessageSend modelOutPuts is empty! messageID: {}, callID: {}", messageID, callID);
                return;
            }
        }
        // 仅当 metadata.exists 为 true 且存在 filediff 时，推送 write 工具的内容
        if ("completed".equalsIgnoreCase(state.getString("status")) && Boolean.TRUE.equals(metadata.getBoolean("exists")) && metadata.getJSONObject("filediff") != null) {
            JSONObject filediff = metadata.getJSONObject("filediff");
            String oldString = filediff.getString("before");
            String newString = filediff.getString("after");
            String filePath = filediff.getString("file");
            ChatMessage chatMessage = kernelService.getChatMessage(part, chatMessageManager, modelOutPuts);
            // 使用 callID 作为回答ID
            chatMessage.setAnswerId(callID);
            log.info("toolWriteMessageSend : {}", JSON.toJSONString(chatMessage));
            List<ModelOutPut> output = chatMessage.getOutput();
            for (ModelOutPut outPut : output) {
                JSONObject arguments = new JSONObject();
                arguments.put("file_path", filePath);
                arguments.put("old_string", oldString);
                arguments.put("new_string", newString);
                outPut.setArguments(arguments);
                // 确保id一致
                if (StringUtils.isEmpty(outPut.getId())) {
                    outPut.setId(callID);
                }
            }
            // 直接通知前端
            chatMessageManager.sendCodeAgentMessage(JSON.toJSONString(chatMessage), true, false);
        }

    }

    /**
     * The mapped input arguments gain errorMessage from state.error and failed=true. The callID is
     * set both as id and as toolCallId on the error payload.
     */
    private void toolFailedMessageSend(JSONObject part, JSONObject state, ChatMessageManager chatMessageManager, CodeAgentKernelService kernelService, String toolName) {
        JSONObject args = transportToolArgs(part.getString("tool"), state.getJSONObject("input"));

        AgentToolCallErrorVO agentToolCallErrorVO = new AgentToolCallErrorVO();
        agentToolCallErrorVO.setMessageId(part.getString("messageID"));
        String currentSessionId = part.getString("sessionID");
        args.put("errorMessage", state.getString("error"));
        args.put("failed", true);
        agentToolCallErrorVO.setArguments(args);
        agentToolCallErrorVO.setId(part.getString("callID"));
        agentToolCallErrorVO.setMessageId(part.getString("messageID"));
        agentToolCallErrorVO.setSelfSessionId(currentSessionId);
        String mainSessionId = kernelService.getRootMainSessionId(currentSessionId);
        agentToolCallErrorVO.setSessionId(mainSessionId);
        agentToolCallErrorVO.setParentId(kernelService.getParentSessionId(currentSessionId));
        agentToolCallErrorVO.setToolCallId(part.getString("callID"));
        agentToolCallErrorVO.setUserInputID(SessionMsgIdCache.getInstance().get(mainSessionId));
        AgentMessage agentMessage = new AgentMessage();
        agentMessage.setType(AgentMessageType.AGENT_TOOL_CALL_ERROR.getType());
        agentMessage.setSendId(kernelService.getOrCreateSendId());
        agentMessage.setPayload(agentToolCallErrorVO);
        chatMessageManager.sendCodeAgentMessageAndDone(JSON.toJSONString(agentMessage), true, false);
        log.info("toolFailedMessageSend : {}", JSON.toJSONString(agentMessage));
    }

    /**
     * Every cached output whose id equals callID ignoring case is marked failed with the state's
     * error text. The method returns whether at least one matched, and a blank callID matches
     * nothing.
     */
    private static boolean isHasCallID(JSONObject state, List<ModelOutPut> modelOutPuts, String callID) {
        boolean hasCallID = false;
        for (ModelOutPut outPut : modelOutPuts) {
            if (StringUtils.isNotEmpty(callID) && callID.equalsIgnoreCase(outPut.getId())) {
                hasCallID = true;
                JSONObject arguments = outPut.getArguments();
                arguments.put("failed", true);
                arguments.put("errorMessage", state.getString("error"));
                outPut.setArguments(arguments);
            }
        }
        return hasCallID;
    }

    /**
     * A compacted timestamp greater than zero under state.time marks the part as compacted. A
     * missing or zero value does not.
     */
    private boolean isCompactedMsg(JSONObject state) {
        JSONObject time = state.getJSONObject("time");
        if (Objects.nonNull(time) && time.containsKey("compacted") && time.getLongValue("compacted") > 0) {
            return true;
        }
        return false;
    }

    /**
     * Builds the staging payload for one edited or written file. edit carries
     * old_string/new_string and write carries content. chatId becomes the main session when the
     * sub-session mapping has one, and parentId is set then too. The same arguments object sits in
     * both blocks and data, so add/remove taken from filediff afterwards appear in both.
     */
    @NotNull
    private static JSONObject getData(JSONObject part, JSONObject metadata, JSONObject input, CodeAgentKernelService kernelService) {
        String toolName = part.getString("tool");
        JSONObject arguments = new JSONObject();
        arguments.put("file_path", input.getString("filePath"));
        if ("edit".equalsIgnoreCase(part.getString("tool"))) {
            arguments.put("old_string", input.getString("oldString"));
            arguments.put("new_string", input.getString("newString"));
        } else {
            arguments.put("content", input.getString("content"));
        }
        JSONObject data = new JSONObject();
        data.put("mode", "code");
        String curSessionId = part.getString("sessionID");
        String mainSessionId = kernelService.getSessionSubSessionMapping().getMainSessionId(curSessionId);
        if (StringUtils.isNotBlank(mainSessionId)) {
            curSessionId = mainSessionId;
            data.put("parentId", mainSessionId);
        }
        data.put("chatId", curSessionId);
        data.put("diffViewPreview", true);
        data.put("messageId", part.getString("messageID"));
        data.put("id", part.getString("callID"));
        data.put("type", "function_call");

        JSONObject blocks = new JSONObject();
        blocks.put("name", toolName);
        blocks.put("messageId", part.getString("messageID"));
        blocks.put("arguments", arguments);
        if ("edit".equalsIgnoreCase(part.getString("tool")) || "write".equalsIgnoreCase(part.getString("tool"))) {
            JSONObject filediff = metadata.getJSONObject("filediff");
            blocks.put("filediff", filediff);
            if (Objects.nonNull(filediff)) {
                arguments.put("add", filediff.get("additions"));
                arguments.put("remove", filediff.get("deletions"));
            }
        }
        blocks.put("id", part.getString("callID"));
        blocks.put("type", "function_call");
        data.put("blocks", Arrays.asList(blocks));
        data.put("arguments", arguments);
        return data;
    }

    /**
     * 构造删除文件的暂存数据，metadata.filediff 中每个文件生成一条，结构与 write 操作一致
     *
     * @param part          当前节点
     * @param metadata      响应
     * @param input         输入
     * @param kernelService 服务信息
     * @return 构造的完整删除文件信息
     */
    @NotNull
    private static JSONArray getDataArray(JSONObject part, JSONObject metadata, JSONObject input, CodeAgentKernelService kernelService) {
        String toolName = part.getString("tool");

        // 从 metadata.filediff 数组获取删除的文件信息，结构为 filediff:[{additions, deletions, status, file}]
        JSONArray fileDiffs = metadata.getJSONArray("filediff");
        if (fileDiffs == null || fileDiffs.isEmpty()) {
            log.info("deleteFile metadata.filediff is empty, skip staging");
            return new JSONArray();
        }

        JSONArray dataArray = new JSONArray();
        // Items with an empty file name are skipped. Each remaining item gets its own arguments
        // with isDeleted=true and its own counts, while session, message and call ids repeat for
        // each entry.
        for (int i = 0; i < fileDiffs.size(); i++) {
            JSONObject fileDiff = fileDiffs.getJSONObject(i);
            String file = fileDiff.getString("file");
            if (StringUtils.isEmpty(file)) {
                continue;
            }

            JSONObject arguments = new JSONObject();
            arguments.put("file_path", file);
            arguments.put("isDeleted", true);
            arguments.put("add", fileDiff.get("additions"));
            arguments.put("remove", fileDiff.get("deletions"));

            JSONObject blocks = new JSONObject();
            blocks.put("name", toolName);
            blocks.put("messageId", part.getString("messageID"));
            blocks.put("arguments", arguments);
            blocks.put("filediff", fileDiff);
            blocks.put("id", part.getString("callID"));
            blocks.put("type", "function_call");

            JSONObject data = new JSONObject();
            data.put("mode", "code");
            String curSessionId = part.getString("sessionID");
            String mainSessionId = kernelService.getSessionSubSessionMapping().getMainSessionId(curSessionId);
            if (StringUtils.isNotBlank(mainSessionId)) {
                curSessionId = mainSessionId;
                data.put("parentId", mainSessionId);
            }
            data.put("chatId", curSessionId);
            data.put("diffViewPreview", true);
            data.put("messageId", part.getString("messageID"));
            data.put("id", part.getString("callID"));
            data.put("type", "function_call");
            data.put("blocks", Arrays.asList(blocks));
            data.put("arguments", arguments);

            dataArray.add(data);
        }
        return dataArray;
    }

    /**
     * Acts only for a tool named exactly "task", whereas specDataDeal matches task ignoring case.
     * When a "spec-" subagent finishes and the root session has a last written file, the method
     * sends onNextSpecModelStatus with that file's name, paths and current spec model. It first
     * corrects the model from the file name.
     */
    private void specToolCompleted(JSONObject part, CodeAgentKernelService kernelService, ChatMessageManager chatMessageManager) {
        String toolName = part.getString("tool");
        JSONObject state = part.getJSONObject("state");
        JSONObject input = state.getJSONObject("input");
        Project project = chatMessageManager.getMyProject();
        String sessionId = kernelService.getRootMainSessionId(part.getString("sessionID"));
        if ("task".equals(toolName)) {
            String subagentType = input.getString("subagent_type");
            String lastWrittenFilePath = kernelService.getLastWrittenFilePath(sessionId);
            // spec 子 agent 完成且存在最近写入的文件时，通知前端进入下一阶段
            if (subagentType.toLowerCase(Locale.ROOT).startsWith("spec-") && StringUtils.isNotBlank(lastWrittenFilePath)) {
                log.info("sendNextStageMessage");
                JSONObject specNextStage = new JSONObject();
                specNextStage.put("type", "onNextSpecModelStatus");
                specNextStage.put("chatId", sessionId);
                String fileName = kernelService.getLastWrittenFileName(sessionId);
                specNextStage.put("fileName", fileName);
                specNextStage.put("filePath", lastWrittenFilePath);
                specNextStage.put("absolutePath", kernelService.getLastWrittenFileAbsolutePath(sessionId));
                // 根据 fileName 修正 currentSpecModel，确保其与实际写入的文件一致
                String expectedSpecModel = null;
                if (fileName != null) {
                    // Suffixes are checked in order, so "spec.md" wins first and a name like
                    // "myspec.md" also maps to requirementDesign. For example, a fileName of
                    // "design.md" while the current model is requirementDesign corrects it to
                    // frameworkDesign before sending.
                    if (fileName.endsWith("spec.md")) {
                        expectedSpecModel = "requirementDesign";
                    } else if (fileName.endsWith("design.md")) {
                        expectedSpecModel = "frameworkDesign";
                    } else if (fileName.endsWith("tasks.md")) {
                        expectedSpecModel = "taskDesign";
                    }
                }
                // 如果传递的 fileName 与 currentSpecModel 不一致，以 fileName 为准进行修正
                if (expectedSpecModel != null) {
                    String currentSpecModel = kernelService.getCurrentSpecModel(sessionId);
                    if (!expectedSpecModel.equals(currentSpecModel)) {
                        log.warn("specToolCompleted: correcting currentSpecModel from '{}' to '{}' based on fileName='{}' sessionId= {}", currentSpecModel, expectedSpecModel, fileName, sessionId);
                        kernelService.setCurrentSpecModel(sessionId, expectedSpecModel);
                    }
                }
                specNextStage.put("currentSpecModel", kernelService.getCurrentSpecModel(sessionId));
                String specNextStageStr = JSON.toJSONString(specNextStage);
                log.info("sendNextStageMessage specNextStage: {}", specNextStageStr);
                ChatMessageManager.getInstance(project).sendCodeAgentMessage(specNextStageStr, false, false);
                // This switch happens after the message is sent. A spec-task-agent that wrote
                // tasks.md therefore announces taskDesign to the webview, and the stored model
                // becomes taskExecute for later turns.
                if (subagentType.equalsIgnoreCase("spec-task-agent") && lastWrittenFilePath.endsWith("tasks.md")) {
                    kernelService.setCurrentSpecModel(sessionId, "taskExecute");
                }
            }
        }
    }

    /**
     * The bash text is state.output trimmed by getCommandOutput. When state.output is empty,
     * metadata.output is used instead. Status and executeMode are read from the part's own state,
     * not from the metadata argument.
     */
    private AgentMessage createBashOutputMessage(JSONObject part, JSONObject metadata, CodeAgentKernelService kernelService) {
        String stateOutput = getStateOutput(part);
        BashOutputVO bashOutputVO = new BashOutputVO();
        bashOutputVO.setMessageId(part.getString("messageID"));
        bashOutputVO.setToolCallId(part.getString("callID"));
        if (StringUtils.isEmpty(stateOutput)) {
            bashOutputVO.setValue(metadata.getString("output"));
        } else {
            bashOutputVO.setValue(getCommandOutput(stateOutput));
        }

        String currentSessionId = part.getString("sessionID");
        String mainSessionId = kernelService.getRootMainSessionId(currentSessionId);
        bashOutputVO.setSessionId(mainSessionId);
        bashOutputVO.setUserInputID(SessionMsgIdCache.getInstance().get(mainSessionId));
        bashOutputVO.setSelfSessionId(currentSessionId);
        String parentId = kernelService.getSessionSubSessionMapping().getMainSessionId(currentSessionId);
        if (StringUtils.isNotEmpty(parentId)) {
            bashOutputVO.setParentId(parentId);
        }
        if (Objects.nonNull(part.getJSONObject("state"))) {
            bashOutputVO.setStatus(part.getJSONObject("state").getString("status"));
            // 兼容补充执行bash命令模式
            JSONObject metadataJSON = part.getJSONObject("state").getJSONObject("metadata");
            if (Objects.nonNull(metadataJSON)) {
                bashOutputVO.setExecuteMode(metadataJSON.getString("executeMode"));
            }
        }
        AgentMessage agentMessage = new AgentMessage();
        agentMessage.setPayload(bashOutputVO);
        agentMessage.setType(AgentMessageType.BASH_OUTPUT.getType());
        agentMessage.setSendId(kernelService.getOrCreateSendId());
        return agentMessage;
    }

    private List<ArtifactVO> extractChangedFileArtifacts(JSONObject part, JSONObject state, JSONObject metadata) {
        List<ArtifactVO> artifacts = new ArrayList<>();
        if (Objects.isNull(metadata)) {
            return artifacts;
        }
        // A missing state counts as pending, and pending parts produce no artifacts.
        String status = Objects.nonNull(state) ? state.getString("status") : "pending";
        if ("pending".equalsIgnoreCase(status)) {
            // pending 状态不生成文件产物
            return artifacts;
        }

        JSONObject changedFiles = metadata.getJSONObject("changedFiles");
        if (Objects.isNull(changedFiles)) {
            return artifacts;
        }
        JSONArray files = changedFiles.getJSONArray("files");
        if (Objects.isNull(files) || files.isEmpty()) {
            return artifacts;
        }
        String partId = part.getString("id");
        if (StringUtils.isEmpty(partId)) {
            // Without a part id, a random dash-free UUID is used. Artifact ids for the same file
            // then differ between calls.
            partId = UUID.randomUUID().toString().replaceAll("-", "");
        }
        for (int i = 0; i < files.size(); i++) {
            JSONObject fileObj = files.getJSONObject(i);
            if (Objects.isNull(fileObj)) {
                continue;
            }
            String path = fileObj.getString("path");
            if (StringUtils.isEmpty(path)) {
                continue;
            }
            long size = fileObj.getLongValue("size");
            // Runs of slashes or backslashes collapse to one slash before taking the last segment.
            // For example, "src\\main//App.java" gives the file name "App.java" and the type
            // "JAVA".
            String normalized = path.replaceAll("[\\\\/]+", "/");
            String[] segments = normalized.split("/");
            String fileName = segments[segments.length - 1];
            if (StringUtils.isEmpty(fileName)) {
                fileName = path;
            }
            // The extension is the text after the last dot. "archive.tar.gz" gives GZ,
            // ".gitignore" gives GITIGNORE, and a name with no dot is typed FILE. A missing size
            // reads as 0.
            String ext = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.') + 1) : "";
            String action = fileObj.getString("action");

            ArtifactVO artifact = new ArtifactVO();
            artifact.setId(partId + "::" + path);
            artifact.setFileName(fileName);
            artifact.setContent("");
            artifact.setFileType(ext.isEmpty() ? "FILE" : ext.toUpperCase(Locale.ROOT));
            artifact.setSize(size);
            artifact.setPath(path);
            artifact.setStatus(status);
            artifact.setAction(action);
            artifacts.add(artifact);
        }
        return artifacts;
    }

    /**
     * Returns an empty string rather than null when the state or its output is missing, so callers
     * can use StringUtils.isEmpty checks safely.
     */
    private String getStateOutput(JSONObject part) {
        JSONObject state = part.getJSONObject("state");
        if (Objects.isNull(state)) {
            return "";
        }
        return StringUtils.isEmpty(state.getString("output")) ? "" : state.getString("output");
    }

    private String getCommandOutput(String commandLog) {
        List<String> result = Arrays.asList(commandLog.split("\n"));
        int maxSize = 100;
        if (result.size() > maxSize) {
            List<String> trimmedResult = new ArrayList<>();
            trimmedResult.addAll(result.subList(0, 20));
            trimmedResult.add("... (omitted " + (result.size() - maxSize) + " lines) ...");
            trimmedResult.addAll(result.subList(result.size() - (maxSize - 20), result.size()));
            return String.join("\n", trimmedResult).trim();
        }

        return commandLog;
    }

    private void createMCPOutputMessage(JSONObject part, JSONObject state, ChatMessageManager chatMessageManager, CodeAgentKernelService kernelService) {
        List<McpChatMessage.McpToolResultBean> mcpToolResults = new ArrayList<>();
        McpChatMessage.McpToolResultBean mcpToolResultBean = new McpChatMessage.McpToolResultBean();
        mcpToolResultBean.setType("text");
        mcpToolResultBean.setText(state.getString("output"));
        mcpToolResults.add(mcpToolResultBean);
        // The part's tool field is changed in place to carry an "mcp__" prefix. Code that reads
        // the part later, such as collectFileDiff in doHandle's completed branch, sees the
        // prefixed name.
        part.put("tool", "mcp__" + part.get("tool"));
        String currentSessionId = part.getString("sessionID");
        AgentMcpResultVO agentMcpResultVO = new AgentMcpResultVO();
        // The raw state.output becomes the MCP result. The session id is the root session, and
        // parentId is set only when the sub-session mapping returns one.
        agentMcpResultVO.setResult(state.getString("output"));
        agentMcpResultVO.setToolCallId(part.getString("callID"));
        agentMcpResultVO.setMessageId(part.getString("messageID"));
        agentMcpResultVO.setSessionId(kernelService.getRootMainSessionId(currentSessionId));
        String parentId = kernelService.getSessionSubSessionMapping().getMainSessionId(currentSessionId);
        if (StringUtils.isNotEmpty(parentId)) {
            agentMcpResultVO.setParentId(parentId);
        }
        AgentMessage agentMessage = new AgentMessage();
        agentMessage.setPayload(agentMcpResultVO);
        agentMessage.setSendId(kernelService.getOrCreateSendId());
        agentMessage.setType(AgentMessageType.AGENT_MCP_RESULT.getType());
        chatMessageManager.sendCodeAgentMessageAndDone(JSON.toJSONString(agentMessage), true, false);
    }
}
