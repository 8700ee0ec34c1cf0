/*
 * Carries the timing and status of one streamed chat request, using answerId, isBreak,
 * isErrorSend, requestDottingInfo and the stream process type inherited from
 * ChatInStreamParameters. StreamLineHandler calls its dot methods as lines arrive. The first
 * answer line records the answer id, each content line refreshes the dotting info, and a done or
 * unknown line marks the stream as broken off.
 */
package com.huawei.snap.chat.ut;

import com.huawei.snap.chat.components.ChatInStreamParameters;
import com.huawei.snap.chat.components.ChatMessageService;
import com.huawei.snap.chat.model.QuestionBodyData;
import com.huawei.snap.chat.model.StreamResponse;
import com.huawei.snap.chat.postprocess.PostProcessUtil;
import com.huawei.snap.dotting.DottingService;
import com.huawei.snap.dotting.DottingUtil;
import com.huawei.snap.dotting.model.RequestStatusType;
import com.intellij.openapi.project.Project;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 请求打点信息
 *
 */
@ToString
@EqualsAndHashCode(callSuper = true)
public class TraceInfo extends ChatInStreamParameters {
    private static final Logger log = LoggerFactory.getLogger(TraceInfo.class);
    @Getter
    @Setter
    private long triggerTime;
    @Setter
    @Getter
    private long lastResponseTime;

    @Setter
    @Getter
    private QuestionBodyData body;

    public TraceInfo(QuestionBodyData body) {
        // Both times start at 0; the handler sets lastResponseTime on every line it receives.
        triggerTime = 0;
        lastResponseTime = 0;
        this.body = body;
    }

    /**
     * 记录首Token行的answerId
     */
    public void dotFirstToken(StreamResponse response) {
        log.info("answerId={}", response.getId());
        answerId = response.getId();
        DottingUtil.updateRequestDottingInfo(requestDottingInfo, response);
    }

    /**
     * 内容行打点
     */
    public void dotContent(StreamResponse response, Project project) {
        lastestAddResponseTime = System.currentTimeMillis();
        // Each content line passes CANCEL as the status; a done line with dotting on later sets
        // SUCCESS on the same info before reporting.
        DottingUtil.updateRequestDottingInfo(requestDottingInfo, response.getCompletionTokens(), response.getText(), RequestStatusType.CANCEL);
        DottingService.getInstance(project).setRequestInfo(requestDottingInfo);
    }

    /**
     * 结束行处理前记录响应结束时间
     */
    public void dotBeforeDone(StreamResponse response) {
        requestDottingInfo.setRespEndTime(System.currentTimeMillis());
        log.info("RespEndTime is:{}", requestDottingInfo.getRespEndTime());
    }

    /**
     * 结束行打点
     */
    public void dotAfterDone(Project project, StreamResponse response) {
        isBreak = true;
        requestDottingInfo.setRequestStatus(RequestStatusType.SUCCESS);
        // Whether a render event is reported depends on the stream's process type.
        ChatMessageService.getInstance().dotChatRequest(
            project,
            requestDottingInfo,
            PostProcessUtil.shouldDotRender(chatStreamProcessType)
        );
    }

    /**
     * 未知打点
     */
    public void dotUnknown(StreamResponse response) {
        // Unlike the done path, this also sets isErrorSend and reports nothing.
        isBreak = true;
        isErrorSend = true;
    }
}
