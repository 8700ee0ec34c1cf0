/*
 * Handles message update events from the kernel. For a user message on a root session it caches
 * the message id. For a completed assistant message outside compaction it parses token and time
 * usage and adds them once per message id into a running total in TokenInfoCache, keyed by the
 * root parent session. When the event carries nonzero tokens, is completed and belongs to a root
 * session, the merged usage is pushed into the session's extra info. Compaction-mode messages send
 * progress or completion notices through a shared flag. Every event is then passed to the
 * "messageId" part handler.
 */
package com.huawei.snap.chat.agent.codeagent.handler.event.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.model.ModelOutPut;
import com.huawei.snap.chat.agent.codeagent.CodeAgentKernelService;
import com.huawei.snap.chat.agent.codeagent.entity.enums.AgentMessageType;
import com.huawei.snap.chat.agent.codeagent.handler.event.SessionEventHandler;
import com.huawei.snap.chat.agent.codeagent.handler.part.PartHandler;
import com.huawei.snap.chat.agent.codeagent.handler.part.PartHandlerFactory;
import com.huawei.snap.chat.agent.codeagent.vo.AgentAllTokenInfoVO;
import com.huawei.snap.chat.agent.codeagent.vo.AgentMessage;
import com.huawei.snap.chat.agent.codeagent.vo.AgentTokenUsageVO;
import com.huawei.snap.chat.agent.codeagent.vo.TimeUsage;
import com.huawei.snap.chat.agent.codeagent.vo.TokenDetail;
import com.huawei.snap.chat.cache.ParentSessionIdCache;
import com.huawei.snap.chat.cache.SessionMsgIdCache;
import com.huawei.snap.chat.cache.SessionTokenCache;
import com.huawei.snap.chat.cache.TokenInfoCache;
import com.huawei.snap.chat.cache.TurnAssistantMsgIdCache;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 消息更新事件处理器
 */
public class MessageUpdatedEventHandler extends SessionEventHandler {
    private static final Logger log = LoggerFactory.getLogger(MessageUpdatedEventHandler.class);
    // 是否压缩完成
    private boolean isCompressCompleted = true;

