/*
 * Reviews one changed file of an IDE project by sending line ranges of its content to a remote
 * code-review service and posting the returned comments into the chat view. reviewChange chooses
 * the ranges: new files are cut into overlapping windows by createAllFileReviewTask, and modified
 * files get their inserted or changed lines from a line diff, batched by
 * getModifiedFileReviewTask. Each range becomes a Callable from createReviewTask, and
 * executeReviewTask runs them on a shared three-thread pool, then merges, deduplicates and sorts
 * the comments and sends question, answer and done messages. Before and after the run,
 * executeReviewTask checks that the chat id still matches and the chat is not done. Every request
 * goes through sendReview, which retries once after throttling, and its timing and outcome are
 * recorded through a telemetry builder.
 */
package com.huawei.snap.chat.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.github.difflib.DiffUtils;
import com.github.difflib.patch.AbstractDelta;
import com.github.difflib.patch.Chunk;
import com.github.difflib.patch.DeltaType;
import com.github.difflib.patch.Patch;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.AgentType;
import com.huawei.codeelf.common.util.FileUtil;
import com.huawei.codeelf.common.util.HttpStatusCode;
import com.huawei.codeelf.common.util.LanguageMapUtil;
import com.huawei.codeelf.common.util.OkHttpUtil;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.snap.chat.agent.codeagent.CodeAgentKernelService;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.components.ChatMessageService;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.MenuTaskEnum;
import com.huawei.snap.chat.model.QuestionBodyData;
import com.huawei.snap.chat.model.ResponseDoneMessage;
import com.huawei.snap.chat.model.review.ReviewComment;
import com.huawei.snap.chat.model.review.ReviewFeedback;
import com.huawei.snap.chat.util.ExcelUtil;
import com.huawei.snap.chat.util.PromptGPTsUtil;
import com.huawei.snap.dotting.DottingService;
import com.huawei.snap.dotting.model.RequestDottingInfoBuilder;
import com.huawei.snap.dotting.model.RequestInfo;
import com.huawei.snap.dotting.model.RequestStatusType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vcs.FileStatus;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ContentRevision;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import okhttp3.RequestBody;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetched per project through getInstance, but the executor and all constants are static, so every
 * project's reviews share the same three worker threads.
 */
public class ReviewService {

    private static final Logger log = LoggerFactory.getLogger(ReviewService.class);

    /**
     * Holds a single empty tag, so each line range yields exactly one task; every extra entry
     * would add one more task per range, each sending its entry as review_prompt_tag.
     */
    public static final List<String> REVIEW_TYPE_LIST = List.of(StringUtils.EMPTY);

    /**
     * Splits on LF or CRLF; a lone CR is not a separator, and String.split drops trailing empty
     * strings, so trailing blank lines are not counted.
     */
    private static final String LINE_SEPARATOR_REGEX = "\n|\r\n";

    /**
     * Line budget per request: the window size for new files and the most changed lines grouped
     * into one task for modified files.
     */
    private static final int MAX_LINE_NUMBER = 1000;

    /**
     * Matched case-sensitively and without a dot, so "Java" or ".java" counts as unsupported.
     */
    private static final Set<String> FILE_EXTENSIONS = Set.of("cpp", "c", "java", "ets", "ts", "py");

