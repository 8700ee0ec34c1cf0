/*
 * Carries one code completion request to the service as a Gson-serialized object. It holds the
 * text before and after the cursor, the language, the task type, the signature, the docstring, the
 * context and the retrieval options passed by the caller. The constructor adds the IDE type, IDE
 * version and plugin version, which it reads from PluginInfoUtils. Fields tagged with
 * SerializedName go out under snake_case keys, and the untagged ones go out under their Java field
 * names. Equality and hash rest only on the two cursor texts, so requests that differ in any other
 * field still compare equal.
 */
package com.huawei.snap.code.completions.model;

import com.google.gson.annotations.SerializedName;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.intellij.openapi.util.Pair;

import java.util.List;
import java.util.Objects;

import lombok.ToString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 代码补全请求参数
 * SubmitCompletionRequest
 */
@ToString
public class SubmitCompletionRequest {
    private static final Logger log = LoggerFactory.getLogger(SubmitCompletionRequest.class);
    @SerializedName("language")
    private String language;

    // 接入的ide类型
    @SerializedName("ide_type")
    private String ide_type;
    // 接入的ide版本号
    @SerializedName("ide_version")
    private String ide_version;
    // 插件版本
    @SerializedName("plugin_version")
    private String plugin_version;
    /**
     * Filled from the constructor's mode argument, the only parameter whose name differs from its
     * field.
     */
    @SerializedName("task_type")
    private String task_type;

    // 光标之前的代码内容
    @SerializedName("above_text")
    private String above_text;

    // 光标之后的代码内容
    @SerializedName("following_text")
    private String following_text;

    @SerializedName("signature")
    private String signature;

    @SerializedName("docstring")
    private String docstring;

    @SerializedName("context")
    private String context;

    /**
     * This field and the ones below have no SerializedName, so under Gson's default naming their
     * JSON keys are the field names as written, for example xlContext and isRetrievalOnly.
     */
    private String xlContext;
    private String taskPrompt;
    private String pathMarker;
    private boolean isRetrievalOnly;
    private String retrievalQuery;
    private String retrievalType;
    private List<String> postProcessStrategy;
    private String workspaceFilePath;

    /**
     * Parameters map to fields in order, except that mode lands in task_type. The IDE type, IDE
     * version and plugin version are not parameters; they are read from the running environment
     * each time a request is built.
     */
    public SubmitCompletionRequest(String language, String aboveText, String followingText, String mode, String signature, String docstring, String context, String xlContext, String taskPrompt, String pathMarker, boolean isRetrievalOnly, String retrievalQuery, String retrievalType, List<String> postProcessStrategy, String workspaceFilePath) {
        this.language = language;
        this.above_text = aboveText;
        this.following_text = followingText;
        this.task_type = mode;
        this.signature = signature;
        this.docstring = docstring;
        this.context = context;
        this.xlContext = xlContext;
        this.taskPrompt = taskPrompt;
        this.pathMarker = pathMarker;
        this.isRetrievalOnly = isRetrievalOnly;
        this.retrievalQuery = retrievalQuery;
        this.retrievalType = retrievalType;
        this.postProcessStrategy = postProcessStrategy;

        // ide类型与版本号由当前运行环境获取
        Pair<String, String> ideInfo = PluginInfoUtils.getIdeInfo();
        // The first element of the pair supplies the IDE type and the second supplies its version.
        this.ide_type = ideInfo.getFirst();
        this.ide_version = ideInfo.getSecond();
        // The plugin version gets a leading v, so a reported 1.2.0 is sent as v1.2.0.
        this.plugin_version = "v" + PluginInfoUtils.getPluginVersion();
        this.workspaceFilePath = workspaceFilePath;
    }

    /**
     * Only above_text and following_text decide equality, so two requests with the same
     * surrounding text but a different language or mode are equal. Objects.equals accepts null on
     * either side, and two nulls match.
     */
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        // Exact class comparison means an instance of a subclass never equals an instance of this
        // class.
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        SubmitCompletionRequest request = (SubmitCompletionRequest) object;
        return Objects.equals(above_text, request.above_text) &&
                Objects.equals(following_text, request.following_text);
    }

    /**
     * Hashes the same two fields that equals compares, which keeps the equals/hashCode contract.
     * Changing either text on a request already stored in a hash-based collection changes its hash
     * and can make it unfindable there.
     */
    public int hashCode() {
        return Objects.hash(above_text, following_text);
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * This setter and the two after it replace values the constructor derived from the
     * environment, and the new values are what gets serialized.
     */
    public void setIde_type(String ide_type) {
        this.ide_type = ide_type;
    }

    public void setIde_version(String ide_version) {
        this.ide_version = ide_version;
    }

    public void setPlugin_version(String plugin_version) {
        this.plugin_version = plugin_version;
    }

    public void setTask_type(String task_type) {
        this.task_type = task_type;
    }

    public void setAbove_text(String above_text) {
        this.above_text = above_text;
    }

    public void setFollowing_text(String following_text) {
        this.following_text = following_text;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setDocstring(String docstring) {
        this.docstring = docstring;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public void setXlContext(String xlContext) {
        this.xlContext = xlContext;
    }

    public void setTaskPrompt(String taskPrompt) {
        this.taskPrompt = taskPrompt;
    }

    public void setPathMarker(String pathMarker) {
        this.pathMarker = pathMarker;
    }

    /**
     * The setter and getter drop the field's is prefix, so the bean-style property is
     * retrievalOnly, while Gson writes the key isRetrievalOnly.
     */
    public void setRetrievalOnly(boolean isRetrievalOnly) {
        this.isRetrievalOnly = isRetrievalOnly;
    }

    public void setRetrievalQuery(String retrievalQuery) {
        this.retrievalQuery = retrievalQuery;
    }

    public void setRetrievalType(String retrievalType) {
        this.retrievalType = retrievalType;
    }

    public void setPostProcessStrategy(List<String> postProcessStrategy) {
        this.postProcessStrategy = postProcessStrategy;
    }

    public void setWorkspaceFilePath(String workspaceFilePath) {
        this.workspaceFilePath = workspaceFilePath;
    }

    public String getLanguage() {
        return this.language;
    }

    public String getIde_type() {
        return this.ide_type;
    }

    public String getIde_version() {
        return this.ide_version;
    }

    public String getPlugin_version() {
        return this.plugin_version;
    }

    public String getTask_type() {
        return this.task_type;
    }

    public String getAbove_text() {
        return this.above_text;
    }

    public String getFollowing_text() {
        return this.following_text;
    }

    public String getSignature() {
        return this.signature;
    }

    public String getDocstring() {
        return this.docstring;
    }

    public String getContext() {
        return this.context;
    }

    public String getXlContext() {
        return this.xlContext;
    }

    public String getTaskPrompt() {
        return this.taskPrompt;
    }

    public String getPathMarker() {
        return this.pathMarker;
    }

    public boolean isRetrievalOnly() {
        return this.isRetrievalOnly;
    }

    public String getRetrievalQuery() {
        return this.retrievalQuery;
    }

    public String getRetrievalType() {
        return this.retrievalType;
    }

    public List<String> getPostProcessStrategy() {
        return this.postProcessStrategy;
    }

    public String getWorkspaceFilePath() {
        return this.workspaceFilePath;
    }
}
