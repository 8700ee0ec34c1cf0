/*
 * Converts the aggregated tool calls of a streaming answer into function-call outputs. The
 * converted list is kept between calls, so each new delta only reconverts the calls that may still
 * change. Only the last call in the list is treated as still streaming, and its partial JSON
 * arguments are completed before parsing; earlier calls are parsed as they are. A parse failure on
 * a finished call is thrown, while a failure on the streaming one is kept for
 * getLastProcessException.
 */
package com.huawei.snap.llm.postprocess;

import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.model.ModelOutPut;
import com.huawei.snap.constants.enums.ErrorCodeEnum;
import com.huawei.snap.exceptions.AgentException;
import com.huawei.snap.llm.entity.ParsedChatResponse;
import com.huawei.snap.llm.entity.ToolCallsEntity;
import com.huawei.snap.llm.incompletejson.IncompleteJsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 流式输出的处理单元
 *
 */
public class ToolCallPostProcessor {
    private static final Logger log = LoggerFactory.getLogger(ToolCallPostProcessor.class);

    /**
     * Returned directly by process, so callers see the same list object grow across calls.
     */
    private final List<ModelOutPut> processedOutputToolCalls = new ArrayList<>();

    /**
     * Keeps the first failure for each index, so each index is logged only once.
     */
    private final Map<Integer, Exception> firstProcessExceptions = new HashMap<>();

    private Exception lastProcessException;

    /**
     * 流式过程中针对工具调用的处理
     * <p>
     * 工具调用在流式过程中先是arguments分段出现，需要聚合后才完整，并对单个调用进行处理，单次delta可能存在多个工具调用，中间状态需要进行保留。
     *
     * @param inferToolCalls 推理聚合后的实时工具调用信息
     * @return 对工具调用进行convert后的output
     */
    public List<ModelOutPut> process(List<ToolCallsEntity> inferToolCalls) {
        // Cleared on each call, so the getter only reports a failure from the most recent call.
        lastProcessException = null;
        // 空工具则返回已有的output
        if (inferToolCalls == null) {
            return processedOutputToolCalls;
        }
        // 聚合后的数量不可能小于后处理结果的数量，如果小于则说明前面聚合的算法出错，直接返回前一次的结果。
        if (inferToolCalls.size() < processedOutputToolCalls.size()) {
            return processedOutputToolCalls;
        }
        // 后处理需要保留中间结果，不要每次都重头转换，节省计算
        int incompleteToolCallStartIndex = processedOutputToolCalls.isEmpty() ? 0 : processedOutputToolCalls.size() - 1;
        for (int index = incompleteToolCallStartIndex; index < inferToolCalls.size(); index++) {
            ToolCallsEntity inferToolCall = inferToolCalls.get(index);
            boolean completedToolCall = index < inferToolCalls.size() - 1;
            try {
                ModelOutPut outputToolCall = convertToolCall(inferToolCall, completedToolCall);
                if (index < processedOutputToolCalls.size()) {
                    processedOutputToolCalls.set(index, outputToolCall);
                } else {
                    processedOutputToolCalls.add(outputToolCall);
                }
            } catch (Exception exception) {
                firstProcessExceptions.computeIfAbsent(index, key -> {
                    log.error("tool call (index: {}) process failed for the first time, tool call arguments: {}",
                        key, exception);
                    return exception;
                });
                // A failed call that is not last cannot gain more arguments, so the error is
                // raised. A failing last call leaves its slot unchanged and is retried on the next
                // delta.
                if (completedToolCall) {
                    throw new AgentException(ErrorCodeEnum.CODE_AGENT_TOOL_CALLS_EXCEPTION, exception.getMessage());
                }
                lastProcessException = new AgentException(ErrorCodeEnum.CODE_AGENT_TOOL_CALLS_EXCEPTION,
                    exception.getMessage());
            }
        }
        return processedOutputToolCalls;
    }

    private static ModelOutPut convertToolCall(ToolCallsEntity toolCallsEntity, boolean completed) {
        ModelOutPut functionModelOutPut = new ModelOutPut();
        functionModelOutPut.setType(ParsedChatResponse.OutputTypeEnum.FUNCTION_CALL.getValue());
        String functionName = toolCallsEntity.getFunction().getName();
        String arguments = toolCallsEntity.getFunction().getArguments();
        if (StringUtils.isNotBlank(arguments)) {
            if (!completed) {
                arguments = IncompleteJsonUtils.complete(arguments);
            }
            JSONObject resArguments = JSONObject.parseObject(arguments);
            functionModelOutPut.setArguments(resArguments);
        } else {
            // Blank or null arguments become an empty object rather than null.
            functionModelOutPut.setArguments(new JSONObject());
        }
        functionModelOutPut.setName(functionName);
        functionModelOutPut.setText("");
        functionModelOutPut.setId(toolCallsEntity.getId());

        return functionModelOutPut;
    }

    public Exception getLastProcessException() {
        return lastProcessException;
    }
}