    @Override
    protected void doHandle(JSONObject jsonRes, ChatMessageManager chatMessageManager, CodeAgentKernelService kernelService) {
        JSONObject part = jsonRes.getJSONObject("properties");
        JSONObject info = part.getJSONObject("info");
        String mode = info.getString("mode");
        String finish = info.getString("finish");
        String tokens = info.getString("tokens");
        String messageId = info.getString("id");
        String sessionId = info.getString("sessionID");
        String parentId = info.getString("parentID");
        String role = info.getString("role");
        // 缓存messageId用于保存用户的消息
        String messageIdRole = info.getString("id");
        // Sub-agent sessions, whose root parent differs from themselves, are not cached, so the
        // entry keeps the main session's user message id.
        if ("user".equals(role)) {
            log.info("user role messageId is {},sessionId is {},  info is {}", messageIdRole, sessionId, info.toJSONString());
            // 主Agent才缓存
            if (!isSubAgent(sessionId)) {
                SessionMsgIdCache.getInstance().put(sessionId, messageIdRole);
            }
        }

        JSONObject time = info.getJSONObject("time");
        // getLongValue yields 0 when "completed" is missing, and the value is null only when
        // "time" is absent. Both 0 and null are treated as not yet finished below.
        Long completed = time != null ? time.getLongValue("completed") : null;
        // This stays equal to sessionId unless an assistant message with a parentID resolves a
        // different root. The extra-info update further down depends on that equality.
        String parentSessionId = sessionId;
        // 获取模型信息
        String modelID = info.getString("modelID");

        // 只有 assistant 角色才处理 token（过滤用户的 messageUpdated事件）
        if ("assistant".equals(role) && !"compaction".equals(mode)) {
            // assistant消息缓存
            messageId = info.getString("id");
            log.debug("messageId is {},sessionId is {},  info is {}", messageId, sessionId, info.toJSONString());


            // 解析 token 详情
            TokenDetail tokenDetail = parseTokenDetail(info);
            TimeUsage timeUsage = parseTimeUsageInfo(info);

            // 处理 token 累计逻辑
            if (StringUtils.isNotBlank(parentId)) {
                // Resolving the root makes a sub-agent's tokens accumulate into the same entry as
                // its root session.
                parentSessionId = getRootParentSessionId(sessionId);
            }

            AgentAllTokenInfoVO agentAllTokenInfoVOCache = TokenInfoCache.getInstance().get(parentSessionId);
            if (agentAllTokenInfoVOCache != null) {
                Set<String> accumulatedMessageIdSet = agentAllTokenInfoVOCache.getAccumulatedMessageIds();
                // The same message id arrives in many updates. This check lets only the first
                // completed update for an id add its tokens.
                boolean hasMessageId = hasMessageId(accumulatedMessageIdSet, messageId);
                Set<String> accumulatedSessionIds = agentAllTokenInfoVOCache.getAccumulatedSessionIds();
                accumulatedSessionIds.add(parentSessionId);
                // 不存在且已完成，累加
                if (!hasMessageId && completed!=null && completed!=0) {
                    // Both helpers write into the new per-message objects, not the cached ones.
                    // The sum and the earliest created time end up in objects that replace the
                    // cache entry below.
                    addTokenDetail(agentAllTokenInfoVOCache.getTokenDetail(), tokenDetail);
                    setCreated(agentAllTokenInfoVOCache.getTimeUsage(), timeUsage);

                    accumulatedMessageIdSet.add(messageId);
                    // 重新构建
                    AgentAllTokenInfoVO agentAllTokenInfoVO = buildAgentAllTokenInfoVO(tokenDetail, timeUsage, accumulatedMessageIdSet, accumulatedSessionIds,messageId);

                    agentAllTokenInfoVO.setModelID(modelID);
                    TokenInfoCache.getInstance().put(parentSessionId, agentAllTokenInfoVO);

                } else if(agentAllTokenInfoVOCache.getLastAssistantMessageId() == null){
                    // 如果最后一条消息为空,则将当前消息更新为最后一条消息
                    agentAllTokenInfoVOCache.setLastAssistantMessageId(messageId);
                }

            } else {
                // No entry is created until a message completes, so unfinished updates before the
                // first completion leave the cache empty.
                if(completed!=null&&completed!=0) {
                    log.info("[enter else-branch] cache not found, creating new token info, sessionId={}, messageId={}, parentSessionId={}", sessionId, messageId, parentSessionId);
                    // Thread-safe key sets hold the ids, and later updates extend them in place.
                    Set<String> accumulatedMessageIdsCache = ConcurrentHashMap.newKeySet();
                    accumulatedMessageIdsCache.add(messageId);
                    Set<String> accumulatedSessionIds = ConcurrentHashMap.newKeySet();
                    accumulatedSessionIds.add(parentSessionId);
                    AgentAllTokenInfoVO agentAllTokenInfoVO = buildAgentAllTokenInfoVO(tokenDetail, timeUsage, accumulatedMessageIdsCache, accumulatedSessionIds,messageId);

                    agentAllTokenInfoVO.setModelID(modelID);
                    TokenInfoCache.getInstance().put(parentSessionId, agentAllTokenInfoVO);
                }
            }

            // Records the latest completed assistant message per root session, overwriting any
            // earlier one.
            if(completed!=null&&completed!=0){
                TurnAssistantMsgIdCache.getInstance().put(parentSessionId,messageId);
            }
        }


        // 只有有 tokens 数据且 completed > 0 时才更新会话额外信息
        if (hasValidTokens(tokens) && completed != null && completed > 0 && parentSessionId.equals(sessionId)) {
            JSONObject extraInfoObj = getExtraInfoObj(parentSessionId, kernelService);
            kernelService.updateSessionExtraInfo(extraInfoObj, sessionId);
        }

        if (Objects.equals(mode, "compaction")) {
            handleCompaction(info, part, chatMessageManager, kernelService);
        }
        log.info("model_id: {}", modelID);
        String type = "messageId";
        // This runs for every event, whatever the role or mode.
        PartHandler handler = PartHandlerFactory.getHandler(type);
        if (handler != null) {
            handler.handle(info, chatMessageManager, kernelService);
        } else {
            log.warn("type {} skip");
        }
    }

