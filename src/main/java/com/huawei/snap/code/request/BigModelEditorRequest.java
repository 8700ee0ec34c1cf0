/*
 * Holds one code-completion request: the editor state and prompt options passed at construction,
 * exposed through EditorRequest getters. Each instance gets a fresh id from the shared RequestId
 * counter and a creation timestamp, and requests are matched by id alone. cancel sets a volatile
 * flag that other threads read through isCancelled, closes the code-generation streaming
 * connection for the project, and disposes the request through Disposer. Because the request is
 * its own Disposable, anything registered under it is disposed on cancellation too.
 */
package com.huawei.snap.code.request;

import com.huawei.codeelf.common.request.RequestId;
import com.huawei.codeelf.common.request.RequestService;
import com.huawei.snap.code.completions.EditorRequest;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiFile;

import java.util.List;

import javax.annotation.concurrent.ThreadSafe;

import org.jetbrains.annotations.NotNull;

/**
 * The completion request.
 */
@ThreadSafe
public final class BigModelEditorRequest implements EditorRequest, Disposable {
    private static final Logger LOG = Logger.getInstance(BigModelEditorRequest.class);

    private final Project project;

    private final boolean useTabIndents;

    private final int tabWidth;

    /**
     * Unique per instance, taken from the shared RequestId counter in the constructor.
     */
    private final int requestId;

    private final String documentContent;

    private final int actionTipOffset;

    /**
     * Returned by getOffset, while actionTipOffset has its own getter.
     */
    private final int newLineOffset;

    @NotNull
    private final LineInfo lineInfo;

    /**
     * Creation time in epoch milliseconds, captured in the constructor.
     */
    private final long requestTimestamp;

    /**
     * Volatile, so a cancel on one thread is seen by another thread polling isCancelled.
     */
    private volatile boolean isCancelled;

    private final String commentDoc;

    private final PsiFile file;

    private final String functionSignature;

    private final String whiteSpaceBeforeMethod;

    private final String newContent;

    /**
     * This field and the ones below are not final but are assigned only in the constructor.
     */
    private boolean proactivelyTrigger;

    private String mode;

    private String aboveText;

    private String followingText;

    private String userDefinedPromptTemplate;

    private boolean isRemoteCodeSnippetSearchEnabled;

    private boolean isRetrievalOnlyEnabled;

    private boolean isLocalCodeSnippetSearchEnabled;

    private boolean isAutoFixEnabled;

    private boolean isAutoReformatEnabled;

    /**
     * Stored as the caller's list, with no copy made here.
     */
    private List<String> xlContextExtractionParas;

    private String triggerType;

    /**
     * Every argument is stored as given, and only the id and the timestamp are computed here.
     */
    public BigModelEditorRequest(@NotNull Project project, @NotNull PsiFile file,
                                 @NotNull String documentContent, final int actionTipOffset,
                                 int newLineOffset, @NotNull LineInfo lineInfo, final boolean useTabIndents,
                                 final int tabWidth, String commentDoc, String functionSignature,
                                 String whiteSpaceBeforeMethod,String newContent, boolean proactivelyTrigger,
                                 String mode,String aboveText,String followingText,String userDefinedPromptTemplate,
                                 boolean isRemoteCodeSnippetSearchEnabled, boolean isRetrievalOnlyEnabled,
                                 boolean isLocalCodeSnippetSearchEnabled, boolean isAutoFixEnabled,
                                 boolean isAutoReformatEnabled, List<String> xlContextExtractionParas,
                                 String triggerType) {
        this.file = file;
        this.requestTimestamp = System.currentTimeMillis();
        this.project = project;
        this.documentContent = documentContent;
        this.actionTipOffset = actionTipOffset;
        this.newLineOffset = newLineOffset;
        this.lineInfo = lineInfo;
        this.useTabIndents = useTabIndents;
        this.tabWidth = tabWidth;
        // incrementAndGet gives each new request a higher id than the previous one.
        this.requestId = RequestId.incrementAndGet();
        this.commentDoc = commentDoc;
        this.functionSignature = functionSignature;
        this.whiteSpaceBeforeMethod = whiteSpaceBeforeMethod;
        this.newContent = newContent;
        this.proactivelyTrigger = proactivelyTrigger;
        this.mode = mode;
        this.aboveText = aboveText;
        this.followingText = followingText;
        this.userDefinedPromptTemplate = userDefinedPromptTemplate;
        this.isRemoteCodeSnippetSearchEnabled = isRemoteCodeSnippetSearchEnabled;
        this.isRetrievalOnlyEnabled = isRetrievalOnlyEnabled;
        this.isLocalCodeSnippetSearchEnabled = isLocalCodeSnippetSearchEnabled;
        this.isAutoFixEnabled = isAutoFixEnabled;
        this.isAutoReformatEnabled = isAutoReformatEnabled;
        this.xlContextExtractionParas = xlContextExtractionParas;
        this.triggerType = triggerType;
    }