    /**
     * Three fixed threads with an unbounded queue, so extra tasks wait instead of being rejected.
     */
    private static final ExecutorService MULTI_PROMPT_THREAD_POOL = new ThreadPoolExecutor(3, 3,
            0, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

    /**
     * 1000 - 1000 / 5 = 800, the stride between new-file windows, which leaves a 200-line overlap
     * between neighbours.
     */
    private static final int START_LINE_NUMBER = MAX_LINE_NUMBER - (MAX_LINE_NUMBER / 5);

    /**
     * 5 * 60 * 1000 = 300000 ms read timeout passed to each review POST.
     */
    private static final int READ_TIMEOUT = 5 * 60 * 1000;

    /**
     * 60000 ms pause before the single retry after a throttling status.
     */
    private static final int THROTTLING_TIME = 60 * 1000;

    /**
     * 检查可以查询不可以的轮询最大次数
     */
    private static final int MAX_ATTEMPTS = 10;

    /**
     * 检查可以查询不可以的轮询时间
     */
    private static final long SLEEP_DURATION_MS = 2000;

    /**
     * Sent as the model id in every review body and also recorded in telemetry.
     */
    private static final String REVIEW_MODEL_ID = "ft:PanguCoder_L1.1:CbuPaaS:CbuPaaSCodeHub:1";

    /**
     * Resolves the per-project service instance, so the class must be registered as a project
     * service.
     */
    public static ReviewService getInstance(Project project) {
        return project.getService(ReviewService.class);
    }

    /**
     * 是否是不支持代码检视的文件
     *
     * @param fileExtension 文件扩展名称
     */
    public boolean isUnsupportedReviewFile(String fileExtension) {
        // A file without an extension gives null here and is therefore unsupported.
        return fileExtension == null || !FILE_EXTENSIONS.contains(fileExtension);
    }

    /**
     * 发送代码检视反馈
     *
     * @param project      项目信息
     * @param messageValue 反馈内容
     */
    public void sendReviewFeedback(@NotNull Project project, @NotNull String messageValue) {
        // Parses the webview's JSON and blanks the two comment fields in the details map, so their
        // values are not included in the body built below.
        ReviewFeedback reviewFeedback = JSON.parseObject(messageValue, ReviewFeedback.class);
        Map<String, Object> codeReviewDetails = reviewFeedback.getCodeReviewDetails();
        codeReviewDetails.put("user_comment", "");
        codeReviewDetails.put("default_comment", "");
        RequestBody requestBody = OkHttpUtil.getRequestBody(reviewFeedback);
        // When logged out, an error notification is shown and nothing is posted.
        if (!LoginService.getInstance().isLogin()) {
            // 提示用户进行登录
            ChatMessageManager.getInstance(project).notificationErrorMessage(null,
                    I18nBundle.message("login.required"),
                    I18nBundle.message("code.review.action.text"), true);
            return;
        }
        Map<String, String> headers = TsBotServiceUtil.getHeaders();
        // Uses the same Agent-Type header as review requests.
        headers.put("Agent-Type", AgentType.AGENT_REPO.getType());
        String url = TsBotServiceUtil.getCodeReviewFeedbackUrl();
        try {
            // The response is only used for logging; an IOException is logged and swallowed, so
            // callers get no signal of failure.
            Pair<Integer, String> response = OkHttpUtil.postWithCode(url, headers, requestBody);
            if ("Unauthorized".equals(response)) {
                log.error("Authentication failed: {}", response);
            }
        } catch (IOException e) {
            log.error("send review feedback comment failed", e);
        }
    }

    /**
     * 检视文件 ， 检视各种类型的文件
     */
    public List<ReviewComment> reviewChange(Project project, Change change, String myChatId) {
        // Without a virtual file there is nothing to read, so no task runs and no chat message is
        // posted.
        VirtualFile virtualFile = change.getVirtualFile();
        if (virtualFile == null) {
            log.info("Review Change file is null");
            return new ArrayList<>();
        }
        // Added files are reviewed in full; modified files only on their diff lines; every other
        // status returns an empty list without posting any message.
        if (change.getFileStatus() == FileStatus.ADDED) {
            List<Callable<List<ReviewComment>>> reviewTasks = createAllFileReviewTask(project, virtualFile);
            return executeReviewTask(project, virtualFile, reviewTasks, myChatId);
        } else if (change.getFileStatus() == FileStatus.MODIFIED) {
            String beforeContent = getContent(change.getBeforeRevision());
            String afterContent = getContent(change.getAfterRevision());
            // A missing revision or a VCS read error yields null, and the change is then skipped
            // silently.
            if (beforeContent == null || afterContent == null) {
                return new ArrayList<>();
            }
            // Diff target positions refer to afterContent, which is why afterContent is what the
            // tasks send.
            Patch<String> patch = compareContent(beforeContent, afterContent);
            List<Callable<List<ReviewComment>>> reviewTasks = getModifiedFileReviewTask(change, project, patch, afterContent);
            return executeReviewTask(project, virtualFile, reviewTasks, myChatId);
        }
        return new ArrayList<>();
    }

    /**
     * Groups the target ranges of insert and change deltas into batches whose line total stays
     * within MAX_LINE_NUMBER, and turns each batch into tasks over the whole new content. For
     * deltas of 600, 300 and 200 lines, 600 + 300 = 900 fits, 900 + 200 = 1100 does not, so the
     * first two form one batch and the 200-line delta starts the next. A single delta longer than
     * 1000 lines is still kept as one range.
     */
    private List<Callable<List<ReviewComment>>> getModifiedFileReviewTask(Change change, Project project,
            Patch<String> patch, String afterContent) {
        VirtualFile file = change.getVirtualFile();
        if (file == null) {
            return new ArrayList<>();
        }
        log.info("{} review start", file.getName());
        int totalReviewLines = 0;
        List<Map<String, Integer>> reviewLines = new ArrayList<>();
        List<Callable<List<ReviewComment>>> reviewTasks = new ArrayList<>();
        for (AbstractDelta<String> patchDelta : patch.getDeltas()) {
            DeltaType type = patchDelta.getType();
            // DELETE deltas have no lines in the new text and EQUAL deltas are unchanged, so
            // neither is reviewed.
            if (type != DeltaType.CHANGE && type != DeltaType.INSERT) {
                continue;
            }
            Chunk<String> target = patchDelta.getTarget();
            // Target position is the zero-based index in the after lines; it is turned into
            // 1-based inclusive bounds below, so position 9 with 3 lines gives start_line 10 and
            // end_line 12.
            int position = target.getPosition();
            List<String> lines = target.getLines();
            // The current batch is flushed before adding this delta would pass the budget.
            if (totalReviewLines + lines.size() > MAX_LINE_NUMBER) {
                reviewTasks.addAll(createDiffReviewTask(project, file, afterContent, reviewLines));
                // 已创建的任务仍持有旧列表，需换新列表
                reviewLines = new ArrayList<>();
                totalReviewLines = 0;
            }
            // Map.of gives an immutable two-key map, matching the shape used for new-file windows.
            reviewLines.add(Map.of("start_line", position + 1, "end_line", position + lines.size()));
            totalReviewLines += lines.size();
        }
        // Flushes the last batch; it runs even when no delta qualified, in which case tasks get an
        // empty review_lines list.
        reviewTasks.addAll(createDiffReviewTask(project, file, afterContent, reviewLines));
        return reviewTasks;
    }

    /**
     * Creates one task per entry of REVIEW_TYPE_LIST, all sharing the same reviewLines list passed
     * in, which is why the caller switches to a new list after each flush.
     */
    @NotNull
    private List<Callable<List<ReviewComment>>> createDiffReviewTask(Project project, VirtualFile file,
            String afterContent, List<Map<String, Integer>> reviewLines) {
        return REVIEW_TYPE_LIST.stream().map(
                        reviewPromptTag -> createReviewTask(project, file, afterContent, reviewLines, reviewPromptTag))
                .collect(Collectors.toList());
    }

    /**
     * 执行代码检视任务
     */
    public List<ReviewComment> executeReviewTask(Project project, VirtualFile file,
            List<Callable<List<ReviewComment>>> reviewTask, String myChatId) {
        // Stops before posting anything when the chat has moved on or is done, so results from an
        // older review are not mixed into a newer chat.
        ChatMessageManager chatMessageManager = ChatMessageManager.getInstance(project);
        // 检查当前对话情况
        if (!myChatId.equals(chatMessageManager.getMyChatId()) || chatMessageManager.isDone()) {
            return new ArrayList<>();
        }
        // 添加聊天记录
        ChatMessage questionChatMessage = getQuestionChatMessage(FileUtil.getRelativeFilePath(file, project));
        // Shows the project-relative file path as the question bubble.
        chatMessageManager.sendChatMessage(JSON.toJSONString(questionChatMessage), false, false);
        // The answer message is built now with the current chat id but sent only after the review
        // finishes.
        ChatMessage chatMessage = createResponseChatMessage(chatMessageManager.getMyChatId(), ChatMessagePostType.ADD_RESPONSE.getType());
        // 进行检视，获取检视结果
        List<ReviewComment> reviewComments = multiPromptReview(file, reviewTask).stream()
                .distinct()
                .sorted((o1, o2) -> o2.getLine() - o1.getLine())
                .collect(Collectors.toList());
        // When comments exist, an Excel file is written and the answer id is the request id of the
        // first, highest-line comment; otherwise a random 32-character dashless UUID is used.
        if (CollectionUtils.isNotEmpty(reviewComments)) {
            chatMessage.setValue(JSON.toJSONString(reviewComments));
            // 生成Excel文件
            ExcelUtil.writeCodeReviewExcel(project, reviewComments);
            chatMessage.setAnswerId(reviewComments.get(0).getRequestID());
        } else {
            chatMessage.setAnswerId(UUID.randomUUID().toString().replaceAll("-", ""));
            chatMessage.setValue(StringUtils.EMPTY);
        }
        // 发送消息到对话框
        if (myChatId.equals(chatMessageManager.getMyChatId()) && !chatMessageManager.isDone()) {
            log.info("file {} review result size is {}", file.getName(), reviewComments.size());
            chatMessageManager.sendChatMessage(JSON.toJSONString(chatMessage), false, false);
            sendResponseMessages(chatMessageManager, chatMessage.getAnswerId(), myChatId);
            return reviewComments;
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * invokeAll blocks until every task finishes, and its futures follow task order. An interrupt
     * during invokeAll returns no comments at all, while a failure in one future drops only that
     * task's comments. doReview catches IOExceptions itself, so ExecutionException here comes from
     * other runtime errors.
     */
    private List<ReviewComment> multiPromptReview(VirtualFile file, List<Callable<List<ReviewComment>>> reviewTasks) {
        List<ReviewComment> reviewComments = new ArrayList<>();
        List<Future<List<ReviewComment>>> futures;
        try {
            futures = MULTI_PROMPT_THREAD_POOL.invokeAll(reviewTasks);
        } catch (InterruptedException e) {
            log.error("{} review failed :", file.getName(), e);
            return reviewComments;
        }
        for (Future<List<ReviewComment>> future : futures) {
            try {
                List<ReviewComment> codeReviewComment = future.get();
                if (CollectionUtils.isNotEmpty(codeReviewComment)) {
                    reviewComments.addAll(codeReviewComment);
                }
            } catch (InterruptedException | ExecutionException e) {
                log.error("{} review failed :", file.getName(), e);
            }
        }
        return reviewComments;
    }

    /**
     * 检视新增的文件
     *
     * @param project 当前项目
     * @param file    文件信息
     */
    public List<Callable<List<ReviewComment>>> createAllFileReviewTask(Project project, VirtualFile file) {
        // getFileContent returns null on read failure; both null and empty content produce no
        // tasks.
        String fileContent = getFileContent(file);
        if (StringUtils.isEmpty(fileContent)) {
            return new ArrayList<>();
        }
        // Counted after split, so trailing blank lines are excluded from lineCount.
        int lineCount = fileContent.split(LINE_SEPARATOR_REGEX).length;
        List<Callable<List<ReviewComment>>> reviewTasks = new ArrayList<>();
        // Splits a new file into overlapping windows of up to MAX_LINE_NUMBER lines, each starting
        // START_LINE_NUMBER (800) lines after the previous one. With 2500 lines: i = 0..2 gives
        // 1-1000, 801-1800, 1601-2500. The loop stops once the previous window has reached the
        // last line.
        for (int i = 0; i == 0 || (i - 1) * START_LINE_NUMBER + MAX_LINE_NUMBER < lineCount; i++) {
            // For 1001 lines the loop runs for i = 0 and i = 1, since 0 * 800 + 1000 = 1000 <
            // 1001, giving windows 1-1000 and 801-1001; at exactly 1000 lines only one window is
            // made.
            int startLineNumber = 1 + i * START_LINE_NUMBER;
            int endLineNumber = Math.min(i * START_LINE_NUMBER + MAX_LINE_NUMBER, lineCount);
            // Each window sends the whole file content with a one-element review_lines list
            // limiting what is reviewed.
            Map<String, Integer> reviewLine = Map.of("start_line", startLineNumber, "end_line", endLineNumber);
            REVIEW_TYPE_LIST.forEach(
                    reviewPromptTag -> reviewTasks.add(createReviewTask(project, file, fileContent,
                            Collections.singletonList(reviewLine), reviewPromptTag)));
        }
        return reviewTasks;
    }

    /**
     * The telemetry builder and request body are built eagerly on the calling thread, so the chat
     * id and startTime are taken at creation; the time a task waits in the pool queue is therefore
     * included in the recorded timings.
     */
    private Callable<List<ReviewComment>> createReviewTask(Project project, VirtualFile file,
            String fileContent, List<Map<String, Integer>> reviewLines, String reviewPromptTag) {
        RequestDottingInfoBuilder requestDottingInfo = buildRequestDottingInfo(project, file);
        QuestionBodyData body = createQuestionBodyData(fileContent, file,
                ChatMessageManager.getInstance(project).getMyChatId(), reviewLines,
                reviewPromptTag);
        return () -> doReview(file, project, body, fileContent, requestDottingInfo);
    }

    /**
     * Runs on a pool thread. On a socket timeout it records a timeout in telemetry and posts an
     * insufficient-resources notice. On any other IOException it posts a notice with no value.
     * Both failure paths return an empty list.
     */
    private List<ReviewComment> doReview(VirtualFile file, Project project, QuestionBodyData body, String fileContent,
            RequestDottingInfoBuilder requestDottingInfo) {
        String fileName = file.getName();
        try {
            Map<String, Object> taskParameters = body.getTaskParameters();
            log.info("{} review begin, line number is :{}, type is {}",
                    file.getCanonicalPath(),
                    taskParameters.getOrDefault("review_lines", ""),
                    taskParameters.getOrDefault("review_prompt_tag", ""));
            // sendReview returns Pair.empty() when logged out, when no URL is configured, or on a
            // non-success status; recordDottingInfo treats its null status as an exception.
            Pair<Integer, String> response = sendReview(project, body);
            recordDottingInfo(requestDottingInfo, fileContent, response);
            log.info("{}  review response is :{}", fileName, response);
            return processReviewResponse(response, file, requestDottingInfo, project);
        } catch (SocketTimeoutException e) {
            log.error("{} code review request time out", fileName, e);
            dottingTimeoutRequest(project, requestDottingInfo);
            ChatMessage notificationMessage = createResponseChatMessage(body.getChatId(), "");
            notificationMessage.setValue(I18nBundle.message("computing.resources.insufficient.tips"));
            ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(notificationMessage), false, false);
        } catch (IOException e) {
            log.error("{} code review failed", fileName);
            ChatMessage notificationMessage = createResponseChatMessage(body.getChatId(), "");
            ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(notificationMessage), false, false);
        }
        return new ArrayList<>();
    }

    /**
     * Sends one review request and returns the status with the last streamed event. A blank token
     * prompts re-login and an empty URL shows a notification, both without sending. A 2xx status
     * is parsed at once. Access denied prompts re-login. Throttling waits THROTTLING_TIME and
     * retries exactly once. Every other outcome returns Pair.empty().
     */
    private Pair<Integer, String> sendReview(Project project, QuestionBodyData body) throws IOException {
        RequestBody requestBody = OkHttpUtil.getRequestBody(body);
        ChatMessageManager chatMessageManager = ChatMessageManager.getInstance(project);
        if (StringUtils.isBlank(LoginService.getInstance().getToken())) {
            chatMessageManager.showReLoginAnswer(I18nBundle.message("login.chat.expire.tip.info"));
            // Pair.empty() carries null in both slots.
            return Pair.empty();
        }
        Map<String, String> headers = TsBotServiceUtil.getHeaders();
        headers.put("Agent-Type", AgentType.AGENT_REPO.getType());
        // The service answers as a server-sent event stream, which getResponseData reduces to its
        // last event.
        headers.put("Accept", "text/event-stream");
        String url = TsBotServiceUtil.getCodeReviewUrl();
        if (StringUtils.isEmpty(url)) {
            log.error("review url is null, please verifying environment information");
            chatMessageManager.notificationErrorMessage(null, I18nBundle.message("url.not.found"),
                    I18nBundle.message("code.review.action.text"), true);
            return Pair.empty();
        }
        Pair<Integer, String> response;
        // 限流时停一分钟再重试
        response = OkHttpUtil.postWithCode(url, headers, requestBody, READ_TIMEOUT);
        if (response.getFirst() >= HttpStatusCode.SUCCESS.getCode() && response.getFirst() < HttpStatusCode.MULTIPLE_CHOICES.getCode()) {
            response = getResponseData(response);
            return response;
        } else if (response.getFirst() == HttpStatusCode.ACCESS_DENIED.getCode()) {
            // Token过期，提示用户出新登录
            chatMessageManager.showReLoginAnswer(I18nBundle.message("login.chat.expire.tip.info"));
        } else if (response.getFirst() == HttpStatusCode.LIMITED_REQUEST.getCode()) {
            try {
                // The pause blocks one of the three shared pool threads for a full minute,
                // delaying queued tasks; an interrupt only logs, and the retry still happens.
                Thread.sleep(THROTTLING_TIME);
            } catch (InterruptedException e) {
                log.error("thread sleep error: ", e);
            }
            response = OkHttpUtil.postWithCode(url, headers, requestBody, READ_TIMEOUT);
            if (response.getFirst() >= HttpStatusCode.SUCCESS.getCode()
                    && response.getFirst() < HttpStatusCode.MULTIPLE_CHOICES.getCode()) {
                response = getResponseData(response);
                return response;
            }
        }
        // Reached for access denied, other error statuses and a failed retry.
        log.error("send review request failed, response code: {}", response.getFirst());
        return Pair.empty();
    }

    /**
     * Parses the final event JSON and collects comments only when response_type is MESSAGE and
     * answer.has_review_comment is true. The file path is made project-relative by cutting the
     * base path's length: base "/home/p" and path "/home/p/src/A.java" give "/src/A.java".
     * Telemetry is sent on every call, even for an empty response.
     */
    private List<ReviewComment> processReviewResponse(Pair<Integer, String> response, VirtualFile file,
            RequestDottingInfoBuilder requestDottingInfo, Project project) {
        List<ReviewComment> comments = new ArrayList<>();
        if (StringUtils.isNotEmpty(response.getSecond())) {
            String basePath = Optional.ofNullable(project.getBasePath()).orElse("");
            String filePath = file.getPath().substring(basePath.length());
            JSONObject jsonResult = JSON.parseObject(response.getSecond());
            String responseType = jsonResult.getString("response_type");
            // A non-MESSAGE response is only logged; parsing continues so telemetry still receives
            // its timing and request id.
            if (!"MESSAGE".equals(responseType)) {
                log.error("{} code review response error", filePath);
            }
            // The reported first-token time is added to the builder's start time to store an
            // absolute first-token timestamp.
            int firstTokenTime = jsonResult.getInteger("infer_time_to_first_token");
            long startTime = requestDottingInfo.getStartTime();
            requestDottingInfo.setFirstTokenTime(startTime + firstTokenTime);
            String requestId = jsonResult.getString("request_id");
            // Falls back to a dashless random id so comments and telemetry still share one request
            // id.
            if (StringUtils.isEmpty(requestId)) {
                requestId = UUID.randomUUID().toString().replaceAll("-", "");
            }
            requestDottingInfo.setRequestId(requestId);
            JSONObject answer = jsonResult.getJSONObject("answer");
            if ("MESSAGE".equals(responseType) && answer != null && answer.getBooleanValue("has_review_comment")) {
                JSONArray reviewCommentsJson = answer.getJSONArray("review_comments");
                comments = reviewCommentsJson.toJavaList(ReviewComment.class);
                // Each comment gets the file path and request id; executeReviewTask later uses the
                // request id as the answer id.
                comments.forEach(reviewComment -> {
                    reviewComment.setFilePath(filePath);
                    reviewComment.setRequestID(requestDottingInfo.getRequestId());
                });
            }
        }
        handleRequestDotting(requestDottingInfo, project);
        return comments;
    }

    /**
     * 检查代码检视的前置条件
     *
     * @param chatMessageManager 聊天管理工具类
     */
    public boolean checkReviewPrecondition(ChatMessageManager chatMessageManager) {
        // Polls up to MAX_ATTEMPTS times, SLEEP_DURATION_MS apart, so it waits at most about 10 *
        // 2000 = 20000 ms for initialisation. If the chat never initialises, the result still
        // depends only on isDone. An interrupt returns false at once.
        int attempt = 0;
        while (attempt < MAX_ATTEMPTS && !chatMessageManager.isInit()) {
            try {
                TimeUnit.MILLISECONDS.sleep(SLEEP_DURATION_MS);
                attempt++;
            } catch (InterruptedException e) {
                log.error("checkCondition thread sleep error: ", e);
                return false;
            }
        }
        return !chatMessageManager.isDone();
    }

    /**
     * 更新当前任务状态
     *
     * @param chatMessageManager 当前chat上下文
     * @param currentChatId      当前任务的chatId
     */
    public void updateTaskStatus(ChatMessageManager chatMessageManager, String currentChatId) {
        // Only the chat that started the task can mark itself done, so a late call from an older
        // review cannot end a newer chat.
        if (currentChatId.equals(chatMessageManager.getMyChatId())) {
            chatMessageManager.setDone(true);
        }
    }

    private Patch<String> compareContent(String beforeContent, String afterContent) {
        // Both sides are split with the same regex, so line ending differences between LF and CRLF
        // do not show up as changes.
        List<String> beforeLines = List.of(beforeContent.split(LINE_SEPARATOR_REGEX));
        List<String> afterLines = List.of(afterContent.split(LINE_SEPARATOR_REGEX));
        return DiffUtils.diff(beforeLines, afterLines);
    }

    /**
     * 获取内容 ， 若获取不到内容则返回null , 表示异常
     */
    private String getContent(ContentRevision contentRevision) {
        // Returns null both for an absent revision and for a VCS read error, which reviewChange
        // treats the same way.
        return Optional.ofNullable(contentRevision)
                .map(revision -> {
                    try {
                        return revision.getContent();
                    } catch (VcsException e) {
                        log.error("get content failed.", e);
                        return null;
                    }
                })
                .orElse(null);
    }

    /**
     * 获取代码文件的内容
     *
     * @param file 代码文件
     */
    public String getFileContent(VirtualFile file) {
        try {
            // Bytes are always decoded as UTF-8, whatever charset the file declares.
            return new String(file.contentsToByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.error("{} get contents failed", file.getPath());
            return null;
        }
    }

    /**
     * Builds the request body: review_code carries the whole content, while review_lines limits
     * the ranges to review, each as 1-based start_line and end_line.
     */
    private QuestionBodyData createQuestionBodyData(String code, VirtualFile file, String myChatId, List<Map<String, Integer>> reviewLines, String reviewPromptTag) {
        QuestionBodyData body = new QuestionBodyData();
        String fileExtension = file.getExtension();
        String fileName = file.getName();
        body.setKcase("CODEHUB");
        body.setChatId(myChatId);
        body.setModelId(REVIEW_MODEL_ID);
        body.setTask("code-file-review");
        Map<String, Object> taskParameters = new HashMap<>();
        taskParameters.put("review_code", code);
        taskParameters.put("file_name", fileName);
        taskParameters.put("code_type", fileExtension);
        taskParameters.put("review_prompt_tag", reviewPromptTag);
        taskParameters.put("review_lines", reviewLines);
        body.setTaskParameters(taskParameters);
        return body;
    }

    /**
     * Keeps only the last non-blank line of the event stream and strips its five-character "data:"
     * prefix, so "data:{a}\n\ndata:{b}\n" yields "{b}". The status code is passed through
     * unchanged.
     */
    private Pair<Integer, String> getResponseData(Pair<Integer, String> response) {
        String result = response.getSecond();
        // 解析内容，获取正确的数据
        String[] split = result.split(LINE_SEPARATOR_REGEX);
        List<String> resultList = Arrays.stream(split)
                .filter(v -> !v.trim().isEmpty())
                .collect(Collectors.toList());
        String lastData = resultList.get(resultList.size() - 1);
        if (lastData.startsWith("data:")) {
            lastData = lastData.substring(5);
        }
        return Pair.create(response.getFirst(), lastData);
    }

    private void recordDottingInfo(RequestDottingInfoBuilder requestDottingInfo, String fileContent,
            Pair<Integer, String> response) {
        long currentTime = System.currentTimeMillis();
        // A null status (from Pair.empty) or any non-2xx status is recorded as EXCEPTION,
        // replacing the builder's initial CANCEL.
        if (response.getFirst() == null || response.getFirst() < HttpStatusCode.SUCCESS.getCode()
                || response.getFirst() >= HttpStatusCode.MULTIPLE_CHOICES.getCode()) {
            requestDottingInfo.setRequestStatus(RequestStatusType.EXCEPTION);
        } else {
            requestDottingInfo.setRequestStatus(RequestStatusType.SUCCESS);
        }
        // The response end time is taken at the moment of recording, after the request has
        // returned.
        requestDottingInfo.setRespEndTime(currentTime);
        requestDottingInfo.setInputContent(fileContent);
        requestDottingInfo.setModelOutput(response.getSecond());
    }

    /**
     * Fills an empty request id with a dashed UUID before building the RequestInfo, then sends it
     * through DottingService.
     */
    private void handleRequestDotting(RequestDottingInfoBuilder requestDottingInfo, Project project) {
        if (StringUtils.isEmpty(requestDottingInfo.getRequestId())) {
            requestDottingInfo.setRequestId(UUID.randomUUID().toString());
        }
        RequestInfo requestInfo = DottingService.getInstance(project).setRequestInfo(requestDottingInfo);
        DottingService.getInstance(project).dotRequest(requestInfo, true, true);
    }

    /**
     * startTime and respStartTime are both set to task-creation time, and status starts as CANCEL
     * until recordDottingInfo or the timeout path overwrites it.
     */
    private RequestDottingInfoBuilder buildRequestDottingInfo(Project project, VirtualFile file) {
        ChatMessageManager chatMessageManager = ChatMessageManager.getInstance(project);
        return RequestDottingInfoBuilder.builder().chatId(chatMessageManager.getMyChatId())
                .gpt(PromptGPTsUtil.getNameFromAgentId(chatMessageManager.getMyAgentId()))
                .startTime(System.currentTimeMillis())
                .respStartTime(System.currentTimeMillis())
                .language(LanguageMapUtil.getTelemetryFromExt(file.getExtension()))
                .firstTokenTime(0L)
                .triggerChatTime(chatMessageManager.getTriggerTime())
                .cardType("file-code-review")
                .attemptNumber(chatMessageManager.getAttempt())
                .modelId(REVIEW_MODEL_ID)
                .requestStatus(RequestStatusType.CANCEL).build();
    }

    /**
     * Overwrites the request id with a new dashed UUID and reports the timeout through
     * ChatMessageService instead of DottingService.
     */
    private void dottingTimeoutRequest(Project project, RequestDottingInfoBuilder requestDottingInfo) {
        if (requestDottingInfo != null) {
            requestDottingInfo.setRequestId(UUID.randomUUID().toString());
            requestDottingInfo.setRequestStatus(RequestStatusType.TIMEOUT);
            ChatMessageService.getInstance().dotChatRequest(project, requestDottingInfo);
        }
    }

    /**
     * Review replies hide the option and answer buttons and are tagged with the REVIEW menu task.
     */
    private ChatMessage createResponseChatMessage(String myChatId, String type) {
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(type);
        chatMessage.setChatId(myChatId);
        chatMessage.setQuestion(I18nBundle.message("code.review.action.text"));
        chatMessage.setMenuTask(MenuTaskEnum.REVIEW.getType());
        chatMessage.setHideOpts(true);
        chatMessage.setHideAnswerBtn(true);
        return chatMessage;
    }

    /**
     * Tells the chat view the answer with this id is complete; a temporary session id is attached
     * when one is mapped for the chat.
     */
    private void sendResponseMessages(ChatMessageManager chatMessageManager, String answerId, String myChatId) {
        ResponseDoneMessage respDoneMessage = new ResponseDoneMessage();
        respDoneMessage.setType(ChatMessagePostType.RESPONSE_DONE.getType());
        respDoneMessage.setId(answerId);
        respDoneMessage.setMenuTask(StringUtils.EMPTY);
        respDoneMessage.setStatus("completed");
        respDoneMessage.setChatId(myChatId);
        if (CodeAgentKernelService.temSessionIdMap.containsKey(myChatId)) {
            respDoneMessage.setTmpChatId(CodeAgentKernelService.temSessionIdMap.get(myChatId));
        }
        chatMessageManager.sendChatMessage(JSON.toJSONString(respDoneMessage), false, false);
    }

    /**
     * Question bubble shown for a menu command, carrying the file path as its text.
     */
    private ChatMessage getQuestionChatMessage(String filePath) {
        ChatMessage questionMessage = new ChatMessage();
        questionMessage.setType(ChatMessagePostType.SHOW_QUESTION_WHEN_MENU_CMD.getType());
        questionMessage.setValue(filePath);
        questionMessage.setMenuTask(MenuTaskEnum.REVIEW.getType());
        return questionMessage;
    }
}