    private void handleCompaction(JSONObject info, JSONObject part, ChatMessageManager chatMessageManager,
                                  CodeAgentKernelService kernelService) {
        // 处理压缩逻辑
        String finish = info.getString("finish");
        // Assumes "time" is present. Completion is read as a string, so a missing value counts as
        // unfinished.
        String completed = info.getJSONObject("time").getString("completed");
        if (Objects.equals(finish, "stop") && StringUtils.isNotBlank(completed)) {
            List<ModelOutPut> modelOutPuts = new ArrayList<>();
            ModelOutPut modelOutPut = new ModelOutPut();
            modelOutPut.setText(I18nBundle.message("chat.context.compression.completed"));
            modelOutPut.setType("output_text");
            modelOutPuts.add(modelOutPut);
            ChatMessage chatMessage = kernelService.getChatMessage(part, chatMessageManager, modelOutPuts);
            chatMessageManager.sendCodeAgentMessage(JSON.toJSONString(chatMessage), true, false);

            // 压缩完成后传送总 Token
            sendTotalTokens(info, chatMessageManager, kernelService);

            // Resetting the flag lets the next compaction show its progress notice again.
            isCompressCompleted = true;
        } else {
            // Suppresses repeated progress notices while a compaction is still running.
            if (!isCompressCompleted) {
                // 压缩中
                log.info("Context compression in progress ...");
                return;
            }
            List<ModelOutPut> modelOutPuts = new ArrayList<>();
            ModelOutPut modelOutPut = new ModelOutPut();
            modelOutPut.setText(I18nBundle.message("chat.context.compression.progress"));
            modelOutPut.setType("output_text");
            modelOutPuts.add(modelOutPut);
            ChatMessage chatMessage = kernelService.getChatMessage(part, chatMessageManager, modelOutPuts);
            chatMessageManager.sendCodeAgentMessage(JSON.toJSONString(chatMessage), true, false);
            isCompressCompleted = false;
        }
    }

    /**
     * 发送会话总 Token
     */
    private void sendTotalTokens(JSONObject info, ChatMessageManager chatMessageManager,
                                 CodeAgentKernelService kernelService) {
        // 从 part 中获取 kernelTotalToken
        int totalTokens = getTotalTokensFromPart(info);
        // Only the kernel's tokens.total is used. Nothing is computed here, and a missing or zero
        // total sends nothing.
        if (totalTokens <= 0) {
            return;
        }

        AgentMessage agentMessage = new AgentMessage();
        agentMessage.setType(AgentMessageType.AGENT_TOKEN_USAGE.getType());
        AgentTokenUsageVO payload = new AgentTokenUsageVO();
        payload.setTotalTokens(totalTokens);
        // 当前会话ID
        String sessionId = info.getString("sessionID");
        // The payload carries both the event's own session and its root main session.
        payload.setSelfSessionId(sessionId);
        // 获取根主会话ID
        payload.setSessionId(kernelService.getRootMainSessionId(sessionId));
        agentMessage.setPayload(payload);


        chatMessageManager.sendCodeAgentMessage(JSON.toJSONString(agentMessage), true, false);
    }

    /**
     * Reads the session total already stored in extra info. Missing fields read as 0, and a parse
     * error returns whatever was filled so far.
     */
    private TokenDetail parseSessionTokenDetail(JSONObject extraInfoObj){
        TokenDetail result = new TokenDetail();
        try {
           JSONObject sessionTokenDetailObj = extraInfoObj.getJSONObject("sessionTokenUsageDetail");
           if(Objects.nonNull(sessionTokenDetailObj)){
               result.setTotal(sessionTokenDetailObj.getIntValue("total"));
               result.setInput(sessionTokenDetailObj.getIntValue("input"));
               result.setOutput(sessionTokenDetailObj.getIntValue("output"));
               result.setCacheRead(sessionTokenDetailObj.getIntValue("cacheRead"));
           }
        }catch (Exception e){
            log.error("parse sessionTokenDetail failed! {}", e.getMessage());
        }
        return result;
    }


