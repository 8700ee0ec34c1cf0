/*
 * On a step-finish part, turns the step's token counts into a credit charge that is accumulated
 * per session. It then reports token usage to the front end, calls clearContextMap for the
 * message, sends a loading done message and reports request data twice, once through
 * ChatMessageService and once through DottingService. parseTokenDetail builds the adjusted input,
 * output, cacheRead and total counts. computeCredits matches a credit interval for the currently
 * selected model and, when the interval's ratio is non-zero, prices missed, cached and output
 * tokens through computeCreditCost. sendTotalTokens and dottingMessage read the raw tokens object
 * again, so they report the part's own counts rather than the adjusted ones. Parse failures are
 * logged and treated as zero.
 */
package com.huawei.snap.chat.agent.codeagent.handler.part;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.agent.codeagent.CodeAgentKernelService;
import com.huawei.snap.chat.agent.codeagent.entity.enums.AgentMessageType;
import com.huawei.snap.chat.agent.codeagent.vo.AgentMessage;
import com.huawei.snap.chat.agent.codeagent.vo.AgentTokenUsageVO;
import com.huawei.snap.chat.agent.codeagent.vo.ModelCreditVO;
import com.huawei.snap.chat.agent.codeagent.vo.TokenDetail;
import com.huawei.snap.chat.cache.ModelCreditCache;
import com.huawei.snap.chat.cache.SingleCreditsCache;
import com.huawei.snap.chat.components.ChatInStreamParameters;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.components.ChatMessageService;
import com.huawei.snap.dotting.DottingService;
import com.huawei.snap.dotting.model.RequestDottingInfoBuilder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Step finish part handler.
 * Handles the end of a step: accumulates credits and sends token usage information.
 */
public class StepFinishPartHandler extends PartHandler {
    private static final Logger log = LoggerFactory.getLogger(StepFinishPartHandler.class);
    
    @Override
    public Set<String> getPartType() {
        return new HashSet<>(Arrays.asList("step-finish"));
    }
    
    @Override
    protected void doHandle(JSONObject part, ChatMessageManager chatMessageManager, CodeAgentKernelService kernelService) {

        // Token details are parsed first because the credit calculation depends on them; a part
        // without a tokens object gives a detail with no counts set.
        TokenDetail tokenDetail = parseTokenDetail(part);

        // Compute this turn's credits and accumulate them per session
        String sessionId = part.getString("sessionID");
        String modelID = chatMessageManager.getCurrentSelectModelId();
        double singleCredits = computeCredits(tokenDetail, modelID);
        // Only a positive credit value with a non-blank session id is accumulated. A blank model
        // id, an unmatched interval or a zero ratio yields 0 and leaves the session total
        // unchanged.
        if (singleCredits > 0 && StringUtils.isNotBlank(sessionId)) {
            SingleCreditsCache.getInstance().accumulate(sessionId, singleCredits);
            log.info("[CreditCost] Accumulated singleCredits for sessionId={}, current total={}, this turn={}",
                    sessionId, SingleCreditsCache.getInstance().get(sessionId), singleCredits);
        }
        // Token usage is sent before the done message, and both request reports run after it.
        sendTotalTokens(part, chatMessageManager, kernelService);
        clearContextMap(kernelService, part.getString("messageID"));
        log.info("active toolcall_request \u53d1\u9001\u3010done\u3011");
        kernelService.sendDoneMessageWithChatId(chatMessageManager, "loading", part);
        dottingMessage(kernelService, part);

        DottingService.getInstance(kernelService.getProject()).dotToAgentRecordRequest(part, chatMessageManager);
    }

    /**
     * Sends token usage information to the front end.
     *
     * @param part step finish information
     * @param chatMessageManager chat message manager
     * @param kernelService kernel service
     */
    public void sendTotalTokens(JSONObject part, ChatMessageManager chatMessageManager, CodeAgentKernelService kernelService) {
        int totalTokens = getTotalTokensFromPart(part, "total");
        // Uses the part's reported total only, not the input-plus-output fallback of
        // parseTokenDetail, so a part with no positive "total" sends no usage message at all.
        if(totalTokens > 0) {
            AgentMessage agentMessage = new AgentMessage();
            agentMessage.setType(AgentMessageType.AGENT_TOKEN_USAGE.getType());
            AgentTokenUsageVO payload = new AgentTokenUsageVO();
            payload.setTotalTokens(totalTokens);
            String sessionId = part.getString("sessionID");
            // The context breakdown is optional; a missing tokens or context object leaves those
            // payload fields unset.
            parseContextTokens(part, payload);
            payload.setSelfSessionId(sessionId);

            // selfSessionId keeps the session that produced the step, while sessionId carries the
            // root main session resolved by the kernel service, so a sub-session's usage is
            // reported under its root.
            String rootMainSessionId = kernelService.getRootMainSessionId(sessionId);
            payload.setSessionId(rootMainSessionId);
            agentMessage.setPayload(payload);
            chatMessageManager.sendCodeAgentMessage(JSON.toJSONString(agentMessage),true, false);
        }
    }

