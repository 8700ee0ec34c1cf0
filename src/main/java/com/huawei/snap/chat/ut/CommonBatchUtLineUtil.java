/*
 * Static helpers for the batch line handler: one fills the request's trace information before
 * streaming starts, and the other stores each streamed text into its indexed result slot. Both
 * work on state owned by the handler, the trace object and the result list, rather than holding
 * any state of their own.
 */
package com.huawei.snap.chat.ut;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.snap.chat.model.QuestionBodyData;
import com.huawei.snap.chat.model.StreamResponse;
import com.huawei.snap.chat.postprocess.ChatStreamProcessType;
import com.huawei.snap.dotting.model.RequestDottingInfoBuilder;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通用行处理类工具
 */
public class CommonBatchUtLineUtil {
    private static final Logger log = LoggerFactory.getLogger(CommonBatchUtLineUtil.class);

    /**
     * 初始化本次请求的trace信息
     *
     * @param body             前端的请求信息
     * @param traceInfo       trace信息
     */
    public static void initTraceInfo(QuestionBodyData body, TraceInfo traceInfo) {
        // Each timestamp makes its own currentTimeMillis call, so they may differ by a few
        // milliseconds. The request id and model name start empty, and the first-token time starts
        // at zero.
        traceInfo.requestDottingInfo = RequestDottingInfoBuilder.builder()
            .chatId(body.getChatId())
            .requestId("")
            .language(body.getLanguage())
            .gpt("")
            .startTime(System.currentTimeMillis())
            .respStartTime(System.currentTimeMillis())
            .firstTokenTime(0L)
            .triggerChatTime(System.currentTimeMillis())
            .inputContent(body.getQuestion())
            .cardType(body.getTask())
            .attemptNumber(body.getAttempt())
            .build();
        // This tags the stream with the batch unit-test processing type.
        traceInfo.chatStreamProcessType = ChatStreamProcessType.BATCH_UT_PROCESS;
    }

    public static boolean handleContent(StreamResponse response, 
        List<CommonBatchUtLineHandler.StreamResult> streamResults, Project project) {
        // A null response is handled like a bad index, by returning true.
        if (response == null) {
            return true;
        }
        int index = response.getIndex();
        if (index >= streamResults.size()) {
            log.error("index {} is wrong", index);
            NotificationUtil.error(project, PluginInfoUtils.getPluginName(),
                    I18nBundle.message("index.is.wrong.line.tip", response.getText()), null);
            return true;
        }
        // Non-empty text replaces the slot's content rather than appending to it. Text that
        // arrives after the slot is marked done is ignored, so a finished result cannot change.
        if (StringUtil.isNotEmpty(response.getText()) && !streamResults.get(index).isDone) {
            streamResults.get(index).content = response.getText();
        }
        return false;
    }
}