    @Override
    public PsiFile getFile() {
        return this.file;
    }

    @Override
    public Disposable getDisposable() {
        // Returning itself makes this request the parent disposable for work tied to it.
        return this;
    }

    @Override
    public void cancel() {
        // The flag is set before the connection is closed, so code that checks isCancelled already
        // sees the request as cancelled while the close runs.
        this.isCancelled = true;
        // The close call receives only the project, not this request or its id.
        RequestService.getInstance().closeSseClientForCodeGeneration(this.project);
        // Disposer.dispose calls dispose below and also disposes any children registered with this
        // request as parent.
        Disposer.dispose(this);
    }

    @Override
    public void dispose() {
        // Only logs, because the request itself holds no resources to release.
        LOG.debug("EditorRequest.dispose");
    }

    @Override
    public boolean equalsRequest(@NotNull final EditorRequest object) {
        // Compares ids only, so two separately created requests with identical content differ, for
        // example ids 7 and 8.
        return this.requestId == object.getRequestId();
    }

    @Override
    public Project getProject() {
        return this.project;
    }

    @Override
    public boolean isUseTabIndents() {
        return this.useTabIndents;
    }

    @Override
    public int getTabWidth() {
        return this.tabWidth;
    }

    @Override
    public int getRequestId() {
        return this.requestId;
    }

    @Override
    public String getDocumentContent() {
        return this.documentContent;
    }

    @Override
    public int getOffset() {
        // Reports the new-line offset, not the action-tip offset.
        return this.newLineOffset;
    }

    @Override
    public int getActionTipOffset() {
        return this.actionTipOffset;
    }


    @NotNull
    @Override
    public LineInfo getLineInfo() {
        return lineInfo;
    }

    @Override
    public String getCommentDoc() {
        return commentDoc;
    }

    @Override
    public String getFunctionSignature() {
        return functionSignature;
    }

    @Override
    public String getWhiteSpaceBeforeMethod() {
        return whiteSpaceBeforeMethod;
    }

    @Override
    public String getNewContent() {
        return newContent;
    }

    @Override
    public boolean isCancelled() {
        // Reads the volatile flag that cancel sets.
        return this.isCancelled;
    }

    @Override
    public boolean getProactivelyTrigger() {
        return this.proactivelyTrigger;
    }

    @Override
    public String getMode() {
        return this.mode;
    }

    @Override
    public String getAboveText() {
        return this.aboveText;
    }

    @Override
    public String getFollowingText() {
        return this.followingText;
    }

    @Override
    public String getUserDefinedPromptTemplate() {
        return this.userDefinedPromptTemplate;
    }

    @Override
    public boolean hasRemoteCodeSnippetSearchEnabled() {
        return this.isRemoteCodeSnippetSearchEnabled;
    }

    @Override
    public boolean hasRetrievalOnlyEnabled() {
        return this.isRetrievalOnlyEnabled;
    }

    @Override
    public boolean hasLocalCodeSnippetSearchEnabled() {
        return this.isLocalCodeSnippetSearchEnabled;
    }

    @Override
    public boolean checkIfAutoFixEnabled() {
        return this.isAutoFixEnabled;
    }

    @Override
    public boolean checkIfAutoReformatEnabled() {
        return this.isAutoReformatEnabled;
    }

    @Override
    public List<String> getXlContextExtractionParas() {
        // Returns the stored list itself, so a caller's later changes to it show through here.
        return this.xlContextExtractionParas;
    }

    @Override
    public String getTriggerType() {
        return this.triggerType;
    }



}