    private void parseContextTokens(JSONObject part, AgentTokenUsageVO payload) {
        try {
            JSONObject tokens = part.getJSONObject("tokens");
            if (Objects.isNull(tokens)) {
                return;
            }
            log.debug("StepFinishPartHandler: parseContextTokens part is {}", part.toJSONString());
            JSONObject context = tokens.getJSONObject("context");
            if (Objects.isNull(context)) {
                return;
            }
            // fastjson's getIntValue returns 0 for an absent key, so a context object missing a
            // category reports 0 for it.
            payload.setSystemPrompts(context.getIntValue("system_prompts"));
            payload.setTools(context.getIntValue("tools"));
            payload.setMessages(context.getIntValue("messages"));
            payload.setMcp(context.getIntValue("mcp"));
            payload.setSkills(context.getIntValue("skills"));
        } catch (Exception e) {
            // The failure is only logged; fields set before the exception stay in the payload,
            // which is still sent.
            log.error("parse context tokens from part failed! {}", e.getMessage());
        }
    }

    /**
     * Reports request data once the step has finished.
     *
     * @param kernelService kernel service
     * @param part step finish information
     */
    private void dottingMessage(CodeAgentKernelService kernelService, JSONObject part) {
        try {
            String sessionID = part.getString("sessionID");
            String messageID = part.getString("messageID");
            // StringUtils.isEmpty rejects null and "", but whitespace-only ids pass on to the
            // prefix stripping below.
            if(StringUtils.isEmpty(sessionID) || StringUtils.isEmpty(messageID)) {
                log.error("dottingMessage error, sessionID or messageID is empty, sessionID: {}, messageID: {}", sessionID, messageID);
                return;
            }
            // getOrDefault does not store the fresh default in the map; a session with no stored
            // parameters depends on the builder check that follows.
            ChatInStreamParameters chatInStreamParameters = kernelService.getChatInStreamParameters().getOrDefault(sessionID, new ChatInStreamParameters());
            RequestDottingInfoBuilder requestDottingInfoBuilder = chatInStreamParameters.requestDottingInfo;
            if(requestDottingInfoBuilder == null) {
                log.error("dottingMessage error, requestDottingInfoBuilder is null");
                return;
            }
            requestDottingInfoBuilder.setTotalTokens(getTotalTokensFromPart(part, "total"));
            requestDottingInfoBuilder.setPromptTokens(getTotalTokensFromPart(part, "input"));
            // Completion tokens are output plus reasoning, as in parseTokenDetail, but prompt
            // tokens here exclude cache reads. Example: input 100, output 40, reasoning 10 gives
            // prompt 100 and completion 50.
            requestDottingInfoBuilder.setCompletionTokens(getTotalTokensFromPart(part, "output") +
                    getTotalTokensFromPart(part, "reasoning"));
            // replaceFirst takes a regex, but "msg_" and "ses_" hold no special characters, so
            // only the first literal occurrence is removed, e.g. "msg_abc" becomes "abc"; an id
            // without the prefix is left as it is.
            requestDottingInfoBuilder.setRequestId(messageID.replaceFirst("msg_",""));
            requestDottingInfoBuilder.setChatId(sessionID.replaceFirst("ses_",""));
            ChatMessageService.getInstance().dotChatRequest(kernelService.getProject(), requestDottingInfoBuilder, false, false);
        } catch (Exception e) {
            log.error("dottingMessage error ", e);
        }
    }

    /**
     * Extracts the token details of the step.
     *
     * @param part step finish information
     * @return token details, all zero when parsing fails
     */
    private TokenDetail parseTokenDetail(JSONObject part) {
        // Example: input 100, cache.read 30, output 40, reasoning 10, total 0 gives output 50,
        // cacheRead 30, input 130, total 180. If an exception is thrown partway through, the
        // fields set before it keep their values.
        TokenDetail tokenDetail = new TokenDetail();
        try {
            JSONObject tokens = part.getJSONObject("tokens");
            if (Objects.isNull(tokens)) {
                return tokenDetail;
            }
            int input = tokens.getIntValue("input");
            // output includes reasoning tokens
            int output = tokens.getIntValue("output") + tokens.getIntValue("reasoning");
            tokenDetail.setOutput(output);
            JSONObject cache = tokens.getJSONObject("cache");
            if (Objects.nonNull(cache)) {
                int cacheRead = cache.getIntValue("read");
                tokenDetail.setCacheRead(cacheRead);
                // Input is widened to include cache reads so that computeCreditCost can subtract
                // them again and price them as the cached share.
                input += cacheRead;
            }
            tokenDetail.setInput(input);
            int total = tokens.getIntValue("total");
            // A missing or non-positive reported total falls back to the adjusted input plus
            // output.
            tokenDetail.setTotal(total > 0 ? total : input + output);
        } catch (Exception e) {
            log.error("parse token detail from part failed! {}", e.getMessage());
        }
        return tokenDetail;
    }

