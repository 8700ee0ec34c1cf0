/*
 * Turns each streamed model delta into the response's output list and its process stages. process
 * feeds the delta to the aggregator and reads back the whole aggregated result so far. It then
 * rebuilds the text output, the reasoning stage and the tool-call outputs from that result, so
 * every call reflects the full stream rather than only the new piece. The tool-call processor
 * keeps its converted calls between calls, so one instance serves the consecutive deltas of one
 * stream.
 */
package com.huawei.snap.llm.postprocess;

import com.huawei.codeelf.common.model.ModelOutPut;
import com.huawei.codeelf.common.model.Stage;
import com.huawei.codeelf.common.util.I18nUtil;
import com.huawei.snap.chat.model.AgentStreamType;
import com.huawei.snap.chat.model.ChatStreamResponse;
import com.huawei.snap.llm.aggregation.AggregatedInferResult;
import com.huawei.snap.llm.aggregation.StreamInferResultAggregator;
import com.huawei.snap.llm.entity.Delta;
import com.huawei.snap.llm.entity.ToolCallsEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 流式输出的处理单元
 *
 */
public class InferResultProcessor {
    private final StreamInferResultAggregator aggregator;

    private final ToolCallPostProcessor toolCallPostProcessor = new ToolCallPostProcessor();

    private static final String STAGE_ZH = "理解问题";

    private static final String STAGE_EN = "Understanding the question";

    public InferResultProcessor(StreamInferResultAggregator aggregator) {
        this.aggregator = aggregator;
    }

    /**
     * 流式输出的完整处理流程
     *
     * @param response 封装的输出，type为stage+状态，包含过程stage完整态
     */
    public void process(ChatStreamResponse response, List<Stage> lastStage) {
        // 单条delta解析和语义聚合
        Delta delta = response.getDelta();
        aggregator.feed(delta);

        // 从聚合结果中构建当前所有的output
        AggregatedInferResult aggregatedInferResult = aggregator.current();
        List<ModelOutPut> output = new ArrayList<>();

        String content = aggregatedInferResult.getContent();
        ModelOutPut textParsedChatResponse = new ModelOutPut();
        textParsedChatResponse.setType("output_text");
        textParsedChatResponse.setText(content);
        output.add(textParsedChatResponse);

        // Stages are touched only while the model is still reasoning, meaning reasoning text is
        // present and no answer text has arrived yet. Once any content arrives, neither branch
        // runs and the response keeps whatever stages it already had. A null lastStage means no
        // stages were sent before, so a fresh list is created.
        if (lastStage == null && !aggregatedInferResult.getReasoningContent().isEmpty() && aggregatedInferResult.getContent().isEmpty()) {
            // 第一次构建过程输出
            List<Stage> stages = new ArrayList<>();
            buildStage(aggregatedInferResult, stages);
            response.setStages(stages);
            response.setType(AgentStreamType.STAGE.getType());
        } else if (!aggregatedInferResult.getReasoningContent().isEmpty() && aggregatedInferResult.getContent().isEmpty()) {
            // 再次或append进入过程输出
            boolean hasUnderstand = false;
            // Reaching this loop implies lastStage is non-null. The aggregated reasoning is the
            // whole text so far, so the children of an existing understanding stage are replaced
            // rather than appended to. Either language's label counts as a match.
            for (Stage stage: lastStage) {
                if (STAGE_ZH.equals(stage.getValue()) || STAGE_EN.equals(stage.getValue())) {
                    List<Stage> childStages = new ArrayList<>();
                    childStages.add(new Stage(aggregatedInferResult.getReasoningContent()));
                    stage.setStages(childStages);
                    hasUnderstand = true;
                    break;
                }
            }
            if (!hasUnderstand) {
                // No understanding stage exists yet, so one is appended to the caller's own list.
                buildStage(aggregatedInferResult, lastStage);
            }
            response.setStages(lastStage);
            response.setType(AgentStreamType.STAGE.getType());
        }

        List<ToolCallsEntity> toolCalls = aggregatedInferResult.getToolCalls();
        output.addAll(toolCallPostProcessor.process(toolCalls));

        response.setText(content);
        response.setOutput(output);
    }

    private void buildStage(AggregatedInferResult aggregatedInferResult, List<Stage> stages) {
        // Any chat language other than "zh" gets the English label.
        Stage childStage = new Stage(I18nUtil.getChatLanguage().equals("zh") ? STAGE_ZH : STAGE_EN);
        List<Stage> childStages = new ArrayList<>();
        childStages.add(new Stage(aggregatedInferResult.getReasoningContent()));
        childStage.setStages(childStages);
        stages.add(childStage);
    }
}
