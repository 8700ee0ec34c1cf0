/*
 * Project service that runs batch unit-test generation against the chat answer endpoint.
 * generateBatchUt starts a cancellable background task that picks a stream handler by language and
 * runs the inherited request template. It may then chain further rounds through extracted, driven
 * by the sub_task value of the first task parameter. initRequestParam builds the streaming POST,
 * and startAnswer sends it, passing a 2xx body to startInStream and routing other codes and I/O
 * errors to onFailed. generateRequest instead runs a single request with a handler the caller
 * supplies.
 */
package com.huawei.snap.chat.ut;

import com.alibaba.fastjson.JSONException;
import com.google.common.collect.ImmutableMap;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.AgentType;
import com.huawei.codeelf.common.util.HttpStatusCode;
import com.huawei.codeelf.common.util.OkHttpUtil;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.snap.chat.agent.codeagent.util.CodeHubProcessUtils;
import com.huawei.snap.chat.model.QuestionBodyData;
import com.huawei.utcore.common.i18n.I18nBundle;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.lang.reflect.InvocationTargetException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BatchUt Manager类
 */
public abstract class BatchUtManager extends BaseSseManager {
    private static final Logger log = LoggerFactory.getLogger(BatchUtManager.class);
    /**
     * isJs checks only whether the key is present, case-sensitively, so "ArkTS" does not match;
     * the Boolean values are never read.
     */
    public static final ImmutableMap<String, Boolean> LANGUAGE_MAP =
            ImmutableMap.of("arkts", true, "typescript", true, "javascript", true);

    /**
     * Static, so shared by the managers of every open project; it holds the first parameter map
     * removed in a C or C++ round, which a reflection round reuses and extends.
     */
    private static Map<String, Object> deduplicateMap = new HashMap<>();
    /**
     * Label written before each numbered test, followed directly by its number.
     */
    private static final String TEST_CASE = "//用例";

    /**
     * True from launching a background task until its request returns; cleared before extracted,
     * which may set it again by starting the next round.
     */
    private boolean isTaskRunning = false;

    public boolean isTaskRunning() {
        return isTaskRunning;
    }

    public BatchUtManager(@NotNull Project project) {
        super(project);
    }

    /**
     * 获取BatchUtManager
     *
     * @param project Project
     * @return BatchUtManager
     */
    public static BatchUtManager getInstance(@NotNull Project project) {
        return project.getService(BatchUtManager.class);
    }

    /**
     * 判断是否是js文件
     *
     * @param language 文件语言
     * @return Boolean
     */
    public static Boolean isJs(String language) {
        if (language == null) {
            return false;
        }

        return LANGUAGE_MAP.containsKey(language);
    }

    /**
     * 后台执行多个方法批量生成ut
     *
     * @param body QuestionBodyData
     */
    public void generateBatchUt(QuestionBodyData body) {
        // body lives on the instance, so a new call replaces the body of any round still running.
        this.body = body;
        List<Map<String, Object>> batchTaskParameters = body.getBatchTaskParameters();
        if (CollectionUtils.isEmpty(batchTaskParameters)) {
            info("batchTaskParameters is empty");
            isTaskRunning = false;
            return;
        }

        isTaskRunning = true;
        // The title comes from the bundle, and the true argument makes the task cancellable.
        ProgressManager.getInstance().run(new Task.Backgroundable(
                project, I18nBundle.message("ut.batch.method.generate.unit.test"), true, null) {
            // 后台任务执行内容
            @Override
            public void run(@NotNull ProgressIndicator indicator) {
                setHandler(indicator);
                // Only a failed reflective ArkTS load leaves the handler null, and the round then
                // ends without a request.
                if (handler == null) {
                    isTaskRunning = false;
                    return;
                }
                request();
                isTaskRunning = false;
                extracted();
            }
        });
    }

