/*
 * Handles streamed text fragments from "message.part.delta" events. For the first fragment of a
 * session, it stamps the end time of that session's pending timing record, which logs first-token
 * latency. It appends each fragment to the accumulated "output_text" entry kept per message ID in
 * the kernel service's message content map, then sends the fragment at once to the chat message
 * manager as a delta-text agent message. When events are queued instead of handled, consecutive
 * fragments for the same message ID are merged into the last queued event by joining their deltas.
 */
package com.huawei.snap.chat.agent.codeagent.handler.event.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.model.ModelOutPut;
import com.huawei.snap.chat.agent.codeagent.CodeAgentKernelService;
import com.huawei.snap.chat.agent.codeagent.entity.enums.AgentMessageType;
import com.huawei.snap.chat.agent.codeagent.entity.enums.MessageTimeDetails;
import com.huawei.snap.chat.agent.codeagent.handler.event.SessionEventHandler;
import com.huawei.snap.chat.agent.codeagent.vo.AgentMessage;
import com.huawei.snap.chat.agent.codeagent.vo.DeltaTextResponseVO;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessagePartDeltaEventHandler extends SessionEventHandler {
    private static final Logger log = LoggerFactory.getLogger(MessagePartDeltaEventHandler.class);

    @Override
    protected void doHandle(JSONObject jsonRes, ChatMessageManager chatMessageManager, CodeAgentKernelService kernelService) {
        log.debug("Start processing message.part.delta event");
        JSONObject properties = jsonRes.getJSONObject("properties");
        if (Objects.isNull(properties)) {
            log.warn("properties is null");
            return;
        }
        String messageID = properties.getString("messageID");
        String delta = properties.getString("delta");
        // messageID must be non-empty, but an empty delta string is accepted; only a null delta is
        // rejected.
        if (StringUtils.isEmpty(messageID) || Objects.isNull(delta)) {
            log.warn("messageID or delta is null");
            return;
        }
        // 处理首token时间
        String sessionId = properties.getString("sessionID");
        // An end time of 0 marks a record that has not yet seen a token, so only the first delta
        // after the record is created sets it. For example, a start of 1000 and a first delta at
        // 1350 logs a cost of 350, and later deltas leave it unchanged.
        if(Objects.nonNull(CodeAgentKernelService.messageTimeDetailsMap.get(sessionId))
            && CodeAgentKernelService.messageTimeDetailsMap.get(sessionId).getEndTime() == 0){
            MessageTimeDetails firstTokenTimeDetail = CodeAgentKernelService.messageTimeDetailsMap.get(sessionId);
            firstTokenTimeDetail.setEndTime(System.currentTimeMillis());
            CodeAgentKernelService.messageTimeDetailsMap.put(sessionId, firstTokenTimeDetail);
            log.info("[Time logger] First token return time , begin at: {}, end at:{}, cost:{}",firstTokenTimeDetail.getStartTime(),firstTokenTimeDetail.getEndTime(),(firstTokenTimeDetail.getEndTime()-firstTokenTimeDetail.getStartTime()));
        }

        String text = "";
        // When this returns true for an unseen message ID, it has already stored an empty list, so
        // the get on the next line is non-null.
        boolean flag = needInitOutputText(kernelService, messageID);
        if (flag) {
            kernelService.getMessageContentMap().get(messageID).add(initOutputTextList(delta));
        } else { // 每次用回调的数据更新map值
            // Every output_text entry in the list gets the delta appended with no separator, and a
            // null text counts as empty. For example, "Hel" plus "lo" gives "Hello".
            for (ModelOutPut output : kernelService.getMessageContentMap().get(messageID)) {
                if (output.getType().equalsIgnoreCase("output_text")) {
                    text = StringUtils.join(output.getText(), delta);
                    output.setText(text);
                }
            }
        }
        try {
            String curSessionId = properties.getString("sessionID");
            ModelOutPut modelOutPut = new ModelOutPut();
            modelOutPut.setType("output_text");
            modelOutPut.setRaw(delta);
            // The outgoing message carries only this fragment as raw content, not the accumulated
            // text kept in the map above.
            ChatMessage chatMessage = kernelService.getChatMessageByProperties(properties, chatMessageManager, Arrays.asList(modelOutPut));
            chatMessage.setIsDelta(true);

            // 标识是否是思考
            DeltaTextResponseVO deltaTextResponseVO = new DeltaTextResponseVO();
            deltaTextResponseVO.setMessageId(messageID);
            deltaTextResponseVO.setSelfSessionId(curSessionId);
            // A true or absent thinking-map entry puts the delta in the text field with empty
            // thinking; only an explicit false moves it to the thinking field.
            if (kernelService.getThinkingMap().getOrDefault(messageID,true)) {
                deltaTextResponseVO.setText(delta);
                deltaTextResponseVO.setThinking("");
            } else {
                deltaTextResponseVO.setText("");
                deltaTextResponseVO.setThinking(delta);
            }
            // parentId is set only when the sub-session mapping knows a main session, while
            // sessionId below is always the root main session.
            String parentId = kernelService.getSessionSubSessionMapping().getMainSessionId(curSessionId);
            if (StringUtils.isNotEmpty(parentId)) {
                deltaTextResponseVO.setParentId(parentId);
            }
            // 要从每个子任务的根任务
            deltaTextResponseVO.setSessionId(kernelService.getRootMainSessionId(curSessionId));
            AgentMessage agentMessage = new AgentMessage();
            agentMessage.setPayload(deltaTextResponseVO);
            agentMessage.setType(AgentMessageType.DELTA_TEXT_RESPONSE.getType());
            agentMessage.setSendId(kernelService.getOrCreateSendId());
            log.info("Send message to agent, json: {}", JSON.toJSONString(agentMessage));
            chatMessageManager.sendCodeAgentMessageAndDone(JSON.toJSONString(agentMessage), false,false);
        } catch (Exception e) {
            log.error("Failed to call sendCodeAgentMessage - sessionId: {}, error: {}", kernelService.getSessionId(),
                    e.getMessage(), e);
        }
    }

    /**
     * Locks the queue object itself while checking and changing its tail. Only messageID is
     * compared. For example, a queued delta "ab" for m1 followed by "c" for m1 turns the queued
     * delta into "abc" and drops the new event. The new event's other properties are lost.
     */
    @Override
    public void addMessageQuene(CodeAgentKernelService kernelService, JSONObject jsonObject) {
        synchronized (kernelService.getAgentMessageQueue()) {
            try {
                if (kernelService.getAgentMessageQueue().isEmpty()) {
                    kernelService.getAgentMessageQueue().addLast(jsonObject);
                    return;
                } else {
                    JSONObject js = kernelService.getAgentMessageQueue().getLast();
                    if (Objects.nonNull(js)) {
                        JSONObject queuePproperties = js.getJSONObject("properties");
                        String queueMessageID = queuePproperties.getString("messageID");
                        String queueDelta = queuePproperties.getString("delta");

                        JSONObject newProperties = jsonObject.getJSONObject("properties");
                        String newMessageID = newProperties.getString("messageID");
                        String newDelta = newProperties.getString("delta");
                        // 连续的普通文本
                        if (StringUtils.equals(queueMessageID, newMessageID)) {
                            String newText = StringUtils.join(queueDelta, newDelta);
                            queuePproperties.put("delta", newText);
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                log.error("Failed to add message to queue, error: ", e);
            }
            // Reached when the message IDs differ, the last event is null, or reading either event
            // threw, for example because it lacked properties.
            kernelService.getAgentMessageQueue().addLast(jsonObject);
        }
    }

    /**
     * Returns true, and registers an empty list, for a message ID not seen before. It also returns
     * true when the list exists but holds no entry whose type is output_text, ignoring case.
     */
    private boolean needInitOutputText(CodeAgentKernelService kernelService, String messageID) {
        List<ModelOutPut> currentList = kernelService.getMessageContentMap().get(messageID);
        if (Objects.isNull(currentList)) {
            kernelService.getMessageContentMap().put(messageID, new ArrayList<>());
            return true;
        }
        return currentList.stream().noneMatch(output -> "output_text".equalsIgnoreCase(output.getType()));
    }

    /**
     * The new entry's text starts as the first delta, so later deltas are appended to it.
     */
    private ModelOutPut initOutputTextList(String delta) {
        ModelOutPut modelOutPutKernel = new ModelOutPut();
        modelOutPutKernel.setType("output_text");
        modelOutPutKernel.setText(delta);
        return modelOutPutKernel;
    }

    @Override
    public Set<String> getEventType() {
        return Set.of("message.part.delta");
    }
}