    // 合并两个TokenDetail
    private TokenDetail mergeTokenDetail(TokenDetail first, TokenDetail second){
        // A null side counts as zero in every field. For example, totals of 500 and null merge to
        // 500.
        TokenDetail merged = new TokenDetail();

        if (first == null && second == null) {
            return merged;
        }

        merged.setTotal((first != null ? first.getTotal() : 0) + (second != null ? second.getTotal() : 0));
        merged.setInput((first != null ? first.getInput() : 0) + (second != null ? second.getInput() : 0));
        merged.setOutput((first != null ? first.getOutput() : 0) + (second != null ? second.getOutput() : 0));
        merged.setCacheRead((first != null ? first.getCacheRead() : 0) + (second != null ? second.getCacheRead() : 0));
        return merged;
    }

    /**
     * 解析 Token 详情
     */
    private TokenDetail parseTokenDetail(JSONObject info) {
        // Output includes reasoning tokens, and input includes cache reads; cache writes are
        // ignored. Example: input 100, output 50, reasoning 20 and read 400 give output 70, input
        // 500 and cacheRead 400. Total is the kernel total if positive, otherwise 570.
        TokenDetail tokenDetail = new TokenDetail();
        try {
            JSONObject tokens = info.getJSONObject("tokens");
                if(Objects.nonNull(tokens)){
                    // 从 tokens 获取详细数据
                    // userTurnTokenDetail中的输入=cacheRead+我们计算的input
                    int input = tokens.getIntValue("input");
                    int output = tokens.getIntValue("output") + tokens.getIntValue("reasoning");

                    tokenDetail.setOutput(output);
                    JSONObject cache = tokens.getJSONObject("cache");
                    if(Objects.nonNull(cache)){
                        int cacheRead = cache.getIntValue("read");
                        tokenDetail.setCacheRead(cacheRead);
                        input += cacheRead;
                    }

                    tokenDetail.setInput(input);
                    // 优先使用内核返回的 total，否则使用手动计算的值
                    int kernelTotal = tokens.getIntValue("total");
                    tokenDetail.setTotal(kernelTotal>0? kernelTotal : input+output);
                }

        } catch (Exception e) {
            log.error("parse token detail failed! {}", e.getMessage());
        }
        return tokenDetail;
    }

    /**
     * 构建包含 token 用量信息的会话额外信息
     */
    private JSONObject getExtraInfoObj(String sessionId, CodeAgentKernelService kernelService) {
        AgentAllTokenInfoVO agentAllTokenInfoVOCache = TokenInfoCache.getInstance().get(sessionId);
        // Without an accumulated entry this returns an empty object, which the caller still passes
        // to updateSessionExtraInfo.
        if(StringUtils.isBlank(sessionId)||agentAllTokenInfoVOCache==null){return new JSONObject();}
        JSONObject extraInfoObj = kernelService.getExtraInfoObj(sessionId);
        // The turn fields are replaced with the root's running totals on every call.
        extraInfoObj.put("tokenUsageTime", agentAllTokenInfoVOCache.getTimeUsage());
        extraInfoObj.put("tokenUsageDetail", agentAllTokenInfoVOCache.getTokenDetail());

        // 计算session的token消耗
        TokenDetail existingSessionTokenDetail = parseSessionTokenDetail(extraInfoObj);
        AgentAllTokenInfoVO sessionCache = SessionTokenCache.getInstance().get(sessionId);
        TokenDetail sessionTokenDetailCache = sessionCache!= null? sessionCache.getSessionTokenDetail() : new TokenDetail();
        TokenDetail mergedSessionTokenDetail = mergeTokenDetail(existingSessionTokenDetail,sessionTokenDetailCache);
        extraInfoObj.put("sessionTokenUsageDetail",mergedSessionTokenDetail);

        // 覆盖缓存
        if(sessionCache!=null) {
            sessionCache.setSessionTokenDetail(mergedSessionTokenDetail);
            SessionTokenCache.getInstance().put(sessionId,sessionCache);
        }
        log.info("update token info, sessionId={}, agentAllTokenInfoVOCache={}", sessionId, JSON.toJSONString(agentAllTokenInfoVOCache));
        return extraInfoObj;
    }

