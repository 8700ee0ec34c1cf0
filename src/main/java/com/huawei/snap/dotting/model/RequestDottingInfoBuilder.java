/*
 * Lombok supplies a builder, setters and both constructors, so a record can be started with the
 * builder and filled in further while the request runs. Primitive times and counts read 0 until
 * set, while boxed fields such as totalTokens or the agent timing Longs stay null, which keeps
 * "never set" apart from zero. Of the reference fields only agentParams starts non-null, and
 * @Builder.Default keeps that true for instances made by the builder as well.
 */
package com.huawei.snap.dotting.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Everything collected about one chat, agent or code generation request while it runs (times,
 * tokens, output, context); {@link com.huawei.snap.dotting.DottingService#setRequestInfo} turns it into
 * the {@link RequestInfo} that is reported, and {@link com.huawei.snap.dotting.DottingUtil#getExtraParams}
 * into its extra parameters.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RequestDottingInfoBuilder {
    private String requestId;

    private String chatId;

    private String agentId;

    private String mode;

    private String language;

    private String gpt;

    private String cardType;

    private String inputContent;

    private String modelId;

    private String modelOutput;

    private String originModelOutput;

    private String outputLines;

    private String originOutputLines;

    private RequestStatusType requestStatus;

    /**
     * when the user sent the request
     */
    private long startTime;

    private long respStartTime;

    private long respEndTime;

    private long firstTokenTime;

    private long firstRenderTime;

    private long renderTime;

    private long triggerChatTime;

    private long triggerCodeGenerateTime;

    private int attemptNumber;

    private int completionTokens;

    private int promptTokens;

    /**
     * Boxed, unlike completionTokens and promptTokens, so an unset total is null rather than 0;
     * this class never derives it from the two counts.
     */
    private Integer totalTokens;

    private String prompt;

    private String promptId;

    private String personalPrompt;

    private String projectLevelPrompt;

    private String taskSource;

    private String genMode;

    private String ragFlywheel;

    private String extensionId;

    private String extensionVersion;

    private List<String> knowledgeAssetIds;

    /**
     * This flag and intentRecognition are tri-state: null when never set, otherwise true or false.
     */
    private Boolean w3Search;

    private Boolean intentRecognition;

    private JSONObject relatedQuestion;

    private String preParams;

    private String postParams;

    private String inlineChatQuestionType;

    private String putCardName;

    private JSONArray expertRules;

    private JSONArray globalContextList;

    /**
     * These four timings are Long, so each stays null until set, unlike the primitive long times
     * above that default to 0.
     */
    private Long codeAgentPreprocessTime;

    private Long agentCodeSearchTime;

    private Long inferFirstTokenTime;

    private Long inferTotalTime;

    private String userRoutingEnv;

    private boolean developerMode;

    private Boolean isTaskCompleted;

    private String replaceToolDiffResult;

    private String compileMessage;

    private String compileErrorCount;

    private String compileErrorCaseCount;

    /**
     * agent specific values (written file paths, whether the task ended, ...)
     */
    @Builder.Default
    private Map<String, Object> agentParams = new HashMap<>();
}