    private void setHandler(ProgressIndicator indicator) {
        String language = body.getLanguage();
        // C and C++ are checked first; any language that is neither C, C++ nor a JS-family
        // language gets the Java handler.
        if (!"cpp".equals(language) && !"c".equals(language)) {
            if (isJs(language)) {
                try {
                    // Loaded reflectively; if this fails the handler is cleared and the batch is
                    // not run.
                    handler = (StreamLineHandler)
                            Class.forName("com.huawei.snap.chat.ut.ArktsBatchUtLineHandler")
                                    .getDeclaredConstructor(Project.class, ProgressIndicator.class, QuestionBodyData.class)
                                    .newInstance(project, indicator, body);
                } catch (InstantiationException
                         | InvocationTargetException
                         | IllegalAccessException
                         | NoSuchMethodException
                         | ClassNotFoundException e) {
                    log.warn("Failed to get ArkTSUTActionHandler, e={}", e.getMessage());
                    handler = null;
                }
            } else {
                handler = new BatchUTLineHandler(project, indicator, body);
            }
        } else {
            handler = new CppBatchUTLineHandler(project, indicator, body);
        }
    }

    /**
     * 动态改变body内容和handler，手动触发方法批量生成ut
     *
     * @param body           QuestionBodyData
     * @param streamLineHandler ut action中的处理器
     */
    public void generateRequest(QuestionBodyData body, StreamLineHandler streamLineHandler) {
        // Unlike generateBatchUt, this runs on the calling thread, leaves isTaskRunning alone and
        // never chains further rounds.
        this.body = body;
        this.handler = streamLineHandler;
        request();
    }

    /**
     * 反思ut用到的持续生成函数
     */
    private void extracted() {
        // Reporting stays on only for the Java handler.
        if (!(this.handler instanceof BatchUTLineHandler)) {
            this.handler.setNeedDotting(false);
        }
        // The first parameter's sub_task picks the next step: deduplicate ends the chain,
        // reflection runs extractedLast with the saved map, and any other value goes to
        // extractedFirst.
        Map<String, Object> subTaskUt = body.getBatchTaskParameters().get(0);
        if (!"deduplicate".equals(subTaskUt.get("sub_task"))) {
            if ("reflection".equals(subTaskUt.get("sub_task"))) {
                extractedLast(deduplicateMap);
            } else {
                extractedFirst(subTaskUt);
            }
        }
    }

    // 用于重新调用ut接口的逻辑
    private void extractedFirst(Map<String, Object> subTaskUt) {
        // Only C and C++ chain a further round here. Example: with parameters P0, P1 and P2, P0 is
        // saved and removed, and P1 and P2 get last_generated_ut when a test is stored for their
        // branch text. The round then reruns with two parameters, and generateBatchUt stops the
        // chain once the list is empty.
        if ("cpp".equals(body.getLanguage()) ||
                "c".equals(body.getLanguage())) {
            if (!body.getBatchTaskParameters().isEmpty()) {
                // 保存首个任务参数，供后续反思阶段使用
                deduplicateMap = subTaskUt;
                body.getBatchTaskParameters().remove(0);
            }
            for (int i = 0; i < body.getBatchTaskParameters().size(); i++) {
                String branchInfo = body.getTaskParamStringByIndex(i, "source_method_branch_instruct");
                // CRLF is replaced first, so each real line break becomes a backslash-n pair and
                // the branch text is compared in escaped form; replacing LF first would leave a
                // stray carriage return.
                branchInfo =
                        branchInfo.replaceAll("\r\n", "\\\\r\\\\n").replaceAll("\n", "\\\\n");
                // 以分支信息查找已生成的用例
                if (StringUtils.isNotEmpty(branchInfo) &&
                        CppBatchUTLineHandler.test.containsKey(branchInfo)) {
                    String test = CppBatchUTLineHandler.test.get(branchInfo);
                    body.getBatchTaskParameters().get(i)
                            .put("last_generated_ut", test);
                }
            }
            generateBatchUt(this.body);
        }
    }

