/*
 * Sends the same batch UT body as DirUtManager, but to a site-specific answer URL and through the
 * shared RequestService SSE client instead of a direct OkHttp post. initRequestParam reuses the
 * parent's headers and body and swaps only the URL. startAnswer serializes the shared body with
 * fastjson, parses each received buffer as an event stream via startInStream, and maps request
 * errors to localized failure messages.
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

import org.jetbrains.annotations.NotNull;

public class DirUtManagerImpl extends DirUtManager {
    public DirUtManagerImpl(@NotNull Project project) {
        super(project);
    }

    @Override
    public RequestParam initRequestParam() {
        // Headers and request body come from the parent; only the URL is replaced, using the
        // property resolved for the current site.
        RequestParam requestParam = super.initRequestParam();
        requestParam.setUrl(EnvUtils.getPropertyBySite(EnvPropertiesKey.HC_GET_CHAT_ANSWER_URL));
        return requestParam;
    }

    @Override
    protected void startAnswer(RequestParam param) {
        // Read once, so every failure callback reports the question the request was sent with.
        final String textCode = body.getQuestion();
        // The posted payload is JSON.toJSONString(body), not param's RequestBody; param
        // contributes only the URL here.
        RequestService.getInstance().applySseSyncPostForChat(project, TsBotServiceUtil.getNewTraceId(), param.getUrl(), JSON.toJSONString(body), (byteBuffer) -> {
            // A new UTF-8 reader is built over each buffer's backing array and handed to
            // startInStream.
            try (InputStream inputStream = new ByteArrayInputStream(byteBuffer.array());
                 BufferedReader reader = new BufferedReader(
                         new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
                startInStream(reader);
            } catch (NumberFormatException numberFormatException) {
                error("Exception capture and handling of character breakage in equal sign encoding");
            } catch (IOException ioException) {
                error("get answer error:{} {}", ioException.getClass(), ioException.getMessage());
                onFailed(I18nBundle.message("request.fail"), textCode, false);
            }
        }, (exception) -> {
            error(exception.getMessage());
            // Checks run in order: unknown host, then timeout or a limited status code, then the
            // whitelist check, else the generic failure. Only the whitelist case also raises a
            // warning notification.
            if (exception instanceof UnknownHostException) {
                onFailed(I18nBundle.message("request.fail.check.romain"), textCode, false);
            } else if (exception instanceof TimeoutException || TsBotServiceUtil.isLimitedStatusCode(exception)) {
                onFailed(I18nBundle.message("request.limit"), textCode, false);
            } else {
                if (TsBotServiceUtil.isNotWhileList(exception)) {
                    onFailed(I18nBundle.message("request.fail.not.whitelist"), textCode, false);
                    NotificationUtil.warnNotHide(project, PluginInfoUtils.getPluginName(), I18nBundle.message("request.fail.not.whitelist"));
                } else {
                    onFailed(I18nBundle.message("request.fail"), textCode, false);
                }
            }
        }, I18nBundle.message("chat.generation.task.title"), ChatRequestType.BATCH_UT_REQUEST.getType());
    }
}
