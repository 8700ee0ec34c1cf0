/*
 * Sends the batch unit-test question to the site-specific chat answer endpoint as a streamed POST
 * and feeds each received message to the inherited stream reader. initRequestParam only swaps the
 * URL on the base parameters. startAnswer serializes the request body, attaches a fresh trace id,
 * and registers two callbacks. The message callback decodes text and passes it on. The error
 * callback turns each kind of failure into a localized onFailed message.
 */
package com.huawei.snap.chat.ut;

import com.alibaba.fastjson.JSON;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.request.ChatRequestType;
import com.huawei.codeelf.common.request.RequestService;
import com.huawei.codeelf.common.util.EnvPropertiesKey;
import com.huawei.codeelf.common.util.EnvUtils;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.intellij.openapi.project.Project;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeoutException;

/**
 * BatchUtManagerImpl
 */
public class BatchUtManagerImpl extends BatchUtManager {
    public BatchUtManagerImpl(Project project) {
        super(project);
    }

    @Override
    public RequestParam initRequestParam() {
        // Keeps every other setting the base class prepares and replaces only the URL, read per
        // site from environment properties.
        RequestParam requestParam = super.initRequestParam();
        requestParam.setUrl(EnvUtils.getPropertyBySite(EnvPropertiesKey.HC_GET_CHAT_ANSWER_URL));
        return requestParam;
    }

    @Override
    protected void startAnswer(RequestParam param) {
        // The question is read once before the request so both callbacks report failures against
        // the same text.
        String textCode = body.getQuestion();
        RequestService.getInstance()
                .applySseSyncPostForChat(project, TsBotServiceUtil.getNewTraceId(), param.getUrl(),
                        JSON.toJSONString(body), (message) -> {
                            // Each message's backing array is decoded as UTF-8 and handed to
                            // startInStream as a line reader, and try-with-resources closes the
                            // reader after that message.
                            try (InputStream inputStream = new ByteArrayInputStream(message.array());
                                 BufferedReader reader = new BufferedReader(
                                         new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
                                startInStream(reader);
                            } catch (NumberFormatException e) {
                                // This case is only logged; unlike an IOException it does not call
                                // onFailed.
                                error("Exception capture and handling of character breakage in equal sign encoding");
                            } catch (IOException e) {
                                error("get answer error:{} {}", e.getClass(), e.getMessage());
                                onFailed(I18nBundle.message("request.fail"), textCode, false);
                            }
                        }, error -> {
                            error(error.getMessage());
                            // The checks run in a fixed order: unknown host, then timeout or a
                            // limited status, then not whitelisted, then a generic failure. So an
                            // error matching several checks gets the first matching message.
                            if (error instanceof UnknownHostException) {
                                onFailed(I18nBundle.message("request.fail.check.romain"), textCode, false);
                            } else if (error instanceof TimeoutException || TsBotServiceUtil.isLimitedStatusCode(error)) {
                                onFailed(I18nBundle.message("request.limit"), textCode, false);
                            } else if (TsBotServiceUtil.isNotWhileList(error)) {
                                onFailed(I18nBundle.message("request.fail.not.whitelist"), textCode, false);
                                // Only the whitelist case also shows a warning notification that
                                // stays visible, in addition to the failure message.
                                NotificationUtil.warnNotHide(project, PluginInfoUtils.getPluginName(),
                                        I18nBundle.message("request.fail.not.whitelist"));
                            } else {
                                onFailed(I18nBundle.message("request.fail"), textCode, false);
                            }
                        },
                        I18nBundle.message("chat.generation.task.title"), ChatRequestType.BATCH_UT_REQUEST.getType());
    }
}
