/*
 * Request body for a chat or question call, serialized with fastjson. Each field's JSONField name
 * sets its JSON key. Fields marked serialize = false stay out of the output and carry editor-side
 * objects (PSI elements, collected paths, assert lists) with the request. Lombok generates the
 * accessors, builder and constructors, and the one hand-written method reads a string from a
 * chosen entry of the batch parameters.
 */
package com.huawei.snap.chat.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.annotation.JSONField;
import com.huawei.codeelf.common.model.KnowledgeContext;
import com.huawei.utcore.cxx.bean.CollectPathReturn;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMethod;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Builder relies on the all-args constructor, so both constructors are declared explicitly next to
 * it.
 */
@Data
@AllArgsConstructor
@Builder
@NoArgsConstructor
public class QuestionBodyData {
    // 会话ID
    @JSONField(name = "chat_id")
    private String chatId;

    // 父消息ID
    @JSONField(name = "parent_message_id")
    private String parentMessageId;

    // 问题
    @JSONField(name = "question")
    private String question;

    // 历史消息
    @JSONField(name = "messages")
    private JSONArray messages;

    /**
     * The JSON key is "case", a Java reserved word, so the field itself needs another name.
     */
    @JSONField(name = "case")
    private String kcase;

    @JSONField(name = "client")
    private String client;

    @JSONField(name = "triggerMode")
    private String triggerMode;

    @JSONField(name = "user_type")
    private String userType;

    @JSONField(name = "user_id")
    private String userId;

    @JSONField(name = "language")
    private String language;

    // 任务类型
    @JSONField(name = "task", defaultValue = "chat")
    private String task;

    /**
     * 是否返回增量响应
     */
    @JSONField(name = "is_delta_response")
    private Boolean isDeltaResponse;

    @JSONField(name = "task_parameters")
    private Map<String, Object> taskParameters;

    /**
     * Entries are read by position through getTaskParamStringByIndex.
     */
    @JSONField(name = "batch_task_parameters")
    private List<Map<String, Object>> batchTaskParameters;

    // 多个taskParameters和psiMethod的对应关系，key为taskParameters，值为psiMethod
    @JSONField(serialize = false)
    private Map<Map<String, Object>, PsiMethod> taskParameterToPsiMethod;

    @JSONField(name = "master_body")
    private Map<String, Object> masterBody;

    @JSONField(name = "model_id")
    private String modelId;

    /**
     * Excluded from serialization, so it travels with the object but is never sent.
     */
    @JSONField(serialize = false)
    private PsiElement function;

    /**
     * 是否是保护文件
     */
    @JSONField(name = "confidential", serialize = false)
    private boolean confidential;

    /**
     * 智能体ID
     */
    @JSONField(name = "agent_id")
    private String agentId;

    /**
     * 知识库信息
     */
    @JSONField(name = "knowledge_ids")
    private ArrayList<String> knowledgeIds;

    /**
     * 知识上下文
     */
    @JSONField(name = "knowledge_contexts")
    private ArrayList<KnowledgeContext> knowledgeContexts;

    /**
     * 标记是否为开发者模式
     */
    @JSONField(name = "is_developer_mode")
    private boolean isDeveloperMode;

    /**
     * 提示词
     */
    @JSONField(name = "prompt")
    private String prompt;

    /**
     * 用户输入的提示词
     */
    @JSONField(name = "user_prompt")
    private String userPrompt;

    /**
     * 查询优化
     */
    @JSONField(name = "query_optimize")
    private boolean queryOptimize;

    /**
     * 重试次数
     */
    private int attempt;

    /**
     * 方法与其分支指令的对应关系
     */
    @JSONField(serialize = false)
    private Map<String, String> sourceMethodBranchInstructs;

    /**
     * Not serialized; these path results are kept only alongside the request.
     */
    @JSONField(serialize = false)
    private List<CollectPathReturn> collectPathReturns;


    @JSONField(serialize = false)
    private JSONArray assertList;

    @JSONField(name = "context_id")
    private String contextId;


    /**
     * 获取taskparamString
     *
     * @param index index
     * @param key key
     * @return String
     */
    public String getTaskParamStringByIndex(int index, String key) {
        // Each guard must hold: a non-empty list, an index below the size, the key present, and a
        // String value. With two entries, index 2 fails the size check, and a value of Integer 5
        // fails the type check; both return "".
        if (CollectionUtils.isNotEmpty(batchTaskParameters) && batchTaskParameters.size() > index
            && batchTaskParameters.get(index).containsKey(key)
            && batchTaskParameters.get(index).get(key) instanceof String) {
            // The default here is never used, because the checks above already ensure a String
            // value is present.
            return (String) batchTaskParameters.get(index).getOrDefault(key, "");
        }
        // A missing entry, missing key, null value or non-String value all give "", so callers
        // cannot tell them from a stored empty string.
        return "";
    }
}
