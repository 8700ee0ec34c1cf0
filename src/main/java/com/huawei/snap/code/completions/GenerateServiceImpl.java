/*
 * Runs one code-generation request end to end. generateCode checks login, builds the question body
 * and resets the streaming parameters, then backgroundAnswerTask starts a cancellable IDE
 * background task. That task records the request in the CodeGenerationParams held by
 * SpiritCompletionService, sends telemetry on a pool thread, sets the repository URL on
 * RequestService and asks TsBotService for an answer. Each answer buffer is decoded in startAnswer
 * and streamed to the subscriber. Errors become IDE warnings, and a first timeout or IO failure is
 * retried once.
 */
package com.huawei.snap.code.completions;

import com.intellij.util.concurrency.AppExecutorUtil;
import com.huawei.codeelf.common.exception.TsBotException;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.QuestionBody;
import com.huawei.codeelf.common.model.TsBotRespErrorType;
import com.huawei.codeelf.common.otlp.OtlpContext;
import com.huawei.codeelf.common.otlp.OtlpUtil;
import com.huawei.codeelf.common.request.RequestService;
import com.huawei.codeelf.common.service.TsBotService;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.snap.chat.agent.codeagent.util.CodeHubProcessUtils;
import com.huawei.snap.chat.components.ChatInStreamParameters;
import com.huawei.snap.chat.service.OtlpService;
import com.huawei.snap.chat.util.ProjectExpertState;
import com.huawei.snap.code.completions.model.CodeGenerationParams;
import com.huawei.snap.code.completions.model.SubmitCompletionRequest;
import com.huawei.snap.code.util.CodeGenerationUtil;
import com.huawei.snap.code.util.EditorRequestUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Flow;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenerateServiceImpl implements GenerateService {
    private static final Logger log = LoggerFactory.getLogger(GenerateServiceImpl.class);

    /**
     * 调用代码生成接口生成代码
     *
     * @param editor 编辑器对象
     * @param bigModelReq 补全请求
     * @param editorRequest 编辑内容
     * @param subscriber inline代码结果展示订阅
     * @param parameters 流式生成参数
     */
    @Override
    public void generateCode(Editor editor, SubmitCompletionRequest bigModelReq, EditorRequest editorRequest, Flow.Subscriber<ReformatCompletion> subscriber, ChatInStreamParameters parameters) {
        Project project = editorRequest.getProject();
        // Without a login nothing is sent. The finished event is published so listeners stop
        // waiting, and a warning asks the user to log in. The return sits before the try, so the
        // finally block does not publish a second time.
        if (!LoginService.getInstance().isLogin()) {
            CodeGenerationUtil.publishCodeGenerationFinished();
            NotificationUtil.warnWithCodeGeneration(editorRequest.getProject(), I18nBundle.message("login.required"));
            return;
        }
        try {
            String language = EditorRequestUtil.getLanguage(editorRequest);
            QuestionBody questionBody = SpiritCompletionService.getInstance().createQuestionBody(editorRequest, language, bigModelReq);

            // 更新代码生成的响应开始时间
            parameters.respStartTime = System.currentTimeMillis();
            log.info("Code respStartTime is:{}", parameters.respStartTime);

            // 初始化生成结果，并设置语言信息
            parameters.codeGenerationResult = null;
            // Clears any result left in the parameters object before the new stream starts filling
            // it.
            parameters.language = language;

            // 启动后台代码生成任务
            backgroundAnswerTask(editor, editorRequest, subscriber, questionBody, parameters);
        } catch (ProcessCanceledException ex) {
            // This exception means the user cancelled, so only the inlay tip is closed and no
            // warning is shown.
            log.error("Code generation task cancelled");
            // code generation is cancelled by user.
            // No need to show the error message.
            SpiritCompletionService.getInstance().closeInlayTip(editor);
        } finally {
            // Runs on both the scheduled and the cancelled path, so each call that gets past the
            // login check publishes the finished event once.
            CodeGenerationUtil.publishCodeGenerationFinished();
        }
    }

    /**
     * Maps the error type carried by the exception to a localized warning. The default case uses
     * the exception's own message, or a generic failure text when that message is blank.
     */
    private static void handleTsBotException(EditorRequest editorRequest, TsBotException ex) {
        log.error(ex.getMessage(), ex);
        String message;
        TsBotRespErrorType tsBotRespErrorType = ex.getTsBotRespErrorType();
        switch (tsBotRespErrorType) {
            case INVALID_DOMAIN:
                message = I18nBundle.message("request.fail.check.romain");
                break;
            case INVALID_AUTHORIZATION:
                message = I18nBundle.message("not.authorized");
                break;
            case INVALID_WHITELIST:
                message = I18nBundle.message("request.fail.not.whitelist");
                break;
            case LIMITED_REQUEST:
                message = I18nBundle.message("request.limit");
                break;
            case TIMEOUT:
                message = I18nBundle.message("code.generation.request.timeout");
                break;
            default:
                message = StringUtils.isBlank(ex.getMessage()) ? I18nBundle.message("code.generation.request.fail") : ex.getMessage();
                break;
        }
        NotificationUtil.warnWithCodeGeneration(editorRequest.getProject(), message);
    }

    /**
     * Classifies a raw streaming error, checked in this order: unknown host, then timeout or
     * rate-limit status, then not whitelisted, then forbidden. A forbidden error is only logged
     * and shows no notification; any other error gets the generic failure warning.
     */
    private static void handleCompletionError(Throwable error, Project project) {
        if (error instanceof UnknownHostException) {
            NotificationUtil.warnWithCodeGeneration(project, I18nBundle.message("request.fail.check.romain"));
        } else if (error instanceof TimeoutException || TsBotServiceUtil.isLimitedStatusCode(error)) {
            NotificationUtil.warnWithCodeGeneration(project, I18nBundle.message("request.limit"));
        } else if (TsBotServiceUtil.isNotWhileList(error)) {
            NotificationUtil.warnWithCodeGeneration(project, I18nBundle.message("request.fail.not.whitelist"));
        } else if (TsBotServiceUtil.isForbidden(error)) {
            log.warn("handleCompletionError msg: {}", error.getMessage());
        } else {
            String message = I18nBundle.message("code.generation.request.fail");
            NotificationUtil.warnWithCodeGeneration(project, message);
        }

    }

    private void backgroundAnswerTask(Editor editor, EditorRequest editorRequest,
                                      Flow.Subscriber<ReformatCompletion> subscriber, QuestionBody questionBody, ChatInStreamParameters parameters) {
        Project project = editorRequest.getProject();
        ProgressManager.getInstance().run(new Task.Backgroundable(project, I18nBundle.message("code.generation.task.title"), true, null) {
            @Override
            public void run(@NotNull ProgressIndicator indicator) {
                indicator.setIndeterminate(false);
                // A request cancelled between scheduling and start sends nothing.
                if (editorRequest.isCancelled()) {
                    return;
                }

                // SpiritCompletionService holds one CodeGenerationParams. The first run creates
                // it, and later runs reset it in place with this request's body, editor, indicator
                // and subscriber.
                CodeGenerationParams codeGenerationParams = SpiritCompletionService.getInstance().getCodeGenerationParams();
                if (codeGenerationParams == null) {
                    SpiritCompletionService.getInstance()
                            .setCodeGenerationParams(new CodeGenerationParams(questionBody, editor, editorRequest, indicator, subscriber));
                } else {
                    SpiritCompletionService.getInstance().getCodeGenerationParams().reset(questionBody, editor, editorRequest, indicator, subscriber);
                }
                try {
                    AppExecutorUtil.getAppExecutorService().submit(() -> asyncUserPrompt(questionBody, project)
                    );

                    // 获取并设置项目的Git URL信息，用于后续代码生成
                    log.info("backgroundAnswerTask : start get project git url info");
                    // Prefers the URL cached by PromptStartupActivity. If that is still null, the
                    // URL is computed here on the task thread.
                    String projectGitUrl = ProjectExpertState.getInstance(project).getValue("projectGitUrl");
                    RequestService.getInstance().setGitUrl(projectGitUrl != null ? projectGitUrl : CodeHubProcessUtils.getGitUrl(project));
                    log.info("backgroundAnswerTask : end get project git url info");

                    // 启动代码生成并获取响应
                    AtomicBoolean needCheck = new AtomicBoolean(false);
                    getAnswer(indicator, needCheck);
                } catch (TsBotException ex) {
                    // A TsBotException thrown while sending closes the inlay tip, shows the mapped
                    // warning and cancels the indicator.
                    SpiritCompletionService.getInstance().closeInlayTip(editor);
                    handleTsBotException(editorRequest, ex);
                    indicator.cancel();
                }
            }

            // Sends the question with two callbacks: each answer buffer goes to startAnswer, and
            // each error goes to the retry logic below. The last argument is the retry flag read
            // at call time, so the first call passes false and the retry passes true.
            private void getAnswer(ProgressIndicator indicator, AtomicBoolean needchange) throws TsBotException {
                TsBotService.getInstance().getAnswer(editorRequest.getProject(), questionBody, message -> {
                    try {
                        startAnswer(message, editor, editorRequest, subscriber, indicator, parameters);
                    } catch (IOException ex) {
                        // An IO failure while reading one buffer ends the run: the tip is closed,
                        // a generic warning is shown and the indicator is cancelled.
                        log.error(ex.getMessage(), ex);
                        String errorMessage = I18nBundle.message("code.generation.request.fail");
                        SpiritCompletionService.getInstance().closeInlayTip(editor);
                        NotificationUtil.warnWithCodeGeneration(editorRequest.getProject(), errorMessage);
                        indicator.cancel();

                    }
                }, error -> {
                    // A TimeoutException or IOException on the first attempt sets the flag and
                    // calls getAnswer once more. Any other error, or any error while the flag is
                    // set, goes to handleError. For example, a timeout triggers a retry, and a
                    // second timeout clears the flag and is reported.
                    if (needchange.get()) {
                        needchange.set(false);
                        handleError(error, indicator);
                    } else {
                        if (!(error instanceof TimeoutException || error instanceof IOException)) {
                            handleError(error, indicator);
                        } else {
                            needchange.set(true);
                            try {
                                getAnswer(indicator, needchange);
                            } catch (TsBotException e) {
                                SpiritCompletionService.getInstance().closeInlayTip(editor);
                                handleTsBotException(editorRequest, e);
                                indicator.cancel();
                            }
                        }
                    }
                }, needchange.get());
            }

            // Cancels the indicator before showing the warning chosen by handleCompletionError.
            private void handleError(Throwable error, ProgressIndicator indicator) {
                log.error(error.getMessage());
                indicator.cancel();
                handleCompletionError(error, editorRequest.getProject());
            }
        });
    }

    /**
     * Starts a new telemetry span for this prompt and stores its trace and span ids on
     * TsBotServiceUtil as the current ids. The prompt text is sent empty and only its length is
     * recorded: above plus below text, so 120 and 30 characters give 150.
     */
    private void asyncUserPrompt(QuestionBody questionBody, Project project) {
        OtlpUtil.reCreateOpenTelemetry();
        OtlpContext userPrompt = new OtlpContext().span(String.format("%s-%s", OtlpUtil.getServiceComponent(), "Session"));
        String traceId = userPrompt.getTraceId();
        String spanId = userPrompt.getSpanId();
        TsBotServiceUtil.setCurrentSpanId(spanId);
        TsBotServiceUtil.setCurrentTraceId(traceId);
        AttributesBuilder build =
                io.opentelemetry.api.common.Attributes.builder().put("prompt", "").put("prompt_length", questionBody.getAbove_text().length() + questionBody.getBelow_text().length()).put("service.function", "generate").put("prompt_id", traceId).put("auth_type", "").put("language_type", questionBody.getLanguage());
        userPrompt.attributes(build);
        OtlpService.instance(project.getProjectFilePath()).userPrompt("user_prompt", userPrompt);
    }


    /**
     * Decodes one answer buffer as UTF-8 and hands a line reader over it to
     * SpiritCompletionService.startInStream. The reader is closed as soon as startInStream
     * returns.
     */
    private void startAnswer(@NotNull ByteBuffer message, Editor editor, EditorRequest editorRequest,
                             Flow.Subscriber<ReformatCompletion> subscriber, ProgressIndicator indicator, ChatInStreamParameters parameters) throws IOException {
        log.info("start code generation");
        // This check runs for each buffer, so buffers that arrive after cancellation are dropped.
        if (editorRequest.isCancelled()) {
            // 请求已取消，直接返回
            return;
        }
        try (InputStream inputStream = new ByteArrayInputStream(message.array());
             BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            // 进行inStream
            SpiritCompletionService.getInstance().startInStream(reader, editor, editorRequest, subscriber, indicator, parameters);

        }
    }

    /**
     * Returns a new empty map on each call, so this implementation adds no post-processing
     * parameters.
     */
    @Override
    public Map<String, Object> buildPostprocessParameterMapping() {
        return new HashMap<>();
    }
}
