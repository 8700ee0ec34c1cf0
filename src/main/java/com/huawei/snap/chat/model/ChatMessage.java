/*
 * Holds one chat message that is exchanged as JSON. Each field carries a fastjson JSONField
 * annotation that binds it to an explicit key, and that key often differs from the Java name.
 * Lombok generates the constructors, builder, accessors, equals, hashCode and toString, so the
 * class has no logic of its own. Parts of the payload without a fixed shape stay as maps,
 * JSONObject, JSONArray or plain Object.
 */
package com.huawei.snap.chat.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.huawei.codeelf.common.model.ModelOutPut;
import com.huawei.codeelf.common.model.Stage;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;

/**
 * Every field is a parameter of the generated all-args constructor, so adding or reordering fields
 * changes that constructor's positional parameter order.
 */
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Data
public class ChatMessage {
    /**
     * lastTaskParameters and taskParameters are separate maps under separate keys, and nothing
     * here copies one into the other.
     */
    @JSONField(name = "lastTaskParameters")
    private Map<String, Object> lastTaskParameters;
    @JSONField(name = "parentId")
    private String parentId;
    @JSONField(name = "inline")
    private boolean inline;
    @JSONField(name = "type")
    private String type;
    @JSONField(name = "taskValue")
    private Map<String, Object> taskValue;
    /**
     * The JSON key is the singular "stage", even though the field holds a list.
     */
    @JSONField(name = "stage")
    private List<Stage> stages;
    /**
     * Stored as a raw JSONArray under the key "references", so its elements are not bound to any
     * type here.
     */
    @JSONField(name = "references")
    private JSONArray ragReferences;
    @JSONField(name = "relatedQuestionAnswer")
    private List<String> relatedQuestionAnswer;
    @JSONField(name = "title")
    private String title;
    @JSONField(name = "cmdResult")
    private String cmdResult;
    @JSONField(name = "cmdStatus")
    private String cmdStatus;
    @JSONField(name = "compressMessage")
    private String compressMessage;
    /**
     * Lombok keeps the prefix for Boolean wrappers, giving getIsRagChat. Primitive booleans such
     * as isSlash lose it and get isSlash and setSlash. A null value here stays distinct from
     * false.
     */
    @JSONField(name = "isRagChat")
    private Boolean isRagChat;
    @JSONField(name = "moduleInfo")
    private Map<String, Object> moduleInfo;
    @JSONField(name = "ifShow")
    private Boolean ifShow;
    @JSONField(name = "value")
    private String value;
    @JSONField(name = "errorInfo")
    private JSONObject errorInfo;
    // 对话id
    @JSONField(name = "id")
    private String answerId;
    /**
     * mcp等场景，停止后重新输出进度时使用的id
     */
    @JSONField(name = "answerId")
    private String mcpAnswerId;

    /**
     * The two id fields just above have crossed names: the key "id" fills answerId, while the key
     * "answerId" fills mcpAnswerId. chatId is also separate from tmpChatId and selfChatId further
     * down.
     */
    @JSONField(name = "chatId")
    private String chatId;

    //选择的智能体id
    @JSONField(name = "agentId")
    private String agentId;

    //是否agent命令对话
    @JSONField(name = "isSlash")
    private boolean isSlash;

    //用户自定义信息
    @JSONField(name = "custom_extra_info")
    private JSONObject customExtraInfo;

    //快速操作action类型
    @JSONField(name = "action")
    private Integer action;

    //文字描述关联上下文的代码
    @JSONField(name = "question")
    private Object question;
    //重新生成
    @JSONField(name = "reAnswer")
    private Boolean reAnswer;

    //源代码
    @JSONField(name = "code")
    private String code;
    // 片段代码
    @JSONField(name = "debug_code")
    private String debugCode;

    //源文件路径
    @JSONField(name = "sourceFilePath")
    private String sourceFilePath;

    //标识成功或失败
    @JSONField(name = "success")
    private boolean success;

    /**
     * defaultValue is only a fastjson annotation attribute. The field has no Java initializer, so
     * the builder and the no-arg constructor leave hideOpts false.
     */
    @JSONField(name = "hideOpts", defaultValue = "false")
    private boolean hideOpts;

    /**
     * As with hideOpts, the "chat" default does not reach objects built in Java, so menuTask
     * starts as null there.
     */
    @JSONField(name = "menuTask", defaultValue = "chat")
    private String menuTask;

    @JSONField(name = "language")
    private String language;

    @JSONField(name = "message")
    private String message;

    @JSONField(name = "taskParameters")
    private Map<String, Object> taskParameters;

    @JSONField(name = "masterBody")
    private Map<String, Object> masterBody;


    @JSONField(name = "extension_id")
    private String extensionId;

    @JSONField(name = "extension_version")
    private String extensionVersion;


