/*
 * Handles the "session.idle" event: it stamps the session's end time, then either reports a
 * sub-agent's completion to its main session or closes the main turn with a notification, a done
 * message and telemetry. It then tears down per-session output and queue checks, and may pass a
 * finished user conversation to WelfareActivityService on a background executor. For non-sub-agent
 * sessions with cached token info, it computes turn and session token and credit figures, writes
 * them into the session's extraInfo JSON and sends one AGENT_TOKEN_USAGE message. The
 * isCreditPackage flag picks the source: CreditUsage queried from ChatMessageManager, or
 * TokenDetail accumulated locally. Per-session caches are cleared in a finally block, so they are
 * released even when the accounting throws.
 */
package com.huawei.snap.chat.agent.codeagent.handler.event.impl;

import com.intellij.util.concurrency.AppExecutorUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.snap.chat.agent.codeagent.CodeAgentKernelService;
import com.huawei.snap.chat.agent.codeagent.entity.enums.AgentMessageType;
import com.huawei.snap.chat.agent.codeagent.entity.enums.MessageTimeDetails;
import com.huawei.snap.chat.agent.codeagent.handler.event.SessionEventHandler;
import com.huawei.snap.chat.agent.codeagent.util.SessionSubSessionMapping;
import com.huawei.snap.chat.agent.codeagent.vo.AgentAllTokenInfoVO;
import com.huawei.snap.chat.agent.codeagent.vo.AgentMessage;
import com.huawei.snap.chat.agent.codeagent.vo.CreditUsage;
import com.huawei.snap.chat.agent.codeagent.vo.CreditsVO;
import com.huawei.snap.chat.agent.codeagent.vo.ModelCreditVO;
import com.huawei.snap.chat.agent.codeagent.vo.TokenDetail;
import com.huawei.snap.chat.cache.ModelCreditCache;
import com.huawei.snap.chat.cache.ParentSessionIdCache;
import com.huawei.snap.chat.cache.SessionMsgIdCache;
import com.huawei.snap.chat.cache.SessionTokenCache;
import com.huawei.snap.chat.cache.SingleCreditsCache;
import com.huawei.snap.chat.cache.TokenInfoCache;
import com.huawei.snap.chat.cache.TurnAssistantMsgIdCache;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.components.WelfareActivityService;
import com.huawei.snap.chat.service.OtlpService;
import com.huawei.snap.chat.util.QueueUtils;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * session idle事件处理器
 */
@Slf4j
public class SessionIdleEventHandler extends SessionEventHandler {

