/*
 * Turns a question-asked part into an ask_followup_question function call for the front end, then
 * blocks the handling thread until the kernel service receives output for the part's session.
 * doHandle checks that the part has a non-empty questions array and a tool object.
 * handleMultipleQuestions then merges the tool fields into the part and records the
 * call-to-question id mapping in the kernel service. It sends a notify action, the function-call
 * chat message and a completed done message, in that order, before it starts waiting.
 */
package com.huawei.snap.chat.agent.codeagent.handler.part;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.model.ModelOutPut;
import com.huawei.snap.chat.agent.codeagent.CodeAgentKernelService;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessage;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles question.asked parts by forwarding them as an ask_followup_question call.
 */
public class QuestionAskHandler extends PartHandler {
    private static final Logger log = LoggerFactory.getLogger(QuestionAskHandler.class);
    
    @Override
    public Set<String> getPartType() {
        return new HashSet<>(Arrays.asList("question.asked"));
    }
    
    @Override
    protected void doHandle(JSONObject part, ChatMessageManager chatMessageManager, CodeAgentKernelService kernelService) {
        JSONArray questions = part.getJSONArray("questions");
        JSONObject toolMsg = part.getJSONObject("tool");
        // A missing questions array, an empty array or a missing tool object ends handling with
        // only an error log, so nothing is sent and no wait begins.
        if (Objects.isNull(questions) || questions.isEmpty() || Objects.isNull(toolMsg)) {
            log.error("transportToolArgs : questions is null");
            return;
        }
        handleMultipleQuestions(part, chatMessageManager, kernelService);
    }

    private void handleMultipleQuestions(JSONObject part, ChatMessageManager chatMessageManager, CodeAgentKernelService kernelService) {
        JSONArray questions = part.getJSONArray("questions");
        JSONObject toolMsg = part.getJSONObject("tool");
        // Copies the tool object's fields onto the part so that callID can be read from the top
        // level; keys present in both take the tool's values.
        part.putAll(toolMsg);
        String callID = part.getString("callID");
        log.info("question asked callId: {} queId: {}", callID, part.getString("id"));
        // Remember the question id for this call
        kernelService.getQueIdMap().put(callID, part.getString("id"));
        JSONObject askFollowupQuestion = new JSONObject();
        askFollowupQuestion.put("questionsV2", questions);
        ModelOutPut modelOutPut = new ModelOutPut();
        modelOutPut.setType("function_call");
        modelOutPut.setArguments(askFollowupQuestion);
        modelOutPut.setName("ask_followup_question");
        // The same call id is used as the function-call id, the chat message's answer id and the
        // key of the question-id map.
        modelOutPut.setId(callID);
        chatMessageManager.sendNotifyAction(I18nBundle.message("notification.approve.content"));
        ChatMessage chatMessage = kernelService.getChatMessage(part, chatMessageManager, List.of(modelOutPut));
        chatMessage.setAnswerId(callID);
        chatMessageManager.sendCodeAgentMessage(JSON.toJSONString(chatMessage), true, false);
        sendDoneMessage(chatMessageManager, "completed", "");
        // Block until the answer for this session arrives
        kernelService.waitOutput(part.getString("sessionID"));
    }
}
