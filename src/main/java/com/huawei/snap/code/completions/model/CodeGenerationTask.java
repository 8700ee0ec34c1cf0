/*
 * Request payload describing one generation task: language, trigger mode, model version, prompts,
 * text above and below the cursor, extra context strings and the code mode. Lombok supplies the
 * accessors, and fastjson's SnakeCase naming renames the keys, so aboveText becomes above_text.
 */
package com.huawei.snap.code.completions.model;

import com.alibaba.fastjson.PropertyNamingStrategy;
import com.alibaba.fastjson.annotation.JSONType;

import lombok.Data;

@Data
@JSONType(naming = PropertyNamingStrategy.SnakeCase)
public class CodeGenerationTask {
    /**
     * 编程语言
     */
    private String language;

    /**
     * 触发方式
     */
    private String triggerMode;
    /**
     * 模型版本
     */
    private String version;

    /**
     * 任务指令
     */
    private String taskPrompt;

    /**
     * 用户指令
     */
    private String userPrompt;

    /**
     * 精炼后的用户指令
     */
    private String userPromptRefined;

    /**
     * 光标上文
     */
    private String aboveText;

    /**
     * 光标下文
     */
    private String belowText;

    /**
     * Sent as xl_context; the next two fields likewise become ut_context and api_ref.
     */
    private String xlContext;

    private String utContext;

    private String apiRef;

    /**
     * 代码模式
     */
    private CodeModeEnum codeMode;

}
