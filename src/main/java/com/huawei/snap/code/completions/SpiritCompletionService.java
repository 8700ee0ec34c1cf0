/*
 * Defines the completion service contract, reached through the application service container, that
 * builds an editor request, gets model completions and delivers them as ReformatCompletion objects
 * to a Flow.Subscriber. Streaming output is read from a BufferedReader in startInStream, and
 * submitResult passes a finished or partial generation result on to the subscriber.
 */
package com.huawei.snap.code.completions;

import com.huawei.codeelf.common.model.QuestionBody;
import com.huawei.snap.chat.components.ChatInStreamParameters;
import com.huawei.snap.code.completions.model.CodeGenerationParams;
import com.huawei.snap.code.completions.model.SubmitCompletionRequest;
import com.huawei.snap.code.editor.PromptEditorUtil;
import com.huawei.snap.dotting.model.CodeGenerationResult;
import com.huawei.snap.dotting.model.RequestInfo;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.util.concurrency.annotations.RequiresEdt;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Flow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 补全服务
 */
public interface SpiritCompletionService {
    /**
     * 根据当前编辑器状态，创建编辑器请求对象
     * @param editor 编辑器
     * @param preLineEndOffset 前一行的结束位置
     * @param offset 当前位置
     * @param commentDoc 当前行的注释
     * @param signature 当前方法的签名
     * @param whiteSpaceBeforeMethod 方法空格
     * @param retrievedContext 检索到的上下文
     * @param proactivelyTrigger 是否主动触发
     * @param mode 编辑器文本模式
     * @param aboveText 上面的文本
     * @param followingText 下面的文本
     * @param userDefinedPromptTemplate 用户定义的提示模版
     * @param isRemoteCodeSnippetSearchEnabled 是否启用远程代码片段搜索
     * @param isRetrievalOnlyEnabled 是否启用仅检索
     * @param isLocalCodeSearchEnabled 是否启用本地代码搜索
     * @return 编辑器请求对象
     */
    @Nullable
    static EditorRequest create(Editor editor, int preLineEndOffset, int offset,
                                String commentDoc, String signature, String whiteSpaceBeforeMethod,
                                String retrievedContext, boolean proactivelyTrigger, String mode,
                                String aboveText,String followingText, String userDefinedPromptTemplate,
                                boolean isRemoteCodeSnippetSearchEnabled, boolean isRetrievalOnlyEnabled,
                                boolean isLocalCodeSearchEnabled, boolean isAutoFixEnabled, boolean isAutoReformatEnabled,
                                List<String> xlContextExtractionParas, String triggerType){
        // Passes every argument unchanged, in the same order, to
        // PromptEditorUtil.createEditorRequest and returns its result, which may be null.
        return PromptEditorUtil.createEditorRequest(editor, preLineEndOffset, offset, commentDoc, signature, whiteSpaceBeforeMethod, retrievedContext,
                proactivelyTrigger,mode, aboveText, followingText, userDefinedPromptTemplate, isRemoteCodeSnippetSearchEnabled,
                isRetrievalOnlyEnabled, isLocalCodeSearchEnabled, isAutoFixEnabled, isAutoReformatEnabled, xlContextExtractionParas, triggerType);
    }

    /**
     * 获取当前服务实例
     * @return 服务实例
     */
    static SpiritCompletionService getInstance() {
        // Gets the implementation registered with the platform at application level, not per
        // project.
        return ApplicationManager.getApplication().getService(SpiritCompletionService.class);
    }

    /**
     * 获取大模型的补全建议
     * @param editor 编辑器
     * @param request 编辑器请求
     * @param isAutoReformatEnabled 自动重构的启用状态
     * @param isLocalCodeSearchEnabled 是否执行本地扫描
     * @param subscriber 订阅者
     */
    @RequiresEdt
    void fetchBigModelCompletions(Editor editor, @NotNull EditorRequest request, boolean isAutoReformatEnabled,
                                  boolean isLocalCodeSearchEnabled, @NotNull Flow.Subscriber<ReformatCompletion> subscriber);

    /**
     * Code generation parameters are held by the service and read or replaced through this getter
     * and setter pair.
     */
    CodeGenerationParams getCodeGenerationParams();

    void setCodeGenerationParams(CodeGenerationParams codeGenerationParams);

    /**
     * Stores a generation result against the request it answered.
     */
    void cacheCodeGenerationResult(EditorRequest request, CodeGenerationResult codeGenerationResult);

    /**
     * Builds the request body from the editor request, the content and the submit parameters.
     */
    QuestionBody createQuestionBody(EditorRequest request, String content, SubmitCompletionRequest param);

    void startInStream(@NotNull BufferedReader bufferedReader, Editor editor, EditorRequest request,
                       Flow.Subscriber<ReformatCompletion> subscriber, ProgressIndicator indicator,
                       ChatInStreamParameters chatInStreamParameters) throws IOException;

    /**
     *
     * 关闭 inLayTip
     *
     * @param editor 当前打开的 editor
     */
    void closeInlayTip(Editor editor);

    /**
     * taskId, requestInfo and isGenerationDone match the fields that ReformatCompletion's longer
     * constructor stores, and isGenerationDone can also mark a partial result.
     */
    void submitResult(@NotNull EditorRequest request,
                      @NotNull Flow.Subscriber<ReformatCompletion> subscriber,
                      CodeGenerationResult codeGenerationResult,
                      int taskId, RequestInfo requestInfo, boolean isGenerationDone);
}