    /**
     * Runs in a fixed order: timing, then completion messages, then teardown, then token
     * accounting, then cache cleanup. The accounting reads TokenInfoCache and SessionTokenCache,
     * so it must run before the finally block clears them.
     */
    @Override
    protected void doHandle(JSONObject jsonRes,ChatMessageManager messageManager, CodeAgentKernelService agentService) {
        // Every map, cache and queue below is keyed by this id, so the event must carry
        // properties.sessionID.
        String eventSessionID = jsonRes.getJSONObject("properties").getString("sessionID");
        // 完成任务时间处理
        if (Objects.nonNull(CodeAgentKernelService.messageTimeDetailsMap.get(eventSessionID)) &&
                CodeAgentKernelService.messageTimeDetailsMap.get(eventSessionID).getSessionEndTime() == 0L){
            // Reached only when a timing record exists and its end time is still 0, so only the
            // first idle event sets the end time. For example, a start of 1000 and an idle at 4500
            // logs a cost of 3500 ms.
            MessageTimeDetails messageTimeDetails = CodeAgentKernelService.messageTimeDetailsMap.get(eventSessionID);
            messageTimeDetails.setSessionEndTime(System.currentTimeMillis());
            CodeAgentKernelService.messageTimeDetailsMap.put(eventSessionID, messageTimeDetails);
            log.info("[Time logger] session cost time , begin at: {}, end at:{}, cost:{}",
                    messageTimeDetails.getStartTime(), messageTimeDetails.getSessionEndTime(), messageTimeDetails.getSessionEndTime() - messageTimeDetails.getStartTime());
        }

        SessionSubSessionMapping sessionSubSessionMapping = agentService.getSessionSubSessionMapping();
        // A blank result means the idle session is a main session; a non-blank one means it is a
        // sub-session whose completion is reported to that main session.
        String mainSessionId = sessionSubSessionMapping.getMainSessionId(eventSessionID);
        log.info("session Sub Session Mapping, main session id:{}, sub session id: {}", mainSessionId, eventSessionID);
        if (StringUtils.isNotBlank(mainSessionId)) {
            // Sub-session path: only a sub-agent done message is sent, with no notification and no
            // done flag on the manager.
            agentService.sendSubAgentDoneMessage(messageManager, eventSessionID, mainSessionId);
        } else {
            // Main-session path: clears the current message id before completion is announced.
            agentService.setMessageId("");

            // 判断是否需要弹出操作系统通知
            Project project = agentService.getProject();
            // A system notification is shown only when the IDE window is minimized or inactive;
            // otherwise the same text goes to the UI through sendNotifyAction.
            if (project != null && (messageManager.isIdeaWindowMinimized(project) || messageManager.isIdeWindowLostActive(project))) {
                // 仅在 IDE 窗口最小化或失焦时弹出通知
                messageManager.showSystemNotification(I18nBundle.message("notification.success.content"));
            } else {
                // 如果 IDE 窗口未最小化或失焦，不弹出通知，但可以更新前端 UI
                messageManager.sendNotifyAction(I18nBundle.message("notification.success.content"));
            }

            agentService.sendDoneMessageWithJsonRes(messageManager, "completed", jsonRes);
            // Marked done only after the completed message, carrying the raw event JSON, has been
            // sent.
            messageManager.setDone(true);

            // record user prompt finish, tags including message_id, service.function, approval_type
            AttributesBuilder attributes = Attributes.builder()
                    .put("message_id", jsonRes.getString("messageID"))
                    .put("service.function", OtlpService.instance(agentService.getSessionId()).getCurAgentFunction())
                    .put("approval_type", "finished");
            // Closes the user-prompt telemetry span, tagged with the event's messageID, the
            // current agent function and approval_type "finished".
            OtlpService.instance(agentService.getSessionId()).userPromptFinish("user_prompt_finish", attributes);
        }

        // A session that is no longer in getSessionStatus is treated as aborted by the user. Both
        // flags are read before the teardown calls below.
        boolean isUserAborted = !agentService.getSessionStatus().containsKey(eventSessionID);
        boolean isUserInitiatedSession = agentService.isUserInitiatedSession(eventSessionID, mainSessionId);

        // Teardown runs for both main and sub sessions: output is destroyed, timing is dropped and
        // the queue check task is cancelled.
        agentService.destroyOutput(eventSessionID);
        CodeAgentKernelService.getMessageTimeDetailsMap().remove(eventSessionID);
        QueueUtils.cancelQueueCheckTask(eventSessionID);

        // 不在 try 块内定义，以便在 finally 块中也能使用
        Set<String> sessionIdsToRemoveFromCaches = new HashSet<>();

        // 检查是否为子代理(subagent)，如果是则跳过任务完成检测
        boolean isSubAgent = isSubAgent(eventSessionID);
        // Welfare tracking fires only for a session the user started, that is not a sub-agent and
        // that was not aborted.
        if (isUserInitiatedSession && !isSubAgent && !isUserAborted) {
            Project sessionProject = agentService.getProject();
            if (sessionProject != null) {
                // Submitted to the application executor, so the event handler does not wait for
                // the welfare call.
                AppExecutorUtil.getAppExecutorService().submit(() -> {
                    WelfareActivityService.getInstance().onConversationCompleted(sessionProject, eventSessionID, null);
                });
            }
        }

        try {
            AgentAllTokenInfoVO agentAllTokenInfoVO = TokenInfoCache.getInstance().get(eventSessionID);
            // Token usage is reported only when both the turn TokenDetail and the timeUsage are
            // cached; a sub-agent's idle sends none.
            if (agentAllTokenInfoVO != null && agentAllTokenInfoVO.getTokenDetail() != null && agentAllTokenInfoVO.getTimeUsage() != null && !isSubAgent) {
                // These ids drive the ParentSessionIdCache cleanup in finally, which is why the
                // variable lives outside the try.
                sessionIdsToRemoveFromCaches = agentAllTokenInfoVO.getAccumulatedSessionIds();

                // 拿到extraInfoObj，后续发送和存储消息都基于此对象
                JSONObject extraInfoObj = agentService.getExtraInfoObj(eventSessionID);

                // 将回合维度的 timeUsage 存入 extraInfo 的 tokenUsageTimeRounds（JSONObject 格式：{msgId: timeUsage}）
                JSONObject roundsObj = extraInfoObj.getJSONObject("tokenUsageTimeRounds");
                if (roundsObj == null) {
                    roundsObj = new JSONObject();
                }
                roundsObj.put(agentAllTokenInfoVO.getLastAssistantMessageId(), agentAllTokenInfoVO.getTimeUsage());
                // Put back so that a newly created rounds object becomes part of extraInfo.
                extraInfoObj.put("tokenUsageTimeRounds", roundsObj);

                // 从 ChatMessageManager 获取积分消耗（回合 + 会话维度）
                CreditUsage sessionCreditUsage = messageManager.getCreditUsage("session", eventSessionID);
                String currentMsgId = SessionMsgIdCache.getInstance().get(eventSessionID);
                // Turn-level credit usage is looked up by the session's current message id; with
                // no id, an empty CreditUsage is used.
                CreditUsage turnCreditUsage = StringUtils.isNotBlank(currentMsgId)
                        ? messageManager.getCreditUsage("msg", currentMsgId)
                        : new CreditUsage();

                // 积包时不累加sessionTokenUsageDetail
                boolean isCreditPackage = messageManager.isCreditPackage();
                if (!isCreditPackage) {
                    // Loads the persisted session total into SessionTokenCache first, so that
                    // addSessionTokenDetail adds this turn to it. For example, persisted total
                    // 1200 plus turn total 300 gives 1500.
                    cacheSessionTokenDetail(eventSessionID, extraInfoObj);
                    addSessionTokenDetail(eventSessionID);
                }
                // Must follow the accumulation above, so that extraInfo receives the updated
                // session total.
                syncSessionTokenDetailToExtraInfo(eventSessionID, extraInfoObj, sessionCreditUsage, isCreditPackage);
                sendAllTokenInfo(agentAllTokenInfoVO, eventSessionID, messageManager, agentService, extraInfoObj, sessionCreditUsage, turnCreditUsage, isCreditPackage);

                log.info("session idle, send all token info, session id={}, agentAllTokenInfoVO={}, sessionCreditUsage={}, turnCreditUsage={}",
                        eventSessionID, JSON.toJSONString(agentAllTokenInfoVO), JSON.toJSONString(sessionCreditUsage), JSON.toJSONString(turnCreditUsage));
            }
        } catch (Exception e) {
            // Failures are logged and swallowed; the finally cleanup still runs.
            log.error("sendAllTokenInfo error", e);
        } finally {
            // 统一的缓存清理逻辑
            if (!isSubAgent) {
                // Sub-agent sessions leave all of these caches untouched.
                TokenInfoCache.getInstance().remove(eventSessionID);
                SessionTokenCache.getInstance().remove(eventSessionID);
                SingleCreditsCache.getInstance().remove(eventSessionID);
                SessionMsgIdCache.getInstance().remove(eventSessionID);
                TurnAssistantMsgIdCache.getInstance().remove(eventSessionID);
                // Drops parent-session mappings for every session id gathered in the token info.
                ParentSessionIdCache.getInstance().removeAll(sessionIdsToRemoveFromCaches);
                agentService.unmarkUserInitiatedSession(eventSessionID);
                // Also unmarks the main session id, which is blank for a main session.
                agentService.unmarkUserInitiatedSession(mainSessionId);
            }
        }
    }

