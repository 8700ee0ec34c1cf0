/*
 * Reports a "session.error" event to the user and the chat view, then clears that session's cached
 * state. The status code and message in error.data decide the reply text. Access denial blanks it
 * and may ask for a fresh login, a limited-model error may show a token-limit tip, a whitelist
 * error may show a request-frequency tip, and a connection failure shows a network error. The
 * frequency-limit and connection cases throw EventHandlingExitException and skip everything after.
 * Otherwise the handler builds a chat message with a new trace id, sends an AGENT_ERROR message,
 * may send a done message, records the request and drops six per-session cache entries.
 */
package com.huawei.snap.chat.agent.codeagent.handler.event.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.model.ModelOutPut;
import com.huawei.codeelf.common.util.ErrorCode;
import com.huawei.codeelf.common.util.HttpStatusCode;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.snap.chat.agent.codeagent.CodeAgentKernelService;
import com.huawei.snap.chat.agent.codeagent.entity.enums.AgentMessageType;
import com.huawei.snap.chat.agent.codeagent.handler.event.SessionEventHandler;
import com.huawei.snap.chat.agent.codeagent.util.SessionSubSessionMapping;
import com.huawei.snap.chat.agent.codeagent.vo.AgentErrorVO;
import com.huawei.snap.chat.agent.codeagent.vo.AgentMessage;
import com.huawei.snap.chat.agent.codeagent.vo.ErrorInfo;
import com.huawei.snap.chat.cache.ParentSessionIdCache;
import com.huawei.snap.chat.cache.SessionMsgIdCache;
import com.huawei.snap.chat.cache.SessionTokenCache;
import com.huawei.snap.chat.cache.SingleCreditsCache;
import com.huawei.snap.chat.cache.TokenInfoCache;
import com.huawei.snap.chat.cache.TurnAssistantMsgIdCache;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.ErrorInfoModel;
import com.huawei.snap.chat.model.WebviewResponseErrorCode;
import com.huawei.snap.dotting.DottingService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 会话错误事件
 */
public class SessionErrorEventHandler extends SessionEventHandler {
    private static final Logger log = LoggerFactory.getLogger(SessionErrorEventHandler.class);

