/*
 * Generates unit tests for a queue of methods, one entry per call, each as a server-sent-event
 * chat request run in an IntelliJ background task. Callers fill methodsInfo, and each generateUt
 * call takes the entry at index. It turns that method into a QuestionBodyData through
 * PreProcessUtil context parsing, stores it in the shared body field, and starts a task that
 * installs a DirUTLineHandler and calls request(). initRequestParam builds the URL, headers and
 * JSON body from that shared body, and startAnswer posts it and feeds a successful response stream
 * to startInStream. index moves only through incrementIndex, and resetData rewinds it.
 */
package com.huawei.snap.chat.ut;

import com.alibaba.fastjson.JSONException;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.AgentType;
import com.huawei.codeelf.common.util.HttpStatusCode;
import com.huawei.codeelf.common.util.OkHttpUtil;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.snap.chat.agent.codeagent.util.CodeHubProcessUtils;
import com.huawei.snap.chat.model.MenuTaskEnum;
import com.huawei.snap.chat.model.QuestionBodyData;
import com.huawei.snap.chat.util.ChatMessageUtil;
import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.common.i18n.I18nBundle;
import com.huawei.utcore.common.utils.Constant;
import com.huawei.utcore.java.bean.ContextInfo;
import com.huawei.utcore.java.utils.PreProcessUtil;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiMethod;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DirUtManager extends BaseSseManager {
    private static final Logger log = LoggerFactory.getLogger(DirUtManager.class);
    /**
     * True from the moment generateUt launches a background task until resetData runs or an entry
     * yields no task parameters; read through isTaskRunning().
     */
    private boolean isTaskRunning = false;
    /**
     * Queue of methods to process, one map per entry. getBodyData uses only the first key of each
     * map, so each entry is expected to hold one method with its options such as test_framework,
     * mock_framework and test_FilePath.
     */
    public List<Map<PsiMethod, Map<String, Object>>> methodsInfo = new ArrayList<>();
    /**
     * Position of the entry the next generateUt call processes; only incrementIndex and resetData
     * change it.
     */
    public int index = 0;

    public void incrementIndex() {
        index++;
    }

    /**
     * Clears the list object itself, so a list handed in through setMethodsInfo is emptied for its
     * caller too.
     */
    public void resetData() {
        index = 0;
        methodsInfo.clear();
        isTaskRunning = false;
    }

    /**
     * Resolved as an IntelliJ project service registered under the DirUtManager class.
     */
    public static DirUtManager getInstance(@NotNull Project project) {
        return project.getService(DirUtManager.class);
    }

    public DirUtManager(@NotNull Project project) {
        super(project);
    }

    public void generateUt() {
        // Past the end of the queue, for example index 3 with three entries, the whole run is
        // reset instead of sending a request.
        if (index >= methodsInfo.size()) {
            resetData();
            return;
        }

        Map<PsiMethod, Map<String, Object>> methodInfo = methodsInfo.get(index);
        QuestionBodyData body = getBodyData(methodInfo);
        // 赋值成员变量，会在request()使用
        this.body = body;
        List<Map<String, Object>> methodInfos = body.getBatchTaskParameters();
        // An entry with no task parameters stops the run without resetting index or clearing the
        // queue.
        if (CollectionUtils.isEmpty(methodInfos)) {
            info("methodInfos is empty");
            isTaskRunning = false;
            return;
        }
        isTaskRunning = true;

        // The title ends with a 1-based counter: index 0 of 3 entries gives the bundle message
        // followed by 1/3.
        String title = I18nBundle.message("ut.batch.method.generate.unit.test") + (index + 1) + "/" + methodsInfo.size();
        // The true argument makes the background task cancellable from the progress UI.
        ProgressManager.getInstance().run(new Task.Backgroundable(project, title, true, null) {
            @Override
            public void run(@NotNull ProgressIndicator indicator) {
                try {
                    // The handler must be built before request() because it captures this task's
                    // indicator and the body set above.
                    setHandler(indicator);
                    request();
                } catch (Exception exception) {
                    resetData();
                }
            }
        });
    }

    /**
     * Builds a single-parameter UT question for the entry's first method; an empty entry map fails
     * at keys.get(0).
     */
    @NotNull
    private static QuestionBodyData getBodyData(Map<PsiMethod, Map<String, Object>> methodInfo) {
        List<Map<String, Object>> taskParameters = new ArrayList<>();
        List<PsiMethod> keys = new ArrayList<>(methodInfo.keySet());
        PsiMethod psiMethod = keys.get(0);
        Map<String, Object> methodInfoValue = methodInfo.get(psiMethod);
        // Missing options fall back to JUnit 4 and Mockito; a present value must already be the
        // enum type, or the cast throws.
        TestFrameworkEnum testFramework = methodInfoValue.get("test_framework") == null ? TestFrameworkEnum.JUNIT4 : (TestFrameworkEnum) methodInfoValue.get("test_framework");
        MockFrameworkEnum mockFramework = methodInfoValue.get("mock_framework") == null ? MockFrameworkEnum.MOCKITO : (MockFrameworkEnum) methodInfoValue.get("mock_framework");
        ContextInfo contextInfo = PreProcessUtil.parseContext(psiMethod, testFramework, mockFramework);
        String json = Constant.GSON.toJson(contextInfo);
        // ContextInfo is round-tripped through Gson JSON to get a plain map; Gson reads JSON
        // numbers in such a map as Double.
        Map<String, Object> taskParameter = Constant.GSON.fromJson(json, HashMap.class);
        // A test path that the parsed context does not provide is copied from the entry's own
        // options, which may itself be null.
        if (taskParameter.get("test_FilePath") == null) {
            taskParameter.put("test_FilePath", methodInfoValue.get("test_FilePath"));
        }
        taskParameters.add(taskParameter);

        // Links the parameter map back to its method; the map is used as a hash key only after its
        // last change above.
        Map<Map<String, Object>, PsiMethod> contextMapToPsiMethod = new HashMap<>();
        contextMapToPsiMethod.put(taskParameter, psiMethod);
        QuestionBodyData body = new QuestionBodyData();
        body.setAttempt(1);
        body.setQuestion("");
        body.setTask(MenuTaskEnum.UT.getType());
        body.setBatchTaskParameters(taskParameters);
        body.setTaskParameterToPsiMethod(contextMapToPsiMethod);
        body.setUserId(LoginService.getInstance().getId());
        body.setClient("IDE");
        body.setMasterBody(new HashMap<>());
        body.setTaskParameters(new HashMap<>());

        // The confidential flag decided here also selects the headers built in initRequestParam.
        body.setConfidential(ChatMessageUtil.kiaRepoCheck(psiMethod.getProject(),
                psiMethod.getContainingFile().getVirtualFile().getCanonicalPath()));
        return body;
    }

    private void setHandler(ProgressIndicator indicator) {
        handler = new DirUTLineHandler(project, indicator, body);
    }

    @Override
    public RequestParam initRequestParam() {
        String answerUrl = TsBotServiceUtil.getChatGetAnswerUrl();
        Map<String, String> headers = TsBotServiceUtil.getHeaders(body.isConfidential());
        headers.put("Agent-Type", AgentType.AGENT_CHAT.getType());
        headers.put("Accept", "text/event-stream");
        headers.put("department", LoginService.getInstance().getEncodeUserDepart());
        // The zone header is yellow or green depending on TsBotServiceUtil.isYellowZone().
        headers.put("x-snap-zone", TsBotServiceUtil.isYellowZone() ? "yellow" : "green");
        headers.put("X-Remote-Origin-Url", CodeHubProcessUtils.getGitUrl(project));
        RequestBody requestBody = OkHttpUtil.getRequestBody(body);
        return RequestParam.builder().url(answerUrl).headers(headers).requestBody(requestBody).timeout(0L).build();
    }

    @Override
    protected void startAnswer(RequestParam param) {
        try {
            OkHttpUtil.postByFunc(param.getUrl(), param.getHeaders(), param.getRequestBody(), (responseBody, code, message) -> {
                // Only status codes from SUCCESS up to, but not including, MULTIPLE_CHOICES are
                // streamed; any other code is reported together with the response text.
                if (code >= HttpStatusCode.SUCCESS.getCode() && code < HttpStatusCode.MULTIPLE_CHOICES.getCode()) {
                    // Both reader and stream are closed once startInStream returns or throws.
                    try (InputStream inputStream = responseBody.byteStream();
                         BufferedReader reader = new BufferedReader(
                                 new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
                        startInStream(reader);
                    }
                } else {
                    onFailed("Chat error when post request to ChatAgent: code={}, message={}, responseBody={}", code, message, responseBody.string());
                }
            });
        } catch (SocketTimeoutException socketTimeoutException) {
            // SocketTimeoutException is a subclass of InterruptedIOException, which is an
            // IOException, so these catches must stay in this order for timeouts and interruptions
            // to get their own messages.
            onFailed("connection timed out: ", socketTimeoutException);
        } catch (InterruptedIOException interruptedIOException) {
            onFailed("Request interrupted:", interruptedIOException);
        } catch (IOException | JSONException ioException) {
            onFailed("get answer error:{} {}", ioException.getClass(), ioException.getMessage());
        }
    }

    @Override
    String wrapLog(String msg) {
        return "[DirUtManager] " + msg;
    }

    public boolean isTaskRunning() {
        return this.isTaskRunning;
    }

    /**
     * Replaces the queue by reference and leaves index and the running flag unchanged.
     */
    public void setMethodsInfo(List<Map<PsiMethod, Map<String, Object>>> methodsInfo) {
        this.methodsInfo = methodsInfo;
    }
}