    /**
     * Builds the token-usage payload from turn and session figures, records per-round details and
     * credits in extraInfo, persists extraInfo through updateCreditsToExtraInfo, and sends one
     * message.
     */
    public void sendAllTokenInfo(AgentAllTokenInfoVO agentAllTokenInfoVO, String eventSessionID, ChatMessageManager messageManager, CodeAgentKernelService agentService, JSONObject extraInfoObj, CreditUsage sessionCreditUsage, CreditUsage turnCreditUsage, boolean isCreditPackage) {
        AgentMessage agentMessage = new AgentMessage();
        agentMessage.setType(AgentMessageType.AGENT_TOKEN_USAGE.getType());

        AgentAllTokenInfoVO payload = new AgentAllTokenInfoVO();
        TokenDetail turnTokenDetailForSend;
        if (isCreditPackage) {
            turnTokenDetailForSend = convertToTokenDetail(turnCreditUsage);
        } else {
            turnTokenDetailForSend = agentAllTokenInfoVO.getTokenDetail();
            // Under token billing, a missing turn detail or a turn total of 0 ends the method
            // early: no message is sent and the round data, credits and persistence steps are
            // skipped.
            if (turnTokenDetailForSend == null || turnTokenDetailForSend.getTotal() == 0) {
                return;
            }
        }
        payload.setTokenDetail(turnTokenDetailForSend);
        payload.setTimeUsage(agentAllTokenInfoVO.getTimeUsage());

        TokenDetail sessionTokenDetailForSend;
        if (isCreditPackage) {
            sessionTokenDetailForSend = convertToTokenDetail(sessionCreditUsage);
        } else {
            sessionTokenDetailForSend = getSessionTokenDetail(eventSessionID);
        }
        payload.setSessionTokenDetail(sessionTokenDetailForSend);
        if (isCreditPackage) {
            // 积分计费：使用接口返回的 cacheHitRatio（小数 → 百分比整数）
            int cacheHitRatio = (int) Math.round(sessionCreditUsage.getCacheHitRatio() * 100);
            payload.setCacheHitRatio(cacheHitRatio);
            extraInfoObj.put("cacheHitRatio", cacheHitRatio);
        } else {
            // Token 计费：使用本地会话 TokenDetail 计算
            int cacheHitRatio = agentService.calcCacheHitRatio(sessionTokenDetailForSend);
            payload.setCacheHitRatio(cacheHitRatio);
            extraInfoObj.put("cacheHitRatio", cacheHitRatio);
        }
        payload.setTokenContext(agentAllTokenInfoVO.getTokenContext());
        payload.setSelfSessionId(eventSessionID);
        // sessionId carries the root main session, while selfSessionId keeps the session that went
        // idle.
        payload.setSessionId(agentService.getRootMainSessionId(eventSessionID));
        payload.setLastAssistantMessageId(agentAllTokenInfoVO.getLastAssistantMessageId());

        // payload.credits：会话累加的积分消耗
        CreditsVO credits = new CreditsVO();
        // Always true for credit packages; under token billing it depends on the model's matched
        // credit interval.
        boolean hasRatio = isCreditPackage || computeHasRatio(agentAllTokenInfoVO.getModelID(), turnTokenDetailForSend);
        credits.setHasRatio(hasRatio);
        // Rounds the cached single-turn cost to two decimals; for example, 0.4567 becomes 0.46.
        // The cache must hold a value for this session.
        double singleCreditsCost = Math.round(SingleCreditsCache.getInstance().get(eventSessionID) * 100) / 100.0;
        if (isCreditPackage) {
            credits.setTurnCredits(turnCreditUsage.getCreditCost());
            // Adds the turn cost to the sessionCredits stored in extraInfo, then rounds to two
            // decimals; for example, 3.5 plus 0.46 gives 3.96.
            double sessionCredits = Math.round(accumulateSessionCredits(extraInfoObj, turnCreditUsage.getCreditCost()) * 100) / 100.0;
            credits.setSessionCredits(sessionCredits);
        } else {
            credits.setTurnCredits(singleCreditsCost);
            double sessionCredits = Math.round(accumulateSessionCredits(extraInfoObj, singleCreditsCost) * 100) / 100.0;
            credits.setSessionCredits(sessionCredits);
        }
        // A zero on either figure is only logged; the message is still sent.
        if (credits.getSessionCredits() == 0 || credits.getTurnCredits() == 0) {
            log.info("sendAllTokenInfo: sessionId is {},the session credit is {}, the turn credit is {}", eventSessionID, credits.getSessionCredits(), credits.getTurnCredits());
        }
        payload.setCredits(credits);

        // Runs before updateCreditsToExtraInfo, so the round entries are already in the object
        // passed to updateSessionExtraInfo.
        writeTokenUsageRounds(extraInfoObj, eventSessionID, turnTokenDetailForSend, credits.getTurnCredits());

        updateCreditsToExtraInfo(credits, eventSessionID, agentService, extraInfoObj);

        agentMessage.setPayload(payload);
        messageManager.sendCodeAgentMessage(JSON.toJSONString(agentMessage), true, false);
    }

