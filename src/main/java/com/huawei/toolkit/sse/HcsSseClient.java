/*
 * Specialises the SSE client for HCS: every execution path runs on an IDE background task titled
 * by the caller or a default, and authenticates in one of two ways. It either signs with
 * credentials built by CommonUtil.initHcsCredential from the inherited credentialType, or, in the
 * token paths, puts an X-Auth-Token header into the collected headers before the shared doExecute
 * copies them onto the request. Unlike the base class, these overrides do not check login state or
 * an existing Authorization header before building credentials.
 */
package com.huawei.toolkit.sse;

import com.huawei.toolkit.helper.ProjectStructureHelper;
import com.huawei.toolkit.service.HcsService;
import com.huawei.toolkit.service.HcsThirdService;
import com.huawei.toolkit.state.HcsToolkitLoginState;
import com.huawei.toolkit.util.CommonUtil;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;

import java.nio.ByteBuffer;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class HcsSseClient extends SseClient {
    private static final String X_AUTH_TOKEN = "X-Auth-Token";

    public HcsSseClient(@NotNull String method, @NotNull String url) {
        super(method, url);
    }

    public HcsSseClient(@NotNull String method, @NotNull String url, @NotNull int requestTimeout) {
        super(method, url, requestTimeout);
    }

    public HcsSseClient(@NotNull String method, @NotNull String url, @NotNull int requestTimeout,
                        @NotNull int readTimeout) {
        super(method, url, requestTimeout, readTimeout);
    }

    @Override
    public void execute(@NotNull Consumer<ByteBuffer> callBack, @NotNull Consumer<Throwable> errorCallBack, String taskTitle) {
        // A null or empty title falls back to the default, and the task is created with
        // cancellation disabled, so it cannot be cancelled from the progress UI.
        String title = StringUtils.isEmpty(taskTitle) ? "SseClient execute..." : taskTitle;
        ProgressManager.getInstance().run(new Task.Backgroundable(ProjectStructureHelper.getLastFocusProject(), title, false, null) {
            @Override
            public void run(@NotNull ProgressIndicator indicator) {
                // Credentials are built inside the background task, so whatever initHcsCredential
                // does runs off the calling thread.
                doExecute(callBack, errorCallBack, CommonUtil.initHcsCredential(credentialType), indicator);
            }
        });
    }

    @Override
    public void executeWithToken(@NotNull Consumer<ByteBuffer> callBack, @NotNull Consumer<Throwable> errorCallBack, String taskTitle) {
        String title = StringUtils.isEmpty(taskTitle) ? "SseClient execute..." : taskTitle;
        ProgressManager.getInstance().run(new Task.Backgroundable(ProjectStructureHelper.getLastFocusProject(), title, false, null) {
            @Override
            public void run(@NotNull ProgressIndicator indicator) throws RuntimeException {
                // The token must be added before doExecute, because its beforeExecute step copies
                // collectHeaders onto the request; the null credential then skips AK/SK signing.
                addToken();
                doExecute(callBack, errorCallBack, null, indicator);
            }
        });
    }

    @Override
    public void executeWithHandler(@NotNull SseHandler handler, String taskTitle) {
        executeWithHandler(handler, taskTitle, false);
    }

    @Override
    public void executeWithHandler(@NotNull SseHandler handler, String taskTitle, boolean useToken) {
        String title = StringUtils.isEmpty(taskTitle) ? "SseClient execute..." : taskTitle;
        ProgressManager.getInstance().run(new Task.Backgroundable(ProjectStructureHelper.getLastFocusProject(), title, false, null) {
            @Override
            public void run(@NotNull ProgressIndicator indicator) {
                if (useToken) {
                    addToken();
                }
                // useToken picks exactly one scheme: the token header with no credential, or HCS
                // credential signing with no token.
                doExecute(handler, useToken ? null : CommonUtil.initHcsCredential(credentialType), indicator);
            }
        });
    }

    private void addToken() {
        // The token comes from the third-party login service when the login state prefers it,
        // otherwise from the regular HCS service; an empty token leaves the headers unchanged, so
        // the request goes out without X-Auth-Token.
        String authToken = HcsToolkitLoginState.getInstance().isUseThirdFirst()
                ? HcsThirdService.getInstance().getAuthToken()
                : HcsService.getInstance().getAuthToken();
        if (StringUtils.isNotEmpty(authToken)) {
            addHeader(X_AUTH_TOKEN, authToken);
        }
    }
}
