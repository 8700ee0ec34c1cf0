package com.huawei.snap.code.completions;

import com.huawei.snap.code.request.LineInfo;
import com.huawei.snap.code.util.Cancellable;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

/**
 * Describes one completion or generation request at an editor position; it can be cancelled, and
 * background work checks isCancelled before going on.
 */
public interface EditorRequest extends Cancellable {
    /**
     * One sequence shared by all requests in the JVM; this interface only reads it, so it depends
     * on implementations to increment it for request ids.
     */
    AtomicInteger REQUEST_ID_SEQUENCE = new AtomicInteger();

    static int currentRequestId() {
        // Gives the last value handed out, which lets a caller tell whether its request id is
        // still the newest.
        return REQUEST_ID_SEQUENCE.get();
    }

    PsiFile getFile();

    @NotNull
    LineInfo getLineInfo();

    boolean equalsRequest(@NotNull EditorRequest request);

    @NotNull
    String getDocumentContent();

    /**
     * 获取项目实例
     *
     * @return 当前项目实例
     */
    @NotNull
    Project getProject();

    /**
     * 获取 InlineCompletion 的编辑器偏移量
     *
     * @return offset
     */
    int getOffset();

    /**
     * This is separate from getOffset, so the action tip does not have to sit at the inline
     * completion offset.
     */
    int getActionTipOffset();

    /**
     * 是否使用 Tab
     *
     * @return true 是，false 否
     */
    boolean isUseTabIndents();

    /**
     * 获取 tab 宽度
     *
     * @return 缩进空格数
     */
    int getTabWidth();
    /**
     * Compared with currentRequestId to tell when a request has gone stale.
     */
    int getRequestId();

    Disposable getDisposable();

    /**
     * This and the next three getters may return null; callers should not take them as always set.
     */
    String getCommentDoc();

    String getFunctionSignature();

    String getWhiteSpaceBeforeMethod();

    String getNewContent();

    /**
     * 是否是主动触发
     */
    boolean getProactivelyTrigger();

    /**
     * The set of allowed mode strings is not fixed by this interface.
     */
    String getMode();

    /**
     * above content
     */
    String getAboveText();

    /**
     * following content
     */
    String getFollowingText();

    /**
     * User-defined prompt template
     */
    String getUserDefinedPromptTemplate();

    /**
     * Whether to enable remote code snippet search.
     */
    boolean hasRemoteCodeSnippetSearchEnabled();

    /**
     * Whether retrieval only is enabled.
     */
    boolean hasRetrievalOnlyEnabled();

    /**
     * Whether to enable local code snippet search.
     */
    boolean hasLocalCodeSnippetSearchEnabled();

    /**
     * Whether to enable auto fix code.
     */
    boolean checkIfAutoFixEnabled();

    /**
     * Whether to enable the features of reformatting the generated snippet automatically.
     */
    boolean checkIfAutoReformatEnabled();

    /**
     * Parameters used for XL context extraction
     */
    List<String> getXlContextExtractionParas();

    /**
     * Trigger type of the complete request
     */
    String getTriggerType();
}