    /**
     * 计算积分倍率是否有效
     * hasRatio = 模型匹配到的 tokenRange 对应的积分配置中 ratio 不为 0
     */
    private boolean computeHasRatio(String modelId, TokenDetail turnTokenDetail) {
        // A blank model id or a missing turn detail means no ratio.
        if (StringUtils.isBlank(modelId) || turnTokenDetail == null) {
            return false;
        }
        // Picks the model's credit interval from the turn's input and output token counts.
        ModelCreditVO creditVO = ModelCreditCache.getInstance().matchCreditInterval(
                modelId,
                turnTokenDetail.getInput(),
                turnTokenDetail.getOutput()
        );
        if (creditVO == null) {
            return false;
        }
        // 拿到匹配区间对应的ratio，校验是否不为0
        BigDecimal ratio = parseBigDecimal(creditVO.getRatio());
        // A blank or unparseable ratio parses as zero, so it also yields false.
        return ratio.compareTo(BigDecimal.ZERO) != 0;
    }

    /**
     * 累加会话级积分消耗上次 + 本次 credits
     */
    private double accumulateSessionCredits(JSONObject extraInfoObj, double turnCredits) {
        double previousSessionCredits = 0.0;
        try {
            // A non-numeric stored value throws here; it is logged and the previous total stays 0.
            Double sessionCreditsDouble = extraInfoObj.getDouble("sessionCredits");
            if (sessionCreditsDouble != null) {
                previousSessionCredits = sessionCreditsDouble;
            }
        } catch (Exception e) {
            log.error("accumulateSessionCredits error: {}", e.getMessage(), e);
        }

        // Rounds to three decimals to remove floating-point noise; for example, 0.1 plus 0.2
        // becomes 0.3 instead of 0.30000000000000004.
        double sessionCreditsTotal = Math.round((previousSessionCredits + turnCredits) * 1000) / 1000.0;
        log.info("[CreditCost] previousSessionCredits={}, singleCredits={}, accumulated sessionCredits={}",
                previousSessionCredits, turnCredits, sessionCreditsTotal);
        return sessionCreditsTotal;
    }