    @Override
    protected void doHandle(JSONObject jsonRes,
                            ChatMessageManager chatMessageManager,
                            CodeAgentKernelService kernelService) {
        // The properties, error and data objects are all dereferenced without checks, so each must
        // be present.
        JSONObject part = jsonRes.getJSONObject("properties");
        JSONObject error = part.getJSONObject("error");
        JSONObject data = error.getJSONObject("data");
        int statusCode = data.getIntValue("statusCode");
        String msg = data.getString("message");
        String errorName = error.getString("name");
        String sessionId = part.getString("sessionID");
        List<ModelOutPut> modelOutPuts = new ArrayList<>();
        ModelOutPut modelOutPut = new ModelOutPut();
        if (StringUtils.isNotBlank(msg)) {
            modelOutPut.setText(msg);
        } else {
            // Because msg is reassigned, the localized fallback also becomes the message in the
            // AGENT_ERROR payload below.
            msg = I18nBundle.message("chat.feedback.fail");
            modelOutPut.setText(I18nBundle.message("chat.feedback.fail"));
        }
        if (statusCode == HttpStatusCode.ACCESS_DENIED.getCode()) {
            // The reply body is left empty; the re-login prompt takes its place unless the error
            // is named APIError.
            modelOutPut.setText(StringUtils.EMPTY);
            if (!Objects.equals(errorName, "APIError")) {
                ChatMessageManager.getInstance(kernelService.getProject())
                        .showReLoginAnswerKeepChat(I18nBundle.message("login.chat.expire.tip.info"));
            }
        } else if (statusCode == HttpStatusCode.LIMITED_MODEL.getCode()) {
            if (StringUtils.isNotBlank(msg)) {
                try {
                    // The message itself is expected to be a JSON object with error_code and
                    // error_msg; text that fails to parse falls to the catch and is shown
                    // unchanged.
                    JSONObject msgJson = JSONObject.parseObject(msg);
                    String errorCode = msgJson.getString("error_code");
                    String errorMsg = msgJson.getString("error_msg");
                    // A token-limit error is shown as a user-warning tip instead of reply text, so
                    // the reply body is blanked.
                    if (ErrorCode.MODEL_TOKEN_LIMIT_EXCEEDED.getCode().equals(errorCode)) {
                        JSONObject errorTipObj = new JSONObject();
                        errorTipObj.put("code", ErrorCode.MODEL_TOKEN_LIMIT_EXCEEDED.getCode());
                        errorTipObj.put("message", errorMsg);
                        errorTipObj.put("type", "user-warning");

                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("type", ChatMessagePostType.SHOW_ERROR_TIP.getType());
                        jsonObject.put("value", errorTipObj.toJSONString());
                        String postMsg = JSON.toJSONString(jsonObject);
                        ChatMessageManager.getInstance(kernelService.getProject())
                                .sendChatMessage(postMsg, false, false);
                        modelOutPut.setText(StringUtils.EMPTY);
                    } else if (StringUtils.isNotBlank(errorMsg)) {
                        modelOutPut.setText(errorMsg);
                    } else {
                        modelOutPut.setText(msg);
                    }
                } catch (Exception e) {
                    modelOutPut.setText(msg);
                }
            }
        } else if (statusCode == HttpStatusCode.NOT_WHITELIST.getCode()) {
            try {
                // In this case the structured error sits in the responseBody string of data, not
                // in the message.
                String responseBodyStr = data != null ? data.getString("responseBody") : null;
                if (StringUtils.isNotBlank(responseBodyStr)) {
                    JSONObject responseBodyJson = JSONObject.parseObject(responseBodyStr);
                    String errorCode = responseBodyJson.getString("error_code");
                    String errorMsg = responseBodyJson.getString("error_msg");
                    if (ErrorCode.REQUEST_FREQUENCY_LIMIT.getCode().equals(errorCode)) {
                        chatMessageManager.sendShowErrorTip(errorCode, errorMsg, responseBodyJson, false);
                        String chatId = jsonRes.getJSONObject("properties")
                                .getString("sessionID");
                        kernelService.sendSubAgentDoneMessage(chatMessageManager, chatId,
                                kernelService.getParentSessionId(chatId));
                        // Leaves doHandle at once after the tip and the sub-agent done message, so
                        // no AGENT_ERROR message, done message or cache cleanup follows.
                        throw new SessionEventHandler.EventHandlingExitException("REQUEST_FREQUENCY_LIMIT");
                    }
                }
            } catch (SessionEventHandler.EventHandlingExitException e) {
                throw e;
            } catch (Exception e) {
                // A responseBody that cannot be parsed is only logged; the reply still shows the
                // message text.
                log.warn("Failed to parse responseBody for NOT_WHITELIST error", e);
            }
            modelOutPut.setText(msg);
        } else if ("Error: Unable to connect. Is the computer able to access the url?".equals(msg)) {
            ErrorInfoModel errorInfoModel = new ErrorInfoModel();
            errorInfoModel.setTraceId(TsBotServiceUtil.getNewTraceId());
            errorInfoModel.setErrorCode(WebviewResponseErrorCode.NETWORK_ERROR.getType());
            errorInfoModel.setErrorMsg(I18nBundle.message("chat.server.connect.fail"));
            chatMessageManager.notificationErrorMessage(errorInfoModel, StringUtils.EMPTY, false,
                    kernelService.getBody());
            // As in the frequency-limit case, this ends the handler before the error message, done
            // message and cache cleanup.
            throw new SessionEventHandler.EventHandlingExitException("WEB_CONNECT_ERROR");
        }
        modelOutPut.setType("output_text");
        modelOutPuts.add(modelOutPut);
        ChatMessage chatMessage = kernelService.getChatMessage(part, chatMessageManager, modelOutPuts);
        // Each call makes a fresh trace id and wraps it as a traceId object on the chat message.
        chatMessage.setErrorInfo(JSON.parseObject(String.format("{\"traceId\":\"%s\"}",
                TsBotServiceUtil.getNewTraceId())));
        String chatId = jsonRes.getJSONObject("properties")
                .getString("sessionID");
        SessionSubSessionMapping sessionSubSessionMapping = kernelService.getSessionSubSessionMapping();
        // A non-blank main session id marks chatId as a sub-session, which decides the
        // done-message choice further down.
        String mainSessionId = sessionSubSessionMapping.getMainSessionId(chatId);
        ErrorInfo errorInfo = new ErrorInfo();
        errorInfo.setCode(statusCode);
        errorInfo.setMessage(msg);
        errorInfo.setData(data);
        errorInfo.setName(errorName);
        AgentErrorVO agentErrorVO = new AgentErrorVO();
        agentErrorVO.setErrorInfo(errorInfo);
        agentErrorVO.setSelfSessionId(chatId);
        agentErrorVO.setMessageId(kernelService.getMessageId());
        agentErrorVO.setParentId(kernelService.getParentSessionId(chatId));
        agentErrorVO.setSessionId(kernelService.getRootMainSessionId(chatId));
        AgentMessage agentMessage = new AgentMessage();
        agentMessage.setType(AgentMessageType.AGENT_ERROR.getType());
        agentMessage.setPayload(agentErrorVO);
        agentMessage.setSendId(kernelService.getOrCreateSendId());
        chatMessageManager.sendCodeAgentMessageAndDone(JSON.toJSONString(agentMessage), true, false);
        // Example: a sub-session error only logs, a top-level error with LIMITED_REQUEST status
        // only logs, and any other top-level error sends a "completed" done message with the raw
        // event.
        if (StringUtils.isNotBlank(mainSessionId)) {
            log.info("session err, main session id: {}, sub session id: {}", mainSessionId, chatId);
        } else if (HttpStatusCode.LIMITED_REQUEST.getCode() == statusCode) {
            log.info("session err, status: {}, session id: {}", statusCode, chatId);
        } else {
            kernelService.sendDoneMessageWithJsonRes(chatMessageManager,
                    "completed",
                    jsonRes);
        }
        // Reached on every path that does not throw, including sub-session errors.
        DottingService.getInstance(kernelService.getProject())
                .dotToAgentRecordRequest(part, chatMessageManager);
        // All six caches are keyed by the event's sessionID, so ParentSessionIdCache loses the
        // entry the session-created handler stored under the same key.
        TokenInfoCache.getInstance().remove(sessionId);
        SessionTokenCache.getInstance().remove(sessionId);
        SingleCreditsCache.getInstance().remove(sessionId);
        SessionMsgIdCache.getInstance().remove(sessionId);
        TurnAssistantMsgIdCache.getInstance().remove(sessionId);
        ParentSessionIdCache.getInstance().remove(sessionId);
    }

    @Override
    public Set<String> getEventType() {
        return Set.of("session.error");
    }
}
