package com.huawei.snap.chat.components;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.model.TextDetail;
import com.huawei.codeelf.common.service.FeedBackService;
import com.huawei.codeelf.common.util.ErrorCode;
import com.huawei.codeelf.common.util.FastJsonUtil;
import com.huawei.codeelf.common.util.LogConfigUtil;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.snap.chat.agent.AgentService;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.agent.codeagent.CodeAgentKernelService;
import com.huawei.snap.chat.inline.InlineChatQuestionType;
import com.huawei.snap.chat.inline.InlineChatService;
import com.huawei.snap.chat.listener.StreamAnswerListener;
import com.huawei.snap.chat.model.AgentStreamType;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.ChatStreamResponse;
import com.huawei.snap.chat.model.ErrorInfoModel;
import com.huawei.snap.chat.model.GenerateStatusEnum;
import com.huawei.snap.chat.model.MenuTaskEnum;
import com.huawei.snap.chat.model.QuestionBodyData;
import com.huawei.snap.chat.postprocess.ChatStreamProcessType;
import com.huawei.snap.chat.postprocess.PostProcessUtil;
import com.huawei.snap.chat.postprocess.UTPostProcessUtil;
import com.huawei.snap.chat.util.ChatHttpRequestCache;
import com.huawei.snap.dotting.DottingService;
import com.huawei.snap.dotting.DottingUtil;
import com.huawei.snap.dotting.model.RequestStatusType;
import com.huawei.snap.llm.aggregation.StreamInferResultAggregator;
import com.huawei.snap.llm.postprocess.InferResultProcessor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatMessageManager {
    private static final Logger log = LoggerFactory.getLogger(ChatMessageManager.class);

    // [1] the project this manager belongs to
    private Project myProject;

    // [2] id of the current answer
    private String answerId = "";

    // [3] whether the current answer has ended
    private volatile boolean done = true;

    // [4] the preview code content that goes with the quoted file of the current answer
    private TextDetail previewTextDetail;

    // [5] result passed to the listeners after a question
    private boolean questionResult;

    /**
     * read and process the answer stream. Reading the stream, organizing messages and sending them happen synchronously in this method
     * <p>
     *
     * @param reader                the input reader
     * @param questionText          the question asked by the user
     * @param agentId               the assistant identifier for the chat
     * @param questionBodyData      the question body data
     * @param isInline              whether the question comes from the inline chat
     * @param startTime             the start time of the answer processing
     * @param chatMessageManager    the chat message manager instance
     * @param chatInStreamParameters the stream parameter container
     */
    public void startInStream(@NotNull BufferedReader reader, @NotNull String questionText, String agentId,
                              QuestionBodyData questionBodyData, boolean isInline, long startTime,
                              ChatMessageManager chatMessageManager, ChatInStreamParameters chatInStreamParameters)
        throws IOException {
        String line = "";
        boolean isCaseCardTrigger = isCaseCardTrigger();
        Boolean isQueryOptimize = chatInStreamParameters.body.isQueryOptimize();

        // [1] process request messages
        log.info("startInStream");
        boolean approveFlag = false;

        // Each line is handled in order until the reader runs dry or a branch below breaks out. A
        // stop request is checked before every line through isDone(), so a stopped answer returns
        // at once and skips tool call previews and the final timing log.
        while ((line = reader.readLine()) != null) {
            if (isDone()) {
                return;
            }
            // Heartbeat lines only keep the connection alive. They carry no JSON, so they are
            // dropped before any parsing or buffering.
            if (StringUtils.isNotBlank(line) && line.startsWith(":heartbeat")) {
                continue;
            }
            // A line that already parses as a JSON object goes straight on. Anything else is
            // either one SSE data line or a piece of a JSON object that the server split over
            // several reads.
            if (!FastJsonUtil.isValidJsonObjectWithoutLog(line)) {
                if (FastJsonUtil.isValidSseMessageFormat(line)) {
                    // [1.1] remove the data: prefix
                    line = line.replaceFirst("^data:", "");
                } else {
                    // [1.2] put the incomplete line in chatInStreamParameters
                    line = chatInStreamParameters.incompleteLine + line;
                    // Only the first piece of a split object carries the SSE prefix. Stripping it
                    // here keeps the buffer to bare JSON. The five characters cut are the length
                    // of "data:".
                    if (line.startsWith("data:")) {
                        line = line.substring(5);
                    }
                    chatInStreamParameters.incompleteLine = line;
                    // The buffer is cleared only once it forms a whole object, so a stream of
                    // lines that never becomes valid JSON keeps growing it.
                    if (!FastJsonUtil.isValidJsonObjectWithoutLog(line)) {
                        continue;
                    } else {
                        chatInStreamParameters.incompleteLine = "";
                    }
                }
            }
            // This skips leftovers too short to hold an object, such as an empty line or "{}".
            if (line.length() <= 2) {
                continue;
            }
            // Parsing starts from the first brace, so any text before it is dropped.
            int index = line.indexOf('{');
            if (index == -1) {
                continue;
            }
            String jsonStr = line.substring(index);
            ChatStreamResponse streamResponse = JSON.parseObject(jsonStr, ChatStreamResponse.class);
            // A desensitize hint is sent to the panel as soon as it arrives and is not held back.
            // The same response then keeps going through the normal handling below. The answer id
            // is set twice. The id of this response wins over the stored one.
            if (StringUtils.isNotBlank(streamResponse.getDesensitizeHint())) {
                log.info("Received desensitize hint, chatId:{}, hint:{}", questionBodyData.getChatId(), streamResponse.getDesensitizeHint());
                ChatMessage modelTypeMessage = new ChatMessage();
                modelTypeMessage.setAnswerId(chatInStreamParameters.answerId);
                modelTypeMessage.setChatId(questionBodyData.getChatId());
                modelTypeMessage.setTmpChatId(CodeAgentKernelService.getTemSessionIdMap().get(questionBodyData.getChatId()));
                modelTypeMessage.setDesensitizeHint(streamResponse.getDesensitizeHint());
                modelTypeMessage.setAnswerId(streamResponse.getId());
                modelTypeMessage.setResponseMessageId(streamResponse.getResponseMessageId());
                if (isInline) {
                    JSONObject respDetails = new JSONObject();
                    respDetails.put("kind", "desensitize");
                    respDetails.put("message", streamResponse.getDesensitizeHint());
                    modelTypeMessage.setType(ChatMessagePostType.SHOW_SENSITIVE_TIPS.getType());
                    modelTypeMessage.setValue(JSONObject.toJSONString(respDetails));
                    InlineChatService.getInstance(myProject).postRawMessage(JSON.toJSONString(modelTypeMessage));
                } else {
                    modelTypeMessage.setType(ChatMessagePostType.ADD_RESPONSE.getType());
                    sendChatMessage(JSON.toJSONString(modelTypeMessage), false, false);
                }
            }
            // Each delta response starts a new processor, so any state gathered by an earlier one
            // is thrown away.
            if (streamResponse.isDeltaResponse()) {
                // for delta response, init inference result processor
                chatInStreamParameters.inferResultProcessor = new InferResultProcessor(new StreamInferResultAggregator());
            }
            String type = streamResponse.getType();
            // Only non-answer delta chunks are combined here. The ANSWER metadata chunk and the
            // "[DONE]" marker must not reach the aggregator.
            if (Boolean.TRUE.equals(questionBodyData.getIsDeltaResponse()) && chatInStreamParameters.inferResultProcessor != null
                    && !AgentStreamType.ANSWER.getType().equals(type) && !"[DONE]".equals(streamResponse.getText())) {
                chatInStreamParameters.inferResultProcessor.process(streamResponse, chatInStreamParameters.latestStages);
            }
            type = streamResponse.getType();
            // record the latest response for feedback
            FeedBackService.getInstance(myProject).setResponseLastMsg(streamResponse);
            // This may rewrite the response, so text and the other fields are read only after this
            // call.
            UTPostProcessUtil.convertThinking2Answer(streamResponse, questionBodyData);
            String text = streamResponse.getText();
            String warnText = streamResponse.getWarnText();
            JSONObject customExtraInfo = streamResponse.getCustomExtraInfo();
            String errorCode = streamResponse.getErrorCode();
            String errorMsg = streamResponse.getErrorMsg();
            JSONObject errorDetail = streamResponse.getErrorDetail();

            // take queryOptimize from the request body if set there, otherwise from the response
            if (isQueryOptimize == null) {
                isQueryOptimize = streamResponse.getQueryOptimize();
            } else {
                chatInStreamParameters.queryOptimize = isQueryOptimize;
            }

            ErrorInfoModel errorInfoModel = new ErrorInfoModel();
            errorInfoModel.setErrorCode(errorCode);
            errorInfoModel.setErrorMsg(errorMsg);
            errorInfoModel.setErrorDetail(errorDetail);
            // Error handling runs on every response, including ones with no error code. A
            // ChatAgent error on a code agent then ends the read at once, with no done message, no
            // notification and no afterQuestion event.
            handleErrorCode(chatMessageManager, chatInStreamParameters, questionText, errorInfoModel, questionBodyData, isInline);
            if (AgentUtil.isCodeAgent(agentId) &&
                StringUtils.isNotBlank(errorCode) && errorCode.startsWith("ChatAgent.")) {
                log.info("codeAgent response error, errorCode:{}, errorMsg:{}", errorCode, errorMsg);
                return;
            }

            AgentService.getInstance(myProject).parseOutput(agentId, streamResponse, text);

            // Agent stream types such as ANSWER, STAGE and CODEBASE are metadata. Each one ends
            // with continue, so it never reaches the text or "[DONE]" handling below, even if it
            // carries text.
            if (ObjectUtils.isNotEmpty(AgentStreamType.fromType(type))) {
                // [1.3.1] Firstly, process the agent stream message.
                if (AgentStreamType.ANSWER.getType().equals(type)) {
                    // [1.3.2] store, record and process the responseId in real time
                    chatInStreamParameters.answerId = streamResponse.getId();
                    chatInStreamParameters.responseMessageId = streamResponse.getResponseMessageId();
                    chatInStreamParameters.promptId = streamResponse.getPromptId();
                    chatInStreamParameters.modelId = streamResponse.getModel();
                    chatInStreamParameters.prompt = streamResponse.getPrompt();
                    chatInStreamParameters.ragReferences = streamResponse.getRagReferences();
                    chatInStreamParameters.relatedQuestionAnswer = streamResponse.getRelatedQuestionAnswer();
                    chatInStreamParameters.title = streamResponse.getTitle();
                    // If the response has no queryOptimize, it becomes false here. Later messages
                    // then always carry a non-null value.
                    chatInStreamParameters.queryOptimize = streamResponse.getQueryOptimize() == null ?
                        false : streamResponse.getQueryOptimize();
                    chatMessageManager.setAnswerId(chatInStreamParameters.answerId);
                    ChatMessage innerMessage = new ChatMessage();
                    innerMessage.setChatId(questionBodyData.getChatId());
                    innerMessage.setTmpChatId(CodeAgentKernelService.getTemSessionIdMap().get(questionBodyData.getChatId()));
                    innerMessage.setAnswerId(chatInStreamParameters.answerId);

                    innerMessage.setModelAutoSwitched(streamResponse.isModelAutoSwitched());
                    innerMessage.setRealModelId(streamResponse.getModel());
                    innerMessage.setModelName(streamResponse.getModelName());
                    innerMessage.setAgentId(agentId);
                    innerMessage.setModelId(questionBodyData.getModelId());
                    innerMessage.setContextId(questionBodyData.getContextId());
                    innerMessage.setResponseMessageId(streamResponse.getResponseMessageId());
                    innerMessage.setQueryOptimize(streamResponse.getQueryOptimize());

                    // send the model info of the answer
                    if (isInline) {
                        innerMessage.setType(ChatMessagePostType.RETURN_MODEL_DEGRADATION_INFO.getType());
                        InlineChatService.getInstance(myProject).postRawMessage(JSON.toJSONString(innerMessage));
                    } else {
                        innerMessage.setType(ChatMessagePostType.ADD_RESPONSE.getType());
                        innerMessage.setTotalTokens(streamResponse.getTotalTokens());
                        sendChatMessage(JSON.toJSONString(innerMessage), false, false);
                    }

                    // record the DTO of dot track logs
                    DottingUtil.updateRequestDottingInfo(chatInStreamParameters.requestDottingInfo, streamResponse);
                    FeedBackService.getInstance(myProject).setResponseFirstMsg(streamResponse.getId(), streamResponse);
                    log.info("Get response from ChatAgent: {}", LogConfigUtil.getPrettyStrFromStr(line));
                    continue;
                }

                // Stages are handled only until the first text token arrives. After firstTokenTime
                // is set, a STAGE chunk skips this branch and is dropped by the continue below.
                if (AgentStreamType.STAGE.getType().equals(type) && chatInStreamParameters.firstTokenTime == 0) {
                    log.debug("Get stage from ChatAgent: {}", LogConfigUtil.getPrettyStrFromStr(line));

                    if (PostProcessUtil.shouldRenderStage(chatInStreamParameters.chatStreamProcessType) && !isInline) {
                        // update stage info
                        chatInStreamParameters.latestStages = streamResponse.getStages();
                        ChatMessage innerMessage = new ChatMessage();
                        innerMessage.setChatId(questionBodyData.getChatId());
                        innerMessage.setTmpChatId(CodeAgentKernelService.getTemSessionIdMap().get(questionBodyData.getChatId()));
                        innerMessage.setAnswerId(chatInStreamParameters.answerId);
                        innerMessage.setType(ChatMessagePostType.ADD_RESPONSE.getType());
                        innerMessage.setTotalTokens(streamResponse.getTotalTokens());
                        innerMessage.setStages(streamResponse.getStages());
                        innerMessage.setQueryOptimize(chatInStreamParameters.queryOptimize);
                        innerMessage.setModuleInfo(getModuleInfo());
                        innerMessage.setQuestion(getValue());
                        innerMessage.setAgentId(agentId);
                        innerMessage.setModelId(questionBodyData.getModelId());
                        innerMessage.setContextId(questionBodyData.getContextId());
                        innerMessage.setResponseMessageId(streamResponse.getResponseMessageId());
                        sendChatMessage(JSON.toJSONString(innerMessage), false, false);
                    }

                    // record the DTO of dot track logs
                    DottingService.getInstance(myProject).setRequestInfo(chatInStreamParameters.requestDottingInfo, isInline);
                    continue;
                }

                if (AgentStreamType.CODEBASE.getType().equals(type)) {
                    prepareCodebaseSecondMessage(chatInStreamParameters, streamResponse, questionText, text,
                        agentId, questionBodyData.getModelId(), isInline);
                }
                continue;
            }

            // 2. update chat message and dialogue box in real time
            if (text != null && !"[DONE]".equals(text) && !chatInStreamParameters.isErrorSend) {
                chatInStreamParameters.lastResponse = streamResponse;
                ChatMessage innerMessage = new ChatMessage();
                innerMessage.setChatId(questionBodyData.getChatId());
                innerMessage.setTmpChatId(CodeAgentKernelService.getTemSessionIdMap().get(questionBodyData.getChatId()));
                innerMessage.setType(ChatMessagePostType.ADD_RESPONSE.getType());
                innerMessage.setValue(text);
                innerMessage.setTotalTokens(streamResponse.getTotalTokens());
                innerMessage.setQueryOptimize(chatInStreamParameters.queryOptimize);
                innerMessage.setOptType("isNormal");
                innerMessage.setAnswerId(chatInStreamParameters.answerId);
                innerMessage.setResponseMessageId(chatInStreamParameters.responseMessageId);
                // This overwrites the chat id set from questionBodyData above, so the manager's
                // own chat id is the one sent.
                innerMessage.setChatId(chatMessageManager.getMyChatId());
                innerMessage.setAgentId(agentId);
                innerMessage.setModelId(questionBodyData.getModelId());
                innerMessage.setCustomExtraInfo(customExtraInfo);
                innerMessage.setQuestion(questionText);
                innerMessage.setContextId(questionBodyData.getContextId());
                String task = questionBodyData.getTask();
                // task is dereferenced without a null check, so a question body with no task
                // throws here.
                if (task.equals(MenuTaskEnum.SUMMARIZE.getType())) {
                    innerMessage.setHideAnswerBtn(true);
                }
                innerMessage.setMenuTask(task);
                innerMessage.setTaskParameters(questionBodyData.getTaskParameters());
                innerMessage.setAttempt(questionBodyData.getAttempt());
                innerMessage.setCompressMessage(streamResponse.getCompressMessage());

                // RAG references usually come only once. The last non-empty set is kept, so later
                // chunks without references still send it.
                JSONArray ragReferences = streamResponse.getRagReferences();
                if (ragReferences != null && !ragReferences.isEmpty()) {
                    innerMessage.setRagReferences(ragReferences);
                    chatInStreamParameters.ragReferences = ragReferences;
                } else {
                    innerMessage.setRagReferences(chatInStreamParameters.ragReferences);
                }

                handlePutCardDot(chatInStreamParameters, questionText);
                innerMessage.setModuleInfo(getModuleInfo());
                // This replaces the questionText set above with the manager's stored value.
                innerMessage.setQuestion(getValue());
                innerMessage.setIsRagChat(MenuTaskEnum.CHAT.getType().equals(questionBodyData.getTask())
                    && CollectionUtils.isNotEmpty(questionBodyData.getAssertList()));

                // 设置 sourceFilePath, 用于指定代码返回的路径
                if (!isCaseCardTrigger && previewTextDetail != null) {
                    innerMessage.setSourceFilePath(previewTextDetail.getPosition().getFilePath());
                }

                // Once one response needs approval, the flag stays set for the rest of the stream.
                // The success notification then uses the approve text.
                if (!approveFlag) {
                    approveFlag = AgentService.getInstance(myProject).functionCallNeedNotification(streamResponse);
                }

                // If the agent takes the message over, it is neither recorded as the latest
                // message nor sent. Its time and dotting info are not updated either.
                if (AgentService.getInstance(myProject).agentContinue(innerMessage, agentId,
                    chatInStreamParameters, streamResponse, isInline, questionBodyData)) {
                    continue;
                }

                chatInStreamParameters.lastestChatMessage = innerMessage;

                // Send the current stream message
                // 根据不同后处理类型，更新不同内容
                if (PostProcessUtil.shouldRenderStream(chatInStreamParameters.chatStreamProcessType) && !isInline) {
                    chatMessageManager.sendChatMessage(JSON.toJSONString(innerMessage), true, false);
                } else if (isInline && InlineChatQuestionType.QuickQuestion.getType()
                        .equals(InlineChatService.getInstance(myProject).getQuestionType())) {
                    InlineChatService.getInstance(myProject).postRawMessage(JSON.toJSONString(innerMessage));
                }

                // Update the last send time
                chatInStreamParameters.lastestAddResponseTime = System.currentTimeMillis();
                // The latest message keeps only this chunk's text.
                chatInStreamParameters.lastestChatMessage.setValue(text);

                // The first token time is set once, on the first text chunk that gets sent. This
                // also stops further STAGE handling. For the UT post process, the stage moves to
                // generating at that moment.
                if (chatInStreamParameters.firstTokenTime == 0) {
                    chatInStreamParameters.firstTokenTime = System.currentTimeMillis();
                    log.info("Chat firstTokenTime is:{}", chatInStreamParameters.firstTokenTime);
                    if (ChatStreamProcessType.UT_POST_PROCESS == chatInStreamParameters.chatStreamProcessType) {
                        chatInStreamParameters.latestStages = chatMessageManager.updateStage(
                            chatInStreamParameters.latestStages, MenuTaskEnum.UT, GenerateStatusEnum.UT_GENERATING);
                    }
                }

                // update the dotting info with the latest answer
                DottingUtil.updateRequestDottingInfo(chatInStreamParameters.requestDottingInfo,
                        streamResponse, text, RequestStatusType.CANCEL);
                DottingService.getInstance(myProject).setRequestInfo(chatInStreamParameters.requestDottingInfo, isInline);
                continue;
            }

            // 3. Unexpected error or normal completion
            if ("[DONE]".equals(text) || chatInStreamParameters.isErrorSend) {
                if (!AgentUtil.isCodeAgent(questionBodyData.getAgentId())
                        && !AgentUtil.isAskAgent(myProject, questionBodyData.getAgentId())
                        && !AgentUtil.isDTAgent(questionBodyData.getAgentId())) {
                    ChatMessageService.getInstance().deleteQueueStatus(myProject);
                }
                if (!StringUtil.isEmptyOrSpaces(chatInStreamParameters.answerId)) {
                    DottingService.getInstance(myProject).setIsKiaRepoList(chatInStreamParameters.answerId,
                        chatInStreamParameters.body.isConfidential());
                }
                if (chatInStreamParameters.lastResponse != null) {
                    chatInStreamParameters.lastResponse.setQueryOptimize(chatInStreamParameters.queryOptimize);
                }
                AgentService.getInstance(myProject).parseLastMsgOutputText(agentId, chatInStreamParameters);
                // deal the related question
                handleRelatedQuestion(questionBodyData, streamResponse, chatInStreamParameters, questionText);
                //deal session title
                handleSessionTitle(streamResponse, chatInStreamParameters);
                // record the response end time
                chatInStreamParameters.requestDottingInfo.setRespEndTime(System.currentTimeMillis());
                // lastResponse would be null in some cases
                FeedBackService.getInstance(myProject).setResponseLastMsg(chatInStreamParameters.lastResponse);

                log.info("Chat respEndTime is:{}", chatInStreamParameters.requestDottingInfo.getRespEndTime());

                if (chatInStreamParameters.lastResponse != null) {
                    log.info("Chat last info completion_tokens: {}, prompt_tokens: {}, total_tokens: {}",
                        chatInStreamParameters.lastResponse.getCompletionTokens(),
                        chatInStreamParameters.lastResponse.getPromptTokens(),
                        chatInStreamParameters.lastResponse.getTotalTokens());
                } else {
                    log.info("Chat last info is null");
                }

                // Any error code other than SUCCESS, including a null one, counts as a failure. In
                // that case the post process and sendDoneMessage do not run.
                if (!ErrorCode.SUCCESS.getCode().equals(errorCode)) {
                    FeedBackService.getInstance(myProject).addError(String.format("Chat response error: %s", line));
                    log.error("Chat response error: {}", line);
                    if (!agentId.equals("Pangu_Doer_in_CodeArts") && !isInline) {
                        NotificationUtil.notifyByVisibleWarn(myProject, PluginInfoUtils.getPluginName(),
                            I18nBundle.message("notification.failed.content"), List.of(openWindowNotificationAction()));
                    }
                } else {
                    log.info("[Chat] Post process for {}", questionBodyData.getTask());
                    chatMessageManager.setTaskType(questionBodyData.getTask());
                    if (!agentId.equals("Pangu_Doer_in_CodeArts") && !isInline) {
                        String text1 = I18nBundle.message("notification.success.content");
                        if (approveFlag) {
                            text1 = I18nBundle.message("notification.approve.content");
                        }
                        NotificationUtil.notifyByVisibleInfo(myProject, PluginInfoUtils.getPluginName(),
                            text1, List.of(openWindowNotificationAction()));
                    }
                    // The done message is sent from inside the post process callback. This way the
                    // warning text is added to the final value before it goes out, and it is sent
                    // only after post processing ends.
                    PostProcessUtil.postProcess(myProject, chatMessageManager, chatInStreamParameters,
                        parameters -> {
                            // process warnText after postProcess
                            if (StringUtils.isNotEmpty(warnText)) {
                                // This assumes at least one text chunk was recorded. If none was,
                                // lastestChatMessage is null and this line throws.
                                String originValue = chatInStreamParameters.lastestChatMessage.getValue();
                                chatInStreamParameters.lastestChatMessage.setValue(originValue + "\n \n" + warnText);
                            }
                            sendDoneMessage(questionBodyData.getTask(), chatMessageManager,
                                parameters, isInline, agentId, questionBodyData.getChatId());
                            AgentService.getInstance(myProject).sendOtDotUserPromptFinish(myProject, questionText, questionBodyData);
                        }
                    );
                }

                chatInStreamParameters.isBreak = true;

                // fire event after added question
                myProject.getMessageBus().syncPublisher(StreamAnswerListener.TOPIC_ADD_QUESTION).afterQuestion(questionResult);
                AgentService.getInstance(myProject).done(agentId,
                        chatInStreamParameters.lastResponse == null ? "" : chatInStreamParameters.lastResponse.getText());

                if (AgentUtil.isCodeAgent(agentId)) {
                    ChatHttpRequestCache.addResponseId(chatInStreamParameters.traceId);
                }
                break;
            }
            // Reaching this point means the response had no text, was not "[DONE]" and was not an
            // agent type. The answer is closed and reading stops.
            doneTheMessage();
            if (!AgentUtil.isCodeAgent(questionBodyData.getAgentId())
                    && !AgentUtil.isAskAgent(myProject, questionBodyData.getAgentId())) {
                ChatMessageService.getInstance().deleteQueueStatus(myProject);
            }
            chatInStreamParameters.isBreak = true;
            log.error("In stream read error: {}, unknown message: {}", questionText, LogConfigUtil.getPrettyStrFromStr(line));
            // fire event after added question
            myProject.getMessageBus().syncPublisher(StreamAnswerListener.TOPIC_ADD_QUESTION).afterQuestion(questionResult);
            break;
        }
        // handle tool call previews
        handleToolCallPreviews(chatInStreamParameters);
        log.info("respStartTime is:{}, firstTokenTime is:{}, respEndTime is:{}",
            chatInStreamParameters.requestDottingInfo.getRespStartTime(),
            chatInStreamParameters.requestDottingInfo.getFirstTokenTime(),
            chatInStreamParameters.requestDottingInfo.getRespEndTime());
    }

    private void handlePutCardDot(ChatInStreamParameters chatInStreamParameters, String questionText) {
        Map<String, String> dotMap = getDotStr(questionText);
        if (StringUtils.isNotBlank(dotMap.get("putCardName"))) {
            chatInStreamParameters.requestDottingInfo.setPutCardName(dotMap.get("putCardName"));
        }
    }

    private void handleRelatedQuestion(QuestionBodyData questionBodyData, ChatStreamResponse streamResponse,
                                       ChatInStreamParameters chatInStreamParameters, String questionText) {
        Map<String, String> dotMap = getDotStr(questionText);
        // 在请求了关联问题时设置关联问题
        if (BooleanUtils.isTrue((Boolean) questionBodyData.getTaskParameters().get("related_question"))) {
            List<String> relatedQuestionAnswer = streamResponse.getRelatedQuestionAnswer();
            chatInStreamParameters.relatedQuestionAnswer = relatedQuestionAnswer;
            ChatMessage lastestChatMessage = chatInStreamParameters.lastestChatMessage;
            if (lastestChatMessage != null) {
                lastestChatMessage.setRelatedQuestionAnswer(relatedQuestionAnswer);
            }
            JSONObject questionJson = new JSONObject();
            questionJson.put("questionList", relatedQuestionAnswer);
            // The key read here is "acceptionQuestion", but it is stored as "acceptQuestion". If
            // the key is missing, the value is empty.
            questionJson.put("acceptQuestion", dotMap.getOrDefault("acceptionQuestion", ""));
            chatInStreamParameters.requestDottingInfo.setRelatedQuestion(questionJson);
        }
    }

    private void handleSessionTitle(ChatStreamResponse streamResponse, ChatInStreamParameters chatInStreamParameters) {
        String sessionTitle = streamResponse.getTitle();
        ChatMessage lastestChatMessage = chatInStreamParameters.lastestChatMessage;
        if (lastestChatMessage != null) {
            lastestChatMessage.setTitle(sessionTitle);
        }
    }
}