    /**
     * 将积分信息写入extraInfo，会话级累计积分 + 最新一轮积分
     */
    private void updateCreditsToExtraInfo(CreditsVO credits, String eventSessionID, CodeAgentKernelService agentService, JSONObject extraInfoObj) {
        try {
            // sessionCredits stored here is the base that accumulateSessionCredits reads on the
            // next idle event.
            extraInfoObj.put("sessionCredits", credits.getSessionCredits());
            extraInfoObj.put("lastTurnCredits", credits.getTurnCredits());

            // Failures in the write or persistence are logged and not rethrown.
            agentService.updateSessionExtraInfo(extraInfoObj, eventSessionID);
        } catch (Exception e) {
            log.error("updateCreditsToExtraInfo error: {}", e.getMessage(), e);
        }
    }

    /**
     * 将回合级 token明细 写入 extraInfo的tokenUsageDetailRounds
     * 将回合级 的CreditCost 写入 extraInfo的tokenUsageCreditsRounds
     */
    private void writeTokenUsageRounds(JSONObject extraInfoObj, String eventSessionID, TokenDetail turnTokenDetail, double turnCredits) {
        try {
            // 使用最新的assistant消息id
            String lastAssistantMessageId = TurnAssistantMsgIdCache.getInstance().get(eventSessionID);
            if (StringUtils.isBlank(lastAssistantMessageId)) {
                lastAssistantMessageId = TokenInfoCache.getInstance().get(eventSessionID) != null
                        ? TokenInfoCache.getInstance().get(eventSessionID).getLastAssistantMessageId() : null;
            }
            // Without a message id there is no key, so neither rounds map is written.
            if (StringUtils.isBlank(lastAssistantMessageId)) {
                log.warn("writeTokenUsageRounds: lastAssistantMessageId is null, skip, sessionId={}", eventSessionID);
                return;
            }

            // 写入回合级 token明细 tokenUsageDetailRounds
            JSONObject tokenUsageDetailRounds = extraInfoObj.getJSONObject("tokenUsageDetailRounds");
            if (tokenUsageDetailRounds == null) {
                tokenUsageDetailRounds = new JSONObject();
            }
            // Keyed by assistant message id, the same key used in tokenUsageCreditsRounds and
            // tokenUsageTimeRounds; a repeat for the same id overwrites the entry.
            tokenUsageDetailRounds.put(lastAssistantMessageId, JSON.toJSON(turnTokenDetail));
            extraInfoObj.put("tokenUsageDetailRounds", tokenUsageDetailRounds);

            // 写入回合级 的CreditCost tokenUsageCreditsRounds
            JSONObject tokenUsageCreditsRounds = extraInfoObj.getJSONObject("tokenUsageCreditsRounds");
            if (tokenUsageCreditsRounds == null) {
                tokenUsageCreditsRounds = new JSONObject();
            }
            tokenUsageCreditsRounds.put(lastAssistantMessageId, turnCredits);
            extraInfoObj.put("tokenUsageCreditsRounds", tokenUsageCreditsRounds);
            log.info("[writeTokenUsageRounds] sessionId={}, lastAssistantMsgId={}, turnTokenDetail={}, turnCredits={}",
                    eventSessionID, lastAssistantMessageId, JSON.toJSONString(turnTokenDetail), turnCredits);
        } catch (Exception e) {
            log.error("writeTokenUsageRounds error: {}", e.getMessage(), e);
        }
    }

