package com.huawei.snap.chat.components;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.diff.DiffTool;
import com.huawei.codeelf.common.diff.model.GeneratedFile;
import com.huawei.codeelf.common.diff.util.GeneratedFileUtil;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.TextDetail;
import com.huawei.codeelf.common.model.TextPosition;
import com.huawei.codeelf.common.prompt.PromptProviderListener;
import com.huawei.codeelf.common.prompt.PromptService;
import com.huawei.codeelf.common.service.PluginManagerService;
import com.huawei.codeelf.common.util.FileUtil;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codemate.localcore.extension.ExtensionListener;
import com.huawei.codemate.localcore.extension.ExtensionService;
import com.huawei.snap.chat.inline.InlineChatService;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessageGetType;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.DotEntity;
import com.huawei.snap.chat.model.DottingEntity;
import com.huawei.snap.chat.model.WidgetMessageCodeEnum;
import com.huawei.snap.chat.service.MateCodeRecommendService;
import com.huawei.snap.chat.ui.ShowWebDialog;
import com.huawei.snap.chat.util.SvgToClipboard;
import com.huawei.snap.code.service.CodeHubTelemetryAcceptService;
import com.huawei.snap.code.service.DevelopBehaviorService;
import com.huawei.snap.dotting.DottingService;
import com.huawei.snap.dotting.model.DottingRequestInfo;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.ide.CopyPasteManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import javax.swing.SwingUtilities;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatMessageManager {
    private static final Logger log = LoggerFactory.getLogger(ChatMessageManager.class);

    private Project myProject;

    private String myChatId = "";

    /**
     * 停止回答
     * @param isManuallyTrigger 是否手动触发
     */
    private void abortGeneration(boolean isManuallyTrigger) {
        // Only a manual stop tells the service to stop the answer; polling and queue state are
        // cleared in both cases before the inline view is told the abort finished.
        if(isManuallyTrigger){
            ChatMessageService.getInstance().stopAnswer(myProject,true);
        }
        ChatMessageService.getInstance().stopPolling(myProject);
        ChatMessageService.getInstance().deleteQueueStatus(myProject);
        InlineChatService.getInstance(myProject).postMessage("abortFinish");
    }

    /**
     * 根据codeArray生成对应的Diff View需要的文件
     * @param requestId requestId的hash值
     * @param codeArray 生成的代码的数组
     */
    private void generateDiffFiles(String requestId, List<String> codeArray) {
        TextDetail textDetail = this.getPreviewTextDetail();
        if (textDetail == null) {
            log.error("Diff View: previewTextDetail not found");
            return;
        }
        TextPosition textPosition = textDetail.getPosition();

        // One generated file is saved per code candidate, indexed from 0 in array order;
        // openDiffView finds them by the same requestId and index.
        for (int i = 0; i < codeArray.size(); i++) {
            GeneratedFile generatedFile = new GeneratedFile(requestId, i, textPosition,
                    textDetail.getCompleteText(),
                    codeArray.get(i));
            GeneratedFileUtil.save(generatedFile);
        }
    }

    private void openDiffView(String requestId, int index, String sourceFilePath) {
        if (StringUtils.isBlank(sourceFilePath)) {
            NotificationUtil.error(myProject, PluginInfoUtils.getPluginName(), I18nBundle.message("diff.view.open.fail.file.not.found"), null);
            return;
        }
        String generatedFilePath = GeneratedFileUtil.getGeneratedFilePath(requestId, index, sourceFilePath);

        VirtualFile src = LocalFileSystem.getInstance().refreshAndFindFileByPath(sourceFilePath);

        VirtualFile dest = LocalFileSystem.getInstance().refreshAndFindFileByPath(generatedFilePath);
        if (src == null || dest == null) {
            NotificationUtil.error(myProject, PluginInfoUtils.getPluginName(), I18nBundle.message("diff.view.open.fail.file.not.found"), null);
            return;
        }

        DiffTool.asyncShowDiff(myProject, src, dest);
    }

    @NotNull
    private static DotEntity transformCollection(DotEntity collectionData, String body) {
        // A null collection yields a fresh empty entity rather than null, matching the @NotNull
        // contract.
        if (collectionData == null) {
            return new DotEntity();
        }
        String input = collectionData.getInput();
        if (StringUtils.isBlank(input)) {
            // If the body is not JSON this throws; a null or blank body gives a null object and an
            // empty input.
            JSONObject jsonObject = JSONObject.parseObject(body);
            if (jsonObject != null && StringUtils.isNotBlank(jsonObject.getString("question"))) {
                collectionData.setInput(jsonObject.getString("question"));
            } else {
                collectionData.setInput("");
            }
        }

        String inputParameter = collectionData.getInputParameter();
        if (StringUtils.isBlank(inputParameter)) {
            // Existing input and parameter values are kept; only blank ones are filled from the
            // request body.
            collectionData.setInputParameter(StringUtils.isNotBlank(body) ? body : "");
        }
        return collectionData;
    }

    /**
     * 发送请求通知
     *
     * @param message 请求消息的JSON字符串
     * @return 响应结果的JSON字符串，出错时为异常信息
     */
    public String sendWidgetRequest(String message) {
        try {
            log.debug("[sendWidgetRequest] message ==> {}", message);
            JSONObject messageObj = JSONObject.parseObject(message);
            JSONObject dataObject = messageObj.getJSONObject("data");
            String id = messageObj.getString("id");
            String requestUrl = dataObject.getString("url");
            String method = dataObject.getString("method");
            // A missing "timeout" becomes 0; what 0 means is left to MateCodeRecommendService.
            int timeout = dataObject.getInteger("timeout") == null ? 0 : dataObject.getInteger("timeout");
            String uploadRequestStr = dataObject.getString("uploadRequest");
            // Only the text "true" (any case) enables upload mode; any other non-blank value, or a
            // blank one, selects the plain HTTP path.
            Boolean isUpload = StringUtils.isNotBlank(uploadRequestStr) ? Boolean.valueOf(uploadRequestStr) : false;
            Map<String, Object> headers = dataObject.getJSONObject("headers");
            Map<String, Object> params = dataObject.getJSONObject("params");
            String body = dataObject.getString("body");

            Optional<Object> response;

            if (isUpload) {
                JSONObject fileBody = dataObject.getJSONObject("fileBody");
                // Upload mode sends "fileBody" serialized as JSON and ignores "body", "params" and
                // "method"; a missing fileBody is sent as an empty string.
                response = MateCodeRecommendService.sendUpLoadMessage(requestUrl, fileBody == null ? "" : fileBody.toJSONString(), headers, timeout);
            } else {
                response = MateCodeRecommendService.sendHttpMessage(requestUrl, body == null ? "" : body, params, headers, method, timeout);
            }

            JSONObject res = new JSONObject();
            res.put("id", id);
            // Optional.get() throws when the service returns an empty result; the catch below then
            // returns the exception text instead of a response.
            res.put("data", response.get());

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", ChatMessageGetType.RETURN_REQUEST.getType());
            jsonObject.put("value", res.toJSONString());
            log.debug("[sendWidgetRequest] res ==> {}", JSON.toJSONString(jsonObject, true));
            // The response is both pushed to the chat view as a RETURN_REQUEST message and
            // returned to the caller; the pushed copy nests "res" as a JSON string under "value".
            sendChatMessage(JSON.toJSONString(jsonObject), false, false);
            return JSON.toJSONString(res);
        } catch (Exception ex) {
            log.error("queryDepartmentCode error...", ex);
            return ex.toString();
        }
    }

    /**
     * 发送消息到插件；若消息指定的扩展插件不存在或未启用，则向widget返回异常消息
     *
     * @param message widget消息
     */
    private void sendMessageToPlugin(JSONObject message) {
        String widgetId = message.getString("widgetId");
        String widgetMessage = message.getString("message");
        // 检查消息指定的扩展插件是否可用
        try {
            // If "message" is a plain string rather than an object, this lookup throws; the catch
            // logs it and the message is still forwarded below without the plugin check.
            JSONObject messageObj = message.getJSONObject("message");
            if (messageObj != null) {
                String extensionIdFromMessage = messageObj.getString("extensionId");
                if (StringUtils.isNotBlank(extensionIdFromMessage)) {
                    IdeaPluginDescriptor plugin = PluginManagerCore.getPlugin(PluginId.getId(extensionIdFromMessage));
                    // A missing or disabled extension plugin short-circuits delivery: the widget
                    // receives an error notice and the message is never published to PromptService
                    // or ExtensionService.
                    if (plugin == null || !plugin.isEnabled()) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("command", ChatMessageGetType.WIDGET_EXCEPTION_MESSAGE.getType());
                        jsonObject.put("errorCode", WidgetMessageCodeEnum.EXTENSION_PLUGIN_NOT_FOUND.getCode());
                        jsonObject.put("errorMessage", WidgetMessageCodeEnum.EXTENSION_PLUGIN_NOT_FOUND.getMessage());
                        ExtensionListener extensionListener = myProject.getMessageBus().syncPublisher(ExtensionListener.TOPIC_PLUGIN_TO_WIDGET);
                        extensionListener.onMessageFromPlugin(widgetId, jsonObject.toJSONString());
                        // The error is sent on both the extension topic and the prompt topic, and
                        // the prompt listener is called through both overloads, so every kind of
                        // widget listener sees it.
                        PromptProviderListener promptProviderListener = myProject.getMessageBus().syncPublisher(PromptProviderListener.TOPIC_PLUGIN_TO_WIDGET);
                        promptProviderListener.onMessageFromPlugin(widgetId, jsonObject.toJSONString());
                        promptProviderListener.onMessageFromPlugin(widgetId, jsonObject.toJSONString(), myProject);
                        return;
                    }
                }
            }
        } catch (Exception ex) {
            log.error("[sendMessageToPlugin] get extensionId error ==> {}", ex);
        }
        // Delivery goes to both PromptService and ExtensionService; each is handed the raw
        // "message" string, not the parsed object.
        PromptService.getInstance().publishMessageFromWidget(myProject, widgetId,widgetMessage);
        ExtensionService.getInstance().publishMessageFromWidget(myProject, widgetId, widgetMessage);
    }

    private void setChatID(String chatId) {
        this.myChatId = chatId;
    }

    private ShowWebDialog showWebDialog;

    private void showWebDialog(String urlValue, String type) {
        SwingUtilities.invokeLater(() -> {
            //可能由于多个请求导致页面多次打开，防止打开多个页面
            if (showWebDialog == null || !showWebDialog.isShowing()) {
                showWebDialog = new ShowWebDialog(myProject, urlValue, type);
                // The dialog is modal, so show() blocks this EDT task until the dialog closes.
                showWebDialog.setModal(true);
                showWebDialog.show();
            }
        });
    }

    private void closeWebDialog() {
        SwingUtilities.invokeLater(() -> {
            //仅在页面正在显示时关闭
            if (showWebDialog != null && showWebDialog.isShowing()) {
                showWebDialog.close(0);
            }
        });
    }

    /**
     * 提示未选中文字消息
     *
     * @param message            警告消息文本，允许为空
     * @param isNeedCheckLogin   是否检查登录状态
     */
    private void showTextRequiredMessage(String message, boolean isNeedCheckLogin) {
        // When login is required and missing, only the login prompt is shown and the text warning
        // is skipped.
        if (isNeedCheckLogin && !LoginService.getInstance().isLogin()) {
            NotificationUtil.myWarn(myProject, PluginInfoUtils.getPluginName(), I18nBundle.message("login.required"), null);
            LoginService.getInstance().checkLogin(myProject);
            return;
        }
        // A null, empty or whitespace-only message falls back to the localized "select text"
        // warning.
        String msg = StringUtil.isEmptyOrSpaces(message)
                ? I18nBundle.message("select.text.required")
                : message;
        NotificationUtil.myWarn(myProject, PluginInfoUtils.getPluginName(), msg, null);
    }

    /**
     * 反馈Bug和需求，通过选择本地文件的方式获取图片的绝对路径、文件大小、文件名
     *
     * @param project 项目
     */
    private void selectPicturesFeedback(@NotNull Project project) {
        ApplicationManager.getApplication().invokeLater(() -> {
            String absolutePath = "";
            double fileSize = 0.00;
            String fileName = "";
            FileChooserDescriptor descriptor = new FileChooserDescriptor(
                    true, false, false, false, false, true);
            descriptor.setShowFileSystemRoots(true);
            descriptor.withFileFilter(candidate -> FileUtil.isFeedBackPictureType(candidate));
            descriptor.setForcedToUseIdeaFileChooser(true);
            VirtualFile[] selectedFiles = FileChooser.chooseFiles(descriptor, project, null);
            // Cancelling the chooser sends nothing back to the chat view, unlike selectPicture
            // which replies with an empty array.
            if (selectedFiles.length == 0) {
                return;
            }
            List<JSONObject> valueList = new ArrayList<>();
            for (VirtualFile file : selectedFiles) {
                if (file != null) {
                    absolutePath = file.getPath();
                    // Size is reported in KiB, e.g. 2560 bytes gives 2.5.
                    fileSize = file.getLength() / 1024.00;
                    fileName = file.getName();
                    JSONObject value = new JSONObject();
                    value.put("absolutePath", absolutePath);
                    value.put("pictureSize", fileSize);
                    value.put("fileName", fileName);
                    valueList.add(value);
                }
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", ChatMessagePostType.RETURN_FEED_BACK_SELECT_FILE.getType());
            // The list is stored as an array here, while selectPicture and selectAttachmentUpload
            // send their arrays as JSON strings; the receiver must accept both shapes.
            jsonObject.put("value", valueList);
            getInstance(project).sendChatMessage(JSON.toJSONString(jsonObject), false, false);
        });
    }

    /**
     * 获取图片的绝对路径、base64格式文本、文件大小
     *
     * @param project 项目
     */
    private void selectPicture(@NotNull Project project) {
        ApplicationManager.getApplication().invokeLater(() -> {
            String absolutePath = "";
            String relativePath = "";
            double fileSize = 0.00;
            FileChooserDescriptor descriptor = new FileChooserDescriptor(
                    true, false, false, false, false, true);
            descriptor.setShowFileSystemRoots(true);
            descriptor.withFileFilter(candidate -> FileUtil.isSupportPictureType(candidate));
            descriptor.setForcedToUseIdeaFileChooser(true);
            VirtualFile[] files = FileChooser.chooseFiles(descriptor, project, null);
            JSONArray array = new JSONArray();
            for (VirtualFile file : files) {
                if (file != null) {
                    absolutePath = file.getPath();
                    relativePath = FileUtil.getRelativeFilePath(file, project);
                    fileSize = file.getLength() / 1024.00;
                    String content = "";
                    // getExtension() returns null for files without an extension, and the chooser
                    // filter decides whether such files can reach this line.
                    String fileExtension = file.getExtension().toLowerCase(Locale.ROOT);
                    try {
                        byte[] fileBytes = file.contentsToByteArray();
                        // Builds a data URL such as "data:image/png;base64,..."; the lower-cased
                        // extension is used directly as the MIME subtype.
                        content = "data:image/" + fileExtension + ";base64," + Base64.getEncoder().encodeToString(fileBytes);
                    } catch (IOException e) {
                        log.error("get picture base64 context error: {}", e.getMessage());
                    }
                    JSONObject value = new JSONObject();
                    value.put("absolutePath", absolutePath);
                    value.put("path", relativePath);
                    value.put("pictureSize", fileSize);
                    value.put("base64", content);
                    array.add(value);
                }
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", ChatMessagePostType.RETURN_PICTURE_INFO.getType());
            jsonObject.put("value", JSON.toJSONString(array));
            getInstance(project).sendChatMessage(JSON.toJSONString(jsonObject), false, false);
        });
    }

    /**
     * 选择上传附件
     *
     * @param project 项目
     */
    private void selectAttachmentUpload(@NotNull Project project) {
        ApplicationManager.getApplication().invokeLater(() -> {
            FileChooserDescriptor descriptor = new FileChooserDescriptor(
                    true, false, false, false, false, true);
            descriptor.setShowFileSystemRoots(true);
            descriptor.withFileFilter(candidate -> FileUtil.isSupportAttachmentType(candidate));
            descriptor.setForcedToUseIdeaFileChooser(true);
            VirtualFile[] files = FileChooser.chooseFiles(descriptor, project, null);
            JSONArray array = new JSONArray();
            for (VirtualFile file : files) {
                if (file != null) {
                    String absolutePath = file.getPath();
                    String relativePath = FileUtil.getRelativeFilePath(file, project);
                    double fileSize = file.getLength() / 1024.00;
                    JSONObject value = new JSONObject();
                    value.put("absolutePath", absolutePath);
                    value.put("path", relativePath);
                    value.put("size", fileSize);
                    // Only picture attachments carry inline base64 content; other attachment types
                    // send path and size alone.
                    if (FileUtil.isSupportPictureType(file)) {
                        String content = "";
                        String fileExtension = file.getExtension().toLowerCase(Locale.ROOT);
                        try {
                            byte[] fileBytes = file.contentsToByteArray();
                            content = "data:image/" + fileExtension + ";base64," + Base64.getEncoder().encodeToString(fileBytes);
                        } catch (IOException e) {
                            log.error("get attachment base64 context error: {}", e.getMessage());
                        }
                        value.put("base64", content);
                    }
                    array.add(value);
                }
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", ChatMessagePostType.RETURN_ATTACHMENT_UPLOAD_INFO.getType());
            jsonObject.put("value", JSON.toJSONString(array));
            getInstance(project).sendChatMessage(JSON.toJSONString(jsonObject), false, false);
        });
    }

    /**
     * 预览图片，返回预览结果
     *
     * @param project      项目
     * @param messageValue 消息内容
     */
    private void previewPicture(@NotNull Project project, @NotNull String messageValue) {
        JSONObject value = JSON.parseObject(messageValue);
        String absolutePath = value.getString("absolutePath");
        String base64 = value.getString("base64");
        String title = value.getString("title");
        // A local path takes precedence over base64 content; base64 is used only when no path is
        // given.
        if (StringUtils.isNotBlank(absolutePath)) {
            VirtualFile file = LocalFileSystem.getInstance().findFileByPath(absolutePath);
            if (file != null) {
                ApplicationManager.getApplication().invokeLater(() -> {
                    FileEditorManager.getInstance(project).openFile(file, true);
                });
                // Success is reported as soon as the file is found, before the queued openFile
                // runs.
                previewPictureResult(true, title);
            } else {
                previewPictureResult(false, title);
            }
        } else if (StringUtils.isNotBlank(base64)) {
            boolean isPreViewSuccess = FileUtil.previewBase64AsVirtualFile(myProject, base64, title);
            previewPictureResult(isPreViewSuccess, title);
        } else {
            previewPictureResult(false, title);
        }
    }

    /**
     * 预览图片结果
     *
     * @param success  是否预览成功
     * @param fileName 图片名称
     */
    private void previewPictureResult(boolean success, String fileName) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", ChatMessagePostType.RETURN_PICTURE_PREVIEW_INFO.getType());
        JSONObject valueObject = new JSONObject();
        valueObject.put("isPreviewSuccess", success);
        valueObject.put("title", fileName);
        jsonObject.put("value", JSON.toJSONString(valueObject));
        getInstance(myProject).sendChatMessage(JSON.toJSONString(jsonObject), false, false);
    }

    /**
     * 获取反馈者联系信息
     */
    private void getUserContact() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", ChatMessagePostType.RETURN_USER_CONTACT.getType());
        jsonObject.put("value", PluginManagerService.getInstance().getFeedbackUserContact());
        getInstance(myProject).sendChatMessage(JSON.toJSONString(jsonObject), false, false);
    }

    @NotNull
    private static DottingEntity updateDottingEntity(DotEntity collectionData, String line, DottingRequestInfo dottingRequestInfo, String content) {
        collectionData.setOutput(StringUtils.isNotBlank(content) ? content : "");
        collectionData.setOutputParameter(line);
        // Elapsed times are in milliseconds and stored as strings, e.g. start 1000 and first token
        // 1350 give "350".
        collectionData.setFirstElapsedTime((dottingRequestInfo.firstTokenTime - dottingRequestInfo.startTime) + "");
        collectionData.setSumElapsedTime((System.currentTimeMillis() - dottingRequestInfo.startTime) + "");
        // Converts by round-tripping through JSON, so only fields whose names match in DotEntity
        // and DottingEntity are carried over.
        DottingEntity dottingEntity = JSONObject.parseObject(JSONObject.toJSONString(collectionData), DottingEntity.class);
        dottingEntity.setRespEndTime(dottingRequestInfo.respEndTime);
        dottingEntity.setRespStartTime(dottingRequestInfo.respStartTime);
        return dottingEntity;
    }

    /**
     * 解析真实的数据
     *
     * @param message json字符串
     * @return 真实的字符串
     */
    private String parseRealData(String message) {
        try {
            // Removes only the first "data:" occurrence, which is expected to be a
            // server-sent-event prefix before a JSON array.
            message = message.replaceFirst("data:", "");
            JSONArray array = JSONArray.parseArray(message);
            // Returns the first non-null element of the array as a string; an empty array or any
            // parse failure yields "".
            String response = array.stream()
                    .filter(Objects::nonNull)
                    .findFirst()
                    .map(Objects::toString)
                    .orElse("");
            return response;
        } catch (Exception e) {
            log.error("[sendMessage] RealEventSource parseRealData has error={}", e);
            return "";
        }
    }

    /**
     * 复制代码
     *
     * @param jsonObjectMessage 包含复制文本、requestId和代码列表的消息
     */
    public void copyText(@NotNull JSONObject jsonObjectMessage) {
        String text = jsonObjectMessage.getString("value");
        String requestId = jsonObjectMessage.getString("requestId");
        JSONArray codeList = jsonObjectMessage.getJSONArray("codeList");
        // The copied text and request id are recorded before touching the clipboard so later paste
        // tracking can match them.
        DevelopBehaviorService.getInstance(myProject).setCopiedContent(text);
        DevelopBehaviorService.getInstance(myProject).setCopiedRequestId(requestId);
        // 创建一个包含文本的 StringSelection 对象
        Transferable contents = new StringSelection(text);
        CopyPasteManager.getInstance().setContents(contents);
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(ChatMessagePostType.COPY_SUCCEED.getType());
        sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        // Telemetry is recorded after the copy-success notice, so a telemetry failure cannot hide
        // a completed copy from the user.
        addCodehubDotDateByCodeList(codeList);
    }

    /**
     * 分享时打点
     *
     * @param jsonObject 包含代码列表和消息列表的分享内容
     */
    private void shareContentDotting(JSONObject jsonObject) {
        JSONArray codeList = jsonObject.getJSONArray("codeList");
        JSONArray messageList = jsonObject.getJSONArray("messageList");
        addCodehubDotDateByCodeList(codeList);
        if (messageList != null && !messageList.isEmpty()) {
            messageList.forEach(message -> {
                // Each message is scheduled separately on the application thread, and the chat id
                // is read when each task runs, not when it is scheduled.
                ApplicationManager.getApplication().invokeLater(() -> DottingService.getInstance(myProject).dottingAccept(JSON.toJSONString(message),myChatId));
            });
        }
    }

    /**
     * 通过代码信息打点
     *
     * @param codeList 代码信息列表，允许为空
     */
    private void addCodehubDotDateByCodeList(JSONArray codeList) {
        if (codeList == null) {
            return;
        }
        for (Object item : codeList) {
            // Entries that are not JSON objects are skipped silently.
            if (item instanceof JSONObject codeInfo) {
                String language = codeInfo.getString("language");
                String codeRequestId = codeInfo.getString("requestId");
                String code = codeInfo.getString("codeValue");
                CodeHubTelemetryAcceptService.getInstance(myProject).addAcceptContent(codeRequestId, code, null, null, language);
            }
        }
    }

    /**
     * 复制svg图片到剪贴板
     *
     * @param svgContent 图片信息
     * @param themeColor 主题色
     */
    public void copySvgToClipboard(String svgContent, String themeColor) {
        try {
            // The SVG arrives as a JSON array of integers; any parse or copy failure is reported
            // to the view as COPY_FAIL.
            List<Integer> svgDate = JSONArray.parseArray(svgContent, Integer.class);
            SvgToClipboard.copySvgToClipboard(svgDate, themeColor);
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setType(ChatMessagePostType.COPY_SUCCEED.getType());
            sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        } catch (Exception e) {
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setType(ChatMessagePostType.COPY_FAIL.getType());
            sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        }
    }
}
