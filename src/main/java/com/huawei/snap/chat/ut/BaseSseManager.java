/*
 * Runs a streamed chat answer as a template. request checks login and session, copies the chat id
 * and trace info into the body, asks the subclass for request parameters, resets the line buffers,
 * and lets the subclass start the answer. The subclass hands the response reader to startInStream.
 * startInStream rejoins JSON events split across reads, parses each one into a StreamResponse and
 * passes it to the handler, whose stop flag both sides check. Subclasses must set body and handler
 * before request runs, and chatId is kept across requests.
 */
package com.huawei.snap.chat.ut;

import com.alibaba.fastjson.JSON;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.util.FastJsonUtil;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.components.ChatMessageService;
import com.huawei.snap.chat.exception.ChatException;
import com.huawei.snap.chat.model.QuestionBodyData;
import com.huawei.snap.chat.model.StreamResponse;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SSE管理基类
 */
public abstract class BaseSseManager {
    private static final Logger log = LoggerFactory.getLogger(BaseSseManager.class);
    protected Project project;
    protected QuestionBodyData body;
    /**
     * Current raw line; parseLine rewrites it in place, so startInStream works on the stripped or
     * joined text afterwards.
     */
    protected String line;

    /**
     * 拆行时的未闭合json行
     */
    protected String incompleteLine;

    /**
     * Lines this long or shorter are skipped; for example "{}" has length 2.
     */
    private static final int MIN_ANSWER_LENGTH = 2;

    protected StreamLineHandler handler;
    /**
     * Session id reused across requests until checkSession creates a new one.
     */
    private String chatId;

    /**
     * SSE构造函数
     *
     * @param project 传入项目参数
     */
    public BaseSseManager(@NotNull Project project) {
        this.project = project;
    }

    /**
     * 请求前的检查
     *
     * @return boolean
     */
    protected boolean beforeRequest() {
        // checkSession may assign a new chatId, so it must run before the id is copied into body.
        if (!checkLogin() || !checkSession()) {
            return false;
        }
        body.setChatId(chatId);
        handler.initTraceInfo(body);
        return true;
    }

    /**
     * 初始化请求param
     *
     * @return RequestParam
     */
    protected abstract RequestParam initRequestParam();

    /**
     * 模板方法
     */
    protected void request() {
        if (!beforeRequest()) {
            return;
        }

        RequestParam param = initRequestParam();
        // Both buffers are reset once per answer, not per read, so an event cut across two reads
        // is joined, and a fragment left from an earlier answer is never joined to this one.
        line = "";
        incompleteLine = "";
        startAnswer(param);
    }

    /**
     * 开始请求接口
     *
     * @param param 接口请求参数
     */
    protected abstract void startAnswer(RequestParam param);

    /**
     * 收到成功响应200
     *
     * @param answer 回答实体类
     * @return boolean
     */
    protected boolean onSuccessful(StreamResponse answer) {
        return handler.handleStreamLine(answer);
    }

    /**
     * 未收到200 OK成功响应
     *
     * @param msg  日志信息
     * @param args 日志参数
     */
    protected void onFailed(String msg, Object... args) {
        error(msg, args);

        // Stops the handler only if it is not already stopped.
        if (isStop()) {
            info("onFailed is stopped");
            return;
        }

        stop();
    }

    /**
     * 手动停止方法
     */
    public void stop() {
        info("Stop request");
        handler.stop();
    }

    /**
     * 流式传输是否终止
     *
     * @return 是否终止
     */
    public boolean isStop() {
        return handler.isStop();
    }

    /**
     * 处理流式传输
     *
     * @param reader 流式bufferReader
     */
    protected void startInStream(@NotNull BufferedReader reader) {
        try {
            while ((line = reader.readLine()) != null) {
                debug("line={}", line);
                // Returning here skips streamFinished, unlike the end of the stream or a break.
                if (isStop()) {
                    info("Answer Stopped");
                    return;
                }
                if (!parseLine()) {
                    continue;
                }
                if (line.length() <= MIN_ANSWER_LENGTH) {
                    continue;
                }

                // 找到JSON字符串的起始位置 兼容data: xxxjson 的情况
                int start = line.indexOf('{');
                if (start == -1) {
                    continue;
                }
                String jsonStr = line.substring(start);
                StreamResponse answer = JSON.parseObject(jsonStr, StreamResponse.class);
                // A null parse result ends reading; streamFinished still runs.
                if (answer == null) {
                    break;
                }

                boolean isInterrupted = onSuccessful(answer);
                // The handler returns true to end the stream early.
                if (isInterrupted) {
                    break;
                }
            }
        } catch (IOException exception) {
            // A read error is only logged; streamFinished still runs.
            log.error("readLine failed. {}", exception.getMessage());
        }
        handler.streamFinished();
    }

    /**
     * 解析每行数据
     *
     * @return 返回每行是否解析异常
     */
    private boolean parseLine() {
        // 对于未断行的情况，进行处理
        if (!FastJsonUtil.isValidJsonObjectWithoutLog(line)) {
            // 如果可以识别标识格式把data存放入line
            if (FastJsonUtil.isValidSseMessageFormat(line)) {
                // Only a leading "data:" is removed, and the line is then accepted without a
                // further JSON check.
                line = line.replaceFirst("^data:", "");
            } else {
                // 进入与上一行拼接逻辑
                line = incompleteLine + line;
                // Example, when neither check accepts the reads: "data:{\"a\":" is kept as the
                // fragment "{\"a\":" and skipped; a following "1}" joins to "{\"a\":1}", which
                // parses and clears the fragment.
                if (line.startsWith("data:")) {
                    line = line.substring("data:".length());
                }
                // 将当前一行给后面是否拼接未完成行使用
                incompleteLine = line;

                if (!FastJsonUtil.isValidJsonObjectWithoutLog(line)) {
                    // The caller skips a line that is still incomplete, and the joined text waits
                    // for the next read.
                    return false;
                }
                // 如果可以识别为拼接行后的json串
                incompleteLine = "";
            }
        }
        return true;
    }

    private boolean checkLogin() {
        if (!LoginService.getInstance().checkLogin(project)) {
            info("get answer need to login");
            return false;
        }

        return true;
    }

    private boolean checkSession() {
        // An existing id is kept unless ChatMessageManager asks for a refresh for this task.
        if (!StringUtil.isEmpty(chatId) && !ChatMessageManager.getInstance(project)
                .shouldRefreshChatId(body.getTask(), "")) {
            return true;
        }

        String traceId = TsBotServiceUtil.getNewTraceId();
        try {
            // Each new session gets a fresh trace id.
            chatId = ChatMessageService.getInstance().createSessions(project, traceId, false);
        } catch (IOException exception) {
            error("checkSession error: {}", exception.getMessage());
            return false;
        } catch (ChatException exception) {
            // ChatException goes to ChatMessageManager with the question and task, and the request
            // is abandoned.
            ChatMessageManager.getInstance(project)
                    .handleChatException(project, body.getQuestion(), exception, body.getTask());
            return false;
        }

        return true;
    }

    protected void info(String msg, Object... args) {
        log.info(wrapLog(msg), args);
    }

    protected void debug(String msg, Object... args) {
        log.debug(wrapLog(msg), args);
    }

    protected void error(String msg, Object... args) {
        log.error(wrapLog(msg), args);
    }

    /**
     * Prefix that each subclass puts on its log messages.
     */
    abstract String wrapLog(String msg);
}