    /**
     * 同步会话累计 TokenDetail 到 extraInfo的sessionTokenUsageDetail
     */
    private void syncSessionTokenDetailToExtraInfo(String eventSessionID, JSONObject extraInfoObj, CreditUsage accumulatedFromUsageUpdated, boolean isCreditPackage) {
        try {
            // With a credit package, the session detail is the server's session CreditUsage
            // converted to a TokenDetail.
            if (isCreditPackage) {
                // 积分计费：会话累计 TokenDetail 由会话维度的积分消耗转换而来
                TokenDetail creditTokenDetail = convertToTokenDetail(accumulatedFromUsageUpdated);
                extraInfoObj.put("sessionTokenUsageDetail", JSON.toJSON(creditTokenDetail));
                return;
            }

            // Under token billing, the locally accumulated detail is copied only when it exists;
            // otherwise extraInfo is left unchanged.
            AgentAllTokenInfoVO sessionCache = SessionTokenCache.getInstance().get(eventSessionID);
            if (sessionCache != null && sessionCache.getSessionTokenDetail() != null) {
                extraInfoObj.put("sessionTokenUsageDetail", JSON.toJSON(sessionCache.getSessionTokenDetail()));
            }
        } catch (Exception e) {
            log.error("syncSessionTokenDetailToExtraInfo error: {}", e.getMessage(), e);
        }
    }

    /**
     * 将 CreditUsage 转换为 TokenDetail，用于积分计费时存入 sessionTokenUsageDetail
     */
    private TokenDetail convertToTokenDetail(CreditUsage creditUsage) {
        // A null usage yields a TokenDetail with nothing set. Each count is narrowed with an int
        // cast.
        TokenDetail tokenDetail = new TokenDetail();
        if (creditUsage != null) {
            tokenDetail.setTotal((int) creditUsage.getTotalTokenUsed());
            tokenDetail.setInput((int) creditUsage.getPromptTokenUsed());
            tokenDetail.setOutput((int) creditUsage.getCompletionTokenUsed());
            tokenDetail.setCacheRead((int) creditUsage.getCachedTokenUsed());
        }
        return tokenDetail;
    }

    /**
     * 将会话持久化的 sessionTokenUsageDetail 缓存到 SessionTokenCache
     */
    private void cacheSessionTokenDetail(String eventSessionID, JSONObject extraInfoObj) {
        try {
            JSONObject sessionTokenDetailJson = extraInfoObj.getJSONObject("sessionTokenUsageDetail");
            // With nothing persisted, the cache is left as it is and accumulation starts from
            // whatever it holds.
            if (sessionTokenDetailJson == null) {
                return;
            }
            TokenDetail sessionTokenDetail = new TokenDetail();
            // getIntValue gives 0 for absent keys, so a partial JSON still fills every field.
            sessionTokenDetail.setTotal(sessionTokenDetailJson.getIntValue("total"));
            sessionTokenDetail.setInput(sessionTokenDetailJson.getIntValue("input"));
            sessionTokenDetail.setOutput(sessionTokenDetailJson.getIntValue("output"));
            sessionTokenDetail.setCacheRead(sessionTokenDetailJson.getIntValue("cacheRead"));

            AgentAllTokenInfoVO sessionCache = SessionTokenCache.getInstance().get(eventSessionID);
            if (sessionCache == null) {
                sessionCache = new AgentAllTokenInfoVO();
            }
            // Replaces rather than merges, making the persisted total the base that this turn is
            // added to.
            sessionCache.setSessionTokenDetail(sessionTokenDetail);
            SessionTokenCache.getInstance().put(eventSessionID, sessionCache);
        } catch (Exception e) {
            log.error("cacheSessionTokenDetail error: {}", e.getMessage(), e);
        }
    }