    /**
     * Computes the credits of this turn from the model's matched credit interval.
     *
     * @param tokenDetail token details
     * @param modelID model id
     * @return credits rounded to 3 decimals, 0 when no credit rule applies
     */
    private double computeCredits(TokenDetail tokenDetail, String modelID) {
        if (StringUtils.isBlank(modelID) || tokenDetail == null) {
            return 0.0;
        }
        // The interval is chosen by the adjusted input, which includes cache reads, and by output
        // plus reasoning.
        ModelCreditVO creditVO = ModelCreditCache.getInstance().matchCreditInterval(modelID, tokenDetail.getInput(), tokenDetail.getOutput());
        if (creditVO == null) {
            log.debug("[CreditCost] No matched credit interval for modelID={}, input={}, output={}", modelID, tokenDetail.getInput(), tokenDetail.getOutput());
            return 0.0;
        }
        BigDecimal ratio = parseBigDecimal(creditVO.getRatio());
        // compareTo is used instead of equals so that values such as "0" and "0.00" both count as
        // zero; returning here also keeps computeCreditCost from dividing by a zero ratio.
        boolean hasRatio = ratio.compareTo(BigDecimal.ZERO) != 0;
        if (!hasRatio) {
            return 0.0;
        }
        // The cost is already scaled to 3 decimals with HALF_UP; rounding the double times 1000
        // only trims floating-point drift from doubleValue.
        double singleCredits = Math.round(computeCreditCost(tokenDetail, creditVO) * 1000d) / 1000d;
        log.info("[CreditCost] modelID={}, singleCredits={}, hasRatio={}", modelID, singleCredits, hasRatio);
        return singleCredits;
    }

    /**
     * Computes the credit cost of this turn (3 decimals).
     * <p>
     * missTokens = input - cacheRead
     * credits    = (missTokens * inputPrice + cacheRead * cachePrice + output * outputPrice) / 1,000,000 / ratio
     *
     * @param tokenDetail token details
     * @param creditVO    matched credit rule
     * @return credits rounded to 3 decimals, 0 when an argument is missing
     */
    private double computeCreditCost(TokenDetail tokenDetail, ModelCreditVO creditVO) {
        if (tokenDetail == null || creditVO == null) {
            return 0.0;
        }
        BigDecimal inputPrice  = parseBigDecimal(creditVO.getInputPrice());
        BigDecimal cachePrice  = parseBigDecimal(creditVO.getCachePrice());
        BigDecimal outputPrice = parseBigDecimal(creditVO.getOutputPrice());
        BigDecimal ratio       = parseBigDecimal(creditVO.getRatio());

        int input     = tokenDetail.getInput();
        int cacheRead = tokenDetail.getCacheRead();
        int output    = tokenDetail.getOutput();
        // Clamped at zero so a cache-read count larger than input never produces a negative
        // charge.
        int missTokens = Math.max(0, input - cacheRead);

        BigDecimal totalCost = BigDecimal.ZERO;
        totalCost = totalCost.add(BigDecimal.valueOf(missTokens).multiply(inputPrice));
        totalCost = totalCost.add(BigDecimal.valueOf(cacheRead).multiply(cachePrice));
        // Example: input 130, cacheRead 30, output 50, prices 2, 0.5 and 8, ratio 1 gives
        // missTokens 100 and cost 200 + 15 + 400 = 615, which becomes 0.000615 and rounds to
        // 0.001.
        totalCost = totalCost.add(BigDecimal.valueOf(output).multiply(outputPrice));

        // prices are per million tokens
        BigDecimal credits = totalCost
                .divide(new BigDecimal("1000000"))
                .divide(ratio, 3, RoundingMode.HALF_UP);
        return credits.doubleValue();
    }

    private BigDecimal parseBigDecimal(String value) {
        // Blank or unparseable strings become zero, so a missing price adds nothing and a missing
        // ratio makes computeCredits return 0.
        if (StringUtils.isBlank(value)) return BigDecimal.ZERO;
        try {
            return new BigDecimal(value);
        } catch (Exception e) {
            log.warn("[CreditCost] Failed to parse BigDecimal from value={}, use 0", value);
            return BigDecimal.ZERO;
        }
    }
    
    /**
     * Reads a token count from the part's tokens object.
     * 
     * @param part step finish information
     * @param key token key
     * @return token count, 0 when it cannot be read
     */
    private int getTotalTokensFromPart(JSONObject part, String key) {
        try {
            JSONObject tokens = part.getJSONObject("tokens");
            if (Objects.nonNull(tokens)) {
               // An absent key yields 0 through getIntValue, the same as a missing tokens object.
               return tokens.getIntValue(key);
            }
        } catch (Exception e) {
            log.error("get total tokens from part failed! {}", e.getMessage());
        }
        return 0;
    }
}