    private void extractedLast(Map<String, Object> subTaskUt) {
        // The list is cut down to the saved map alone, and general_ut and branch_ut are then
        // written into that same map.
        body.getBatchTaskParameters().clear();
        body.getBatchTaskParameters().add(subTaskUt);

        // 将通用用例转成字符串放到body的general_ut
        int num = 1;
        // num carries on across both sections: two generic tests and one branch test are numbered
        // 1 and 2 in general_ut and 3 in branch_ut.
        StringBuilder stringBuilder = new StringBuilder();
        for (String test : CppBatchUTLineHandler.getAllTestStringByPattern(CppBatchUTLineHandler.genericTest)) {
            stringBuilder.append(TEST_CASE).append(num++).append("\n").append(test)
                    .append("\n");
        }
        subTaskUt.put("general_ut", stringBuilder.toString());

        stringBuilder = new StringBuilder();
        for (String test : CppBatchUTLineHandler.branchTest) {
            stringBuilder.append(TEST_CASE).append(num++).append("\n").append(test)
                    .append("\n");
        }
        subTaskUt.put("branch_ut", stringBuilder.toString());

        generateBatchUt(this.body);
    }

    /**
     * StringBuilder构建
     *
     * @param testLines 文本块
     * @return StringBuilder
     */
    public static StringBuilder buildStringBuilder(String[] testLines) {
        StringBuilder sb = new StringBuilder();
        for (String line : testLines) {
            // Every line, the last one included, ends with the platform separator; an empty array
            // gives an empty builder.
            sb.append(line).append(System.lineSeparator());
        }
        return sb;
    }

    @Override
    public RequestParam initRequestParam() {
        // 请求url
        String answerUrl = TsBotServiceUtil.getChatGetAnswerUrl();
        // 请求头
        Map<String, String> headers = TsBotServiceUtil.getHeaders(body.isConfidential());
        headers.put("Agent-Type", AgentType.AGENT_CHAT.getType());
        // Asks for a server-sent event stream, which startInStream reads line by line.
        headers.put("Accept", "text/event-stream");
        headers.put("department", LoginService.getInstance().getEncodeUserDepart());
        // x-snap-zone is set to yellow or green according to TsBotServiceUtil.isYellowZone.
        headers.put("x-snap-zone", TsBotServiceUtil.isYellowZone() ? "yellow" : "green");
        // 增加“X-Remote-Origin-Url”请求头字段
        headers.put("X-Remote-Origin-Url", CodeHubProcessUtils.getGitUrl(project));

        RequestBody requestBody = OkHttpUtil.getRequestBody(body);
        return RequestParam.builder()
                .url(answerUrl)
                .headers(headers)
                .requestBody(requestBody)
                .timeout(0L)
                .build();
    }

    @Override
    protected void startAnswer(RequestParam param) {
        try {
            OkHttpUtil.postByFunc(
                    param.getUrl(),
                    param.getHeaders(),
                    param.getRequestBody(),
                    (responseBody, code, message) -> {
                        // Codes from SUCCESS up to but not including MULTIPLE_CHOICES count as
                        // success, and the reader and stream are closed once startInStream
                        // returns.
                        if (code >= HttpStatusCode.SUCCESS.getCode()
                                && code < HttpStatusCode.MULTIPLE_CHOICES.getCode()) {
                            try (InputStream inputStream = responseBody.byteStream();
                                 BufferedReader reader =
                                         new BufferedReader(
                                                 new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
                                startInStream(reader);
                            }
                        } else {
                            // The error body is read into the log message, and onFailed stops the
                            // handler.
                            onFailed(
                                    "Chat error when post request to ChatAgent: code={}, message={}, " + "responseBody={}",
                                    code,
                                    message,
                                    responseBody.string());
                        }
                    });
        } catch (SocketTimeoutException exception) {
            // SocketTimeoutException extends InterruptedIOException, so it must be caught first to
            // get its own message.
            onFailed("connection timed out: ", exception);
        } catch (InterruptedIOException exception) {
            onFailed("Request interrupted:", exception);
        } catch (IOException | JSONException exception) {
            // Other I/O errors, and JSON parse errors that reach this point, also stop the handler
            // through onFailed.
            onFailed("get answer error:{} {}", exception.getClass(), exception.getMessage());
        }
    }

    @Override
    String wrapLog(String msg) {
        return "[BatchUtManager] " + msg;
    }
}