    /**
     * 检查 tokens 是否有有效数据
     */
    private boolean hasValidTokens(String tokens) {

        // The raw tokens JSON is valid when any counter, including a cache write, is nonzero.
        // Blank or unparsable input gives false.
        if (StringUtils.isBlank(tokens)) {
            return false;
        }
        try {
            JSONObject tokensObj = JSON.parseObject(tokens);
            if(Objects.nonNull(tokensObj)){
                int output = tokensObj.getIntValue("output");
                int input = tokensObj.getIntValue("input");
                int reasoning = tokensObj.getIntValue("reasoning");
                JSONObject cache = tokensObj.getJSONObject("cache");
                int cacheRead = Objects.nonNull(cache) ? cache.getIntValue("read") : 0;
                int cacheWrite = Objects.nonNull(cache) ? cache.getIntValue("write") : 0;
                return output != 0 || input != 0 || reasoning != 0 || cacheRead != 0 || cacheWrite != 0;
            }
        } catch (Exception e) {
            log.error("parse tokens failed! {}", e.getMessage());
        }
        return false;
    }

    /**
     * 从 part 中获取会话总 Token
     */
    private int getTotalTokensFromPart(JSONObject info) {
        try {
            JSONObject tokens = info.getJSONObject("tokens");
            if(!Objects.nonNull(tokens)){
                return 0;
            }
            // Returns 0 when tokens or its total is absent.
            return tokens.getIntValue("total");
        } catch (Exception e) {
            log.error("get total tokens from part failed! {}", e.getMessage());
        }
        return 0;
    }

    private TimeUsage parseTimeUsageInfo(JSONObject info) {
        TimeUsage timeUsage = new TimeUsage();

        try {
            JSONObject time = info.getJSONObject("time");
            if(Objects.nonNull(time)){
                // Missing fields read as 0 rather than null.
                timeUsage.setCreated(time.getLongValue("created"));
                timeUsage.setCompleted(time.getLongValue("completed"));
            }
        } catch (Exception e) {
            log.error("parse time usage info failed! {}", e.getMessage());
        }
        return timeUsage;
    }

    private boolean hasMessageId(Set<String> set, String messageId) {
        // A null set means no ids have been recorded, so nothing counts as seen.
        if (set == null) return false;
        return set.contains(messageId);
    }

    private AgentAllTokenInfoVO buildAgentAllTokenInfoVO(TokenDetail tokenDetail,TimeUsage timeUsage, Set<String> accumulatedMessageIds,
                                                         Set<String> accumulatedSessionIds, String lastAssistantMessageId) {
        AgentAllTokenInfoVO vo = new AgentAllTokenInfoVO();
        vo.setTokenDetail(tokenDetail);
        vo.setTimeUsage(timeUsage);
        vo.setAccumulatedMessageIds(accumulatedMessageIds);
        vo.setAccumulatedSessionIds(accumulatedSessionIds);
        vo.setLastAssistantMessageId(lastAssistantMessageId);
        return vo;
    }

    private void setCreated(TimeUsage cacheTimeUsage, TimeUsage timeUsage) {
        // Copies the cached start time into the new usage so the accumulated span keeps the first
        // message's start. It does nothing when the cache has no start time.
        if (cacheTimeUsage == null || cacheTimeUsage.getCreated()==null) {
            return;
        }
        timeUsage.setCreated(cacheTimeUsage.getCreated());
    }

    /**
     * Mutates the second argument into the cumulative sum. A null cache leaves it as the single
     * message's usage.
     */
    private void addTokenDetail(TokenDetail cache, TokenDetail tokenDetail) {
        if(cache==null)
            return;
        tokenDetail.setTotal(cache.getTotal()+tokenDetail.getTotal());
        tokenDetail.setInput(cache.getInput()+tokenDetail.getInput());
        tokenDetail.setOutput(cache.getOutput()+tokenDetail.getOutput());
        tokenDetail.setCacheRead(cache.getCacheRead()+tokenDetail.getCacheRead());
    }

    public boolean isSubAgent(String sessionId) {
        String rootParentId = getRootParentSessionId(sessionId);
        // A session is a sub-agent when its root parent lookup returns a different id.
        return !sessionId.equals(rootParentId);
    }

    private String getRootParentSessionId(String sessionId) {
        return ParentSessionIdCache.getInstance().getRootParentSessionId(sessionId);
    }



    /**
     * Registers this handler for "message.updated".
     */
    @Override
    public Set<String> getEventType() {
        return Set.of("message.updated");
    }
}
