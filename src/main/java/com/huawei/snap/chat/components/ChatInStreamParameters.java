/*
 * A mutable holder for the state of one streamed chat answer, with public fields, no methods and
 * no synchronization, so any code holding an instance reads and writes the fields directly. String
 * fields mostly start as empty strings, while fields left without an initializer start as null,
 * false or zero.
 */
package com.huawei.snap.chat.components;

import com.alibaba.fastjson.JSONArray;
import com.huawei.codeelf.common.model.Stage;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatStreamResponse;
import com.huawei.snap.chat.model.QuestionBodyData;
import com.huawei.snap.chat.postprocess.ChatStreamProcessType;
import com.huawei.snap.dotting.model.CodeGenerationResult;
import com.huawei.snap.dotting.model.RequestDottingInfoBuilder;
import com.huawei.snap.llm.postprocess.InferResultProcessor;

import java.util.List;

/**
 * 对话流参数
 */
public class ChatInStreamParameters {
    /**
     * Starts as an empty string rather than null, so string operations on it work before the first
     * assignment.
     */
    public String incompleteLine = "";
    public String line = "";
    public String answerId = "";
    /**
     * Unlike most string fields here it has no initializer, so it is null until assigned and
     * readers must allow for that.
     */
    public String traceId;
    public String responseMessageId = "";
    /**
     * Both reference collections start as null, not empty, so a caller must null-check before
     * iterating.
     */
    public JSONArray ragReferences;
    public List<String> relatedQuestionAnswer;
    public String title;
    public boolean queryOptimize;
    public long lastestAddResponseTime = 0;
    public ChatMessage lastestChatMessage = null;
    public ChatStreamResponse lastResponse = null;
    public List<Stage> latestStages;
    public boolean isBreak = false;
    public boolean isErrorSend = false;
    public QuestionBodyData body;
    public long startTime;
    public long respStartTime = 0;
    public long firstTokenTime = 0;

    public String extensionId = "";
    public String extensionVersion = "";
    public String preParams = "";
    public String postParams = "";
    public boolean isDeveloperMode = false; // 是否Developer模式
    public String prompt = ""; // 预置Prompt
    public String promptId = "";
    public String modelId = "";
    public CodeGenerationResult codeGenerationResult = null;
    //选择语言
    public String language = "";
    public RequestDottingInfoBuilder requestDottingInfo;
    /**
     * Unless a caller assigns another value, every new instance uses the normal chat processing
     * type.
     */
    public ChatStreamProcessType chatStreamProcessType = ChatStreamProcessType.NORMAL_CHAT_PROCESS;
    public boolean diffViewPreview;
    public InferResultProcessor inferResultProcessor;
}