    /**
     * Unlike the other fields, preParams and postParams are public, so code can set them directly
     * as well as through the Lombok accessors.
     */
    @JSONField(name = "pre_params")
    public String preParams;

    @JSONField(name = "post_params")
    public String postParams;

    @JSONField(name = "opType")
    private String opType;

    @JSONField(name = "hideAnswerBtn")
    private boolean hideAnswerBtn;

    @JSONField(name = "hideCopy")
    private boolean hideCopy;

    @JSONField(name = "hideShare")
    private boolean hideShare;

    /**
     * The key "cls" fills className, while the key "className" fills xtsClassName further down.
     * Keep the two apart when mapping.
     */
    @JSONField(name = "cls")
    private String className;

    /**
     * Primitive int, so an attempt that was never set reads as 0.
     */
    @JSONField(name = "attempt")
    private int attempt;

    //优化方式
    @JSONField(name = "taskSource")
    private Object taskSource;

    /**
     * The unit-test fields mix snake_case and camelCase keys. utSingleClick below has no
     * JSONField, so its key falls back to fastjson's default naming.
     */
    @JSONField(name = "mock_framework")
    private String utMockFramework;

    //单击，非拖选
    private boolean utSingleClick;

    //测试文件路径
    @JSONField(name = "test_FilePath")
    private String utTestFilePath;

    //已有测试用例
    @JSONField(name = "test_code")
    private String testCode;

    //待测试代码
    @JSONField(name = "source_file_code")
    private String sourceFileCode;

    //code test status变更
    @JSONField(name = "status")
    private String status;

    /**
     * This nested object has no JSONField either, so fastjson maps it under its default property
     * name.
     */
    private DottingEntity collectionData;

    /**
     * The key is_confidential maps to a field named confidential, which gets the accessors
     * isConfidential and setConfidential.
     */
    @JSONField(name = "is_confidential")
    private boolean confidential;

    @JSONField(name = "workspace_context")
    private String workspaceContext;

    @JSONField(name = "xtsGenerate")
    private boolean xtsGenerate;

    /**
     * Lombok strips the prefix from this primitive boolean, so its accessors are isDeveloperMode
     * and setDeveloperMode.
     */
    @JSONField(name = "is_developer_mode")
    private boolean isDeveloperMode;

    @JSONField(name = "prompt")
    private String prompt;

    @JSONField(name = "above_text")
    private String aboveText;

    @JSONField(name = "below_text")
    private String belowText;

    @JSONField(name = "changePromptVector")
    private String changePromptVector;

    @JSONField(name = "parametersDefinition")
    private String parametersDefinition;

    @JSONField(name = "fileName")
    private String fileName;

    @JSONField(name = "className")
    private String xtsClassName;

    @JSONField(name = "filePath")
    private String filePath;

    @JSONField(name = "absolutePath")
    private String absolutePath;

    @JSONField(name = "startLine")
    private Integer startLine;

    @JSONField(name = "endLine")
    private Integer endLine;

    @JSONField(name = "isModelAutoSwitched")
    private boolean isModelAutoSwitched;

    @JSONField(name = "realModelId")
    private String realModelId;

    @JSONField(name = "modelName")
    private String modelName;

    @JSONField(name = "modelId")
    private String modelId;

    @JSONField(name = "output")
    private List<ModelOutPut> output;

    /**
     * Integer rather than int, so null marks a token count that was never reported, not a count of
     * zero.
     */
    @JSONField(name = "total_tokens")
    private Integer totalTokens;

    //是否压缩
    @JSONField(name = "isCompress")
    private boolean isCompress;

    @JSONField(name = "promptCommandName")
    private String promptCommandName;

    // prompt优化功能的contextId
    @JSONField(name = "context_id")
    private String contextId;

    //原始消息id
    @JSONField(name = "responseMessageId")
    private String responseMessageId;

    //提示词操作：optType
    @JSONField(name = "optType")
    private String optType;

    //是否提问优化
    @JSONField(name = "queryOptimize")
    private boolean queryOptimize;

    //是否悬浮窗 是否静默，false表示悬浮窗
    @JSONField(name = "isQueue")
    private String isQueue;

    // 场景：新窗口加载历史会话，标识当前顶部tab的值（即原始ChatId，ConversationEntity.getChatId）
    @JSONField(name = "tmpChatId")
    private String tmpChatId;

    /**
     * Boolean wrapper, so it has three states: true, false, or null when unset.
     */
    @JSONField(name = "isDelta")
    private Boolean isDelta;

    // 当前所属窗口的ChatId，后端使用
    @JSONField(name = "selfChatId")
    private String selfChatId;

    //脱敏
    @JSONField(name = "desensitizeHint")
    private String desensitizeHint;

}
