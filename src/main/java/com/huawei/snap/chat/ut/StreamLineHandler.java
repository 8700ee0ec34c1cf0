/*
 * Drives the handling of one streamed chat answer line by line. handleStreamLine first reacts to
 * any error code on the line, then sorts the line as an answer header, a content line, a [DONE]
 * marker or something else, and hands it to the matching hook. Around each hook it updates the
 * shared TraceInfo, which reports timing and status through ChatMessageService when needDotting is
 * on. A hook returning true ends the stream: beforeLineFinish runs and the caller gets true back.
 */
package com.huawei.snap.chat.ut;

import com.alibaba.fastjson.JSON;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.util.ErrorCode;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.components.ChatMessageService;
import com.huawei.snap.chat.model.AgentStreamType;
import com.huawei.snap.chat.model.QuestionBodyData;
import com.huawei.snap.chat.model.StreamResponse;
import com.huawei.snap.dotting.model.RequestStatusType;
import com.intellij.openapi.project.Project;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 流式处理响应处理类
 *
 */
public abstract class StreamLineHandler {
    private static final Logger log = LoggerFactory.getLogger(StreamLineHandler.class);
    protected TraceInfo traceInfo;
    protected Project project;
    protected QuestionBodyData body;
    protected StreamResponse lastResponse;
    /**
     * Defaults to true. When cleared, the first-token, content, after-done, timeout and exception
     * reports are skipped, while dotBeforeDone and dotUnknown still update the trace.
     */
    @Getter
    @Setter

    protected boolean needDotting = true;

    public StreamLineHandler(@NotNull Project project, @NotNull QuestionBodyData body) {
        this.project = project;
        this.body = body;
        this.traceInfo = new TraceInfo(body);
    }

    public abstract boolean isStop();

    public abstract void stop();

    public abstract void initTraceInfo(QuestionBodyData body);

    /**
     * Checks run in a fixed order and the first match returns. Blank codes are ignored, and
     * sensitive codes mark the error as sent and warn. A timeout only reports the trace when
     * dotting is on, and token codes prompt a re-login. Any other non-success code reports an
     * EXCEPTION status and warns, while the success code falls through with no effect.
     */
    public void handleErrorCode(String errorCode, String errorMsg) {
        if (StringUtils.isBlank(errorCode)) {
            return;
        }
        if (ErrorCode.isSensitive(errorCode)) {
            traceInfo.isErrorSend = true;
            NotificationUtil.warn(
                project,
                I18nBundle.message("ut.generate.unit.test"),
                errorMsg,
                null
            );
            return;
        }
        if (ErrorCode.TIMEOUT.getCode().equals(errorCode)) {
            if (isNeedDotting()) {
                ChatMessageService.getInstance().dotChatRequest(project, traceInfo.requestDottingInfo);
                traceInfo.isErrorSend = true;
            }
            return;
        }
        // 消息失败后，返回中其中一种错误码时提醒用户重新登入
        if (ErrorCode.TOKEN_INVALID_ERROR_CODE.contains(errorCode)) {
            ChatMessageManager.getInstance(project)
                .showReLoginAnswer(I18nBundle.message("login.chat.expire.tip.info"));
            return;
        }
        // 其他异常错误码，记录用户消息
        if (!ErrorCode.SUCCESS.getCode().equals(errorCode)) {
            if (isNeedDotting()) {
                traceInfo.requestDottingInfo.setRequestStatus(RequestStatusType.EXCEPTION);
                ChatMessageService.getInstance().dotChatRequest(project, traceInfo.requestDottingInfo);
            }
            NotificationUtil.warn(
                project,
                I18nBundle.message("ut.generate.unit.test"),
                errorMsg,
                null
            );
        }
    }

    public boolean handleStreamLine(StreamResponse response) {
        // 缓存敏感词错误码
        handleErrorCode(response.getErrorCode(), response.getErrorMsg());

        boolean isFinish;
        String text = response.getText();
        traceInfo.setLastResponseTime(System.currentTimeMillis());

        // The answer-type check comes first, so an answer line is never treated as content or
        // done, whatever its text holds.
        if (AgentStreamType.ANSWER.getType().equals(response.getType())) {
            isFinish = processFirstToken(response);
            info("answer info is: {}", JSON.toJSONString(response, true));
        } else if (text != null && !"[DONE]".equals(text)) {
            // Kept so the [DONE] branch can log the last content line rather than the marker line
            // itself.
            lastResponse = response;
            isFinish = processContent(response);
        } else if ("[DONE]".equals(text)) {
            isFinish = processDone(response);
            info("last info is: {}", JSON.toJSONString(lastResponse, true));
        } else {
            // Reached for a non-answer line whose text is null.
            isFinish = processUnknown(response);
        }
        // beforeLineFinish runs only on the line that ends the stream, just before true is
        // returned.
        if (isFinish) {
            beforeLineFinish();
        }
        return isFinish;
    }

    private boolean processFirstToken(StreamResponse response) {
        info("Get answer from ChatAgent: {}", response);
        boolean result = handleFirstToken(response);
        if (isNeedDotting()) {
            traceInfo.dotFirstToken(response);
        }
        return result;
    }

    private boolean processContent(StreamResponse response) {
        boolean result = handleContent(response);
        if (isNeedDotting()) {
            traceInfo.dotContent(response, project);
        }
        return result;
    }

    private boolean processDone(StreamResponse response) {
        info("Get DONE response: {}", response);
        // The end time is recorded before handleDone and regardless of needDotting, so both the
        // subclass and streamFinished can read it.
        traceInfo.dotBeforeDone(response);
        boolean result = handleDone(response);
        if (isNeedDotting()) {
            traceInfo.dotAfterDone(project, response);
        }
        return result;
    }

    private boolean processUnknown(StreamResponse response) {
        info("Get unknown response: {}", response);
        traceInfo.dotUnknown(response);
        return handleUnknown(response);
    }

    protected boolean handleFirstToken(StreamResponse response) {
        return false;
    }

    protected abstract boolean handleContent(StreamResponse response);

    protected abstract boolean handleDone(StreamResponse response);

    /**
     * By default an unrecognised line is logged as an error and ends the stream.
     */
    protected boolean handleUnknown(StreamResponse response) {
        error("in stream read error: ", response);
        return true;
    }

    protected abstract void beforeLineFinish();

    public void streamFinished() {
        info(
            "respStartTime is:{}, firstTokenTime is:{}, respEndTime is:{}",
            traceInfo.requestDottingInfo.getRespStartTime(),
            traceInfo.requestDottingInfo.getFirstTokenTime(),
            traceInfo.requestDottingInfo.getRespEndTime()
        );
    }

    protected void info(String format, Object... arguments) {
        log.info(wrapLog(format), arguments);
    }

    protected void debug(String format, Object... arguments) {
        log.debug(wrapLog(format), arguments);
    }

    protected void error(String format, Object... arguments) {
        log.error(wrapLog(format), arguments);
    }

    /**
     * Package-private, so only subclasses in this package can implement it and become concrete.
     */
    abstract String wrapLog(String format);
}
