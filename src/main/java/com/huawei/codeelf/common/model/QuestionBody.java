/*
 * Holds a request body that fastjson reads from and writes to JSON: each @JSONField sets the key
 * for its field, and Lombok's @Data supplies accessors, equals, hashCode and toString. Nothing
 * here checks that any key is present, so absent keys leave Java defaults: null for objects, and
 * false or 0 for primitives. isCompleteBlockTruncate is the exception and starts as true.
 * is_confidential is read when parsing but is left out when the object is serialized.
 */
package com.huawei.codeelf.common.model;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

import java.util.List;
import java.util.Map;

@Data
public class QuestionBody {
    @JSONField(name = "chat_id")
    private String chatId;

    @JSONField(name = "message")
    private String message;

    @JSONField(name = "question")
    private String question;

    @JSONField(name = "case")
    private String kcase;

    @JSONField(name = "user_type")
    private String userType;

    @JSONField(name = "user_id")
    private String userId;

    @JSONField(name = "language")
    private String language;

    @JSONField(name = "task", defaultValue = "chat")
    private String task;

    /**
     * Values keep the shapes fastjson parses them into, so nested objects and arrays arrive as map
     * and list types rather than typed beans.
     */
    @JSONField(name = "task_parameters")
    private Map<String, Object> taskParameters;

    /* Completion record */
    @JSONField(name = "file_path")
    private String file_path;

    @JSONField(name = "above_text")
    private String above_text;

    @JSONField(name = "below_text")
    private String below_text;

    @JSONField(name = "request_type")
    private String request_type;

    @JSONField(name = "trigger_type")
    private String trigger_type;

    @JSONField(name = "trigger_mode")
    private String trigger_mode;

    @JSONField(name = "generation_length")
    private String generation_length;

    @JSONField(name = "code_mode")
    private String code_mode;


    @JSONField(name = "ide_type")
    private String ide_type;

    @JSONField(name = "ide_version")
    private String ide_version;

    @JSONField(name = "plugin_version")
    private String plugin_version;

    /**
     * A wrapper type, so a request without retry leaves null here, which callers can tell apart
     * from an explicit 0.
     */
    @JSONField(name = "retry")
    private Integer retry;

    @JSONField(name = "xl_context")
    private String xl_context;

    @JSONField(name = "model_id")
    private String model_id;

    @JSONField(name = "ut_context")
    private String ut_context;

    @JSONField(name = "topN")
    private String topN;

    @JSONField(name = "api_ref")
    private String api_ref;


    /* 扩展字段 - master端请求json体 */
    @JSONField(name = "master_body")
    private String masterBody;

    /* 扩展字段 - 该问题是否涉密 */
    @JSONField(name = "is_confidential", serialize = false)
    private boolean confidential;

    /* 扩展字段 - 检索 */
    @JSONField(name = "knowledge_ids")
    private List<String> knowledgeIds;

    @JSONField(name = "is_retrieval_only")
    private boolean isRetrievalOnly;

    @JSONField(name = "retrieval_query")
    private String retrievalQuery;

    @JSONField(name = "retrieval_type")
    private String retrievalType;

    // 是否返回完整的块，默认返回，false的话则truncate
    @JSONField(name = "is_complete_block_truncate")
    private Boolean isCompleteBlockTruncate = true;

    @JSONField(name = "post_process_strategy")
    private List<String> postProcessStrategy;


    /* 是否是IDE自定义Prompt调用 */
    @JSONField(name = "is_developer_mode")
    private boolean isDeveloperMode;

    @JSONField(name = "prompt")
    private String prompt;

    @JSONField(name = "user_prompt")
    private String userPrompt;

    // 存在打开的文件路径
    @JSONField(name = "workspace_file_paths")
    private String workspaceFilePaths;

    // ide透传字段，标识是否支持代码编辑建议
    @JSONField(name = "support_edit_suggestion")
    private boolean supportEditSuggestion;


    private int attempt;
}