    private void addSessionTokenDetail(String eventSessionID) {
        // Takes the turn's counts from TokenInfoCache and adds them into the session total held in
        // SessionTokenCache.
        AgentAllTokenInfoVO agentAllTokenInfoVO = TokenInfoCache.getInstance().get(eventSessionID);
        if (agentAllTokenInfoVO == null) {
            return;
        }

        TokenDetail turnTokenDetail = agentAllTokenInfoVO.getTokenDetail();

        AgentAllTokenInfoVO sessionCache = SessionTokenCache.getInstance().get(eventSessionID);
        if (sessionCache == null) {
            sessionCache = new AgentAllTokenInfoVO();
        }

        TokenDetail sessionTokenDetail = sessionCache.getSessionTokenDetail();

        if (sessionTokenDetail == null) {
            sessionTokenDetail = new TokenDetail();
        }

        // Adds in place into the cached session detail object.
        addTokenDetailToCache(turnTokenDetail, sessionTokenDetail);
        sessionCache.setSessionTokenDetail(sessionTokenDetail);

        Set<String> accumulatedSessionIds = sessionCache.getAccumulatedSessionIds();
        if (accumulatedSessionIds == null) {
            // Uses a concurrent key set, so the set can be shared safely between threads.
            accumulatedSessionIds = ConcurrentHashMap.newKeySet();
            sessionCache.setAccumulatedSessionIds(accumulatedSessionIds);
        }
        // Records this session id against the session's cached token totals.
        accumulatedSessionIds.add(eventSessionID);

        SessionTokenCache.getInstance().put(eventSessionID, sessionCache);
    }

    private void addTokenDetailToCache(TokenDetail turnTokenDetail, TokenDetail cacheTokenDetail) {
        // With either side missing, nothing is added.
        if (cacheTokenDetail == null || turnTokenDetail == null) {
            return;
        }

        // Field-by-field sum; for example, a cached total of 100 and a turn total of 40 give 140.
        cacheTokenDetail.setTotal(cacheTokenDetail.getTotal() + turnTokenDetail.getTotal());
        cacheTokenDetail.setInput(cacheTokenDetail.getInput() + turnTokenDetail.getInput());
        cacheTokenDetail.setOutput(cacheTokenDetail.getOutput() + turnTokenDetail.getOutput());
        cacheTokenDetail.setCacheRead(cacheTokenDetail.getCacheRead() + turnTokenDetail.getCacheRead());
    }

    private TokenDetail getSessionTokenDetail(String sessionID) {
        AgentAllTokenInfoVO sessionCache = SessionTokenCache.getInstance().get(sessionID);
        if (sessionCache == null) {
            // A session with no cache entry gets an empty detail, but an entry whose detail is
            // unset returns null.
            return new TokenDetail();
        }
        return sessionCache.getSessionTokenDetail();
    }

    public boolean isSubAgent(String sessionId) {
        // A sub-agent is any session whose root parent is not itself; a null root also counts as a
        // sub-agent.
        String rootMainSessionId = getRootParentSessionId(sessionId);
        // 如果根主会话ID等于自身，则不是子代理
        return !sessionId.equals(rootMainSessionId);
    }

    private String getRootParentSessionId(String sessionId) {
        return ParentSessionIdCache.getInstance().getRootParentSessionId(sessionId);
    }


    @Override
    public Set<String> getEventType() {
        // Registers this handler only for "session.idle".
        return Set.of("session.idle");
    }

    /**
     * 安全地将字符串解析为 BigDecimal
     */
    private BigDecimal parseBigDecimal(String value) {
        // A blank value parses as zero.
        if (StringUtils.isBlank(value)) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(value);
        } catch (Exception e) {
            log.warn("[CreditCost] Failed to parse BigDecimal from value={}, use 0", value);
            // An unparseable value is logged and treated as zero.
            return BigDecimal.ZERO;
        }
    }
}
