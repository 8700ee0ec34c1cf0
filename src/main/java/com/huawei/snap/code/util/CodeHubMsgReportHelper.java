/*
 * Hands accepted content to CodeHubTelemetryAcceptService on a background pool thread, keyed by
 * the message's requestId and by the file found at the given absolute path.
 */
package com.huawei.snap.code.util;

import com.intellij.util.concurrency.AppExecutorUtil;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.util.FileUtil;
import com.huawei.snap.code.service.CodeHubTelemetryAcceptService;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CodeHubMsgReportHelper {
    private static final Logger log = LoggerFactory.getLogger(CodeHubMsgReportHelper.class);

    public static void sendCodeHubReport(JSONObject messageObj, Project project, String path, String content) {
        try {
            // The task is submitted and not awaited, so the caller returns at once; the catch sees
            // only errors raised while submitting, because the task itself runs later on the pool.
            AppExecutorUtil.getAppExecutorService().submit(() -> {
                VirtualFile file = FileUtil.getFileByAbsolutePath(path, project);
                // When the path resolves to no file in the project, nothing is reported.
                if (Objects.nonNull(file)) {
                    CodeHubTelemetryAcceptService.getInstance(project)
                            .addAcceptContent(messageObj.getString("requestId"), content, file, null);
                }
            });
        } catch (Exception e) {
            log.warn("sendCodeHubReport exception, msg: {}", e.getMessage(), e);
        }
    }
}
