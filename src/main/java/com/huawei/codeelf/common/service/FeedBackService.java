/*
 * Builds one feedback record per project and sends it to the feedback service on a background
 * thread. The record is filled from several sources: request and response snippets recorded by the
 * setters, HTTP errors from OkHttpUtil.HTTP_ERROR_MAP, login data, the JSON sent by the webview,
 * uploaded screenshots and the newest lines of the plugin and kernel logs. sendFeedBack ties these
 * together: it gathers images, uploads them either in one batch or one at a time depending on
 * TsBotServiceUtil.isYellowZone, fills the remaining fields, and drops the send if the record
 * repeats the last one that succeeded. It may gather logs through logHandle, then posts up to
 * three times. The log helpers pick the newest files whose name starts with a prefix and keep
 * their last lines within a shared 10 MiB byte budget.
 */
package com.huawei.codeelf.common.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.FeedBackBody;
import com.huawei.codeelf.common.model.FeedbackUrlBody;
import com.huawei.codeelf.common.util.LogConfigUtil;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.OkHttpUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.codeelf.common.util.VersionUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.util.concurrency.AppExecutorUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Obtained per project through getService, so every field below holds state for one project and is
 * shared by all calls made on that instance.
 */
public class FeedBackService {
    private static final Logger log = LoggerFactory.getLogger(FeedBackService.class);

    /**
     * Mutable record that the setters keep filling between sends; clearFeedBackData swaps in a
     * fresh one, and getFeedBackBody hands out this same object.
     */
    private FeedBackBody feedBackBody = new FeedBackBody();
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes; the byte cap used both for choosing log files and for
     * trimming log lines.
     */
    private static final long FEEDBACK_MAX_SIZE = 10 * 1024 * 1024;
    /**
     * Key of the last feedback that posted successfully: first is the chat id or trace id, second
     * is the description. It is replaced only after a successful post and is used to drop repeated
     * sends.
     */
    private Pair<String, String> lastFeedback = new Pair<>("", "");

    public static FeedBackService getInstance(@NotNull Project project) {
        return project.getService(FeedBackService.class);
    }

    /**
     * Starts a new record and empties this project's shared error list. lastFeedback is left as it
     * is, so the duplicate check still compares against the previous successful send.
     */
    public void clearFeedBackData(Project project) {
        feedBackBody = new FeedBackBody();
        List<Pair<String, String>> errorList = OkHttpUtil.HTTP_ERROR_MAP.get(project);
        if (errorList != null) {
            errorList.clear();
        }
    }

    // 构建反馈或评分请求的header和body
    public void setRequestHeaderAndBody(Map<String, String> headers, Object body) {
        // Works on a copy so that removing the token does not change the caller's map.
        Map<String, String> requestHeader = new HashMap<>(headers);
        requestHeader.remove("x-auth-token"); // 安全考虑：将鉴权信息从请求头移除
        // Read from the copy after the removal; it is null when the caller sent no trace id
        // header.
        feedBackBody.setLastTraceId(requestHeader.get("x-snap-traceid"));
        feedBackBody.setRequestHeader(JSON.toJSONString(requestHeader));
        feedBackBody.setRequestBody(JSON.toJSONString(body));
    }

    // 构建反馈或评分请求回答消息的数据
    public void setResponseFirstMsg(String responseId, Object response) {
        // Stores the id together with the JSON form of the first response message, so the record
        // can later be matched to that response.
        feedBackBody.setLastResponseId(responseId);
        feedBackBody.setResponseFirstMsg(JSON.toJSONString(response));
    }

    // 构建反馈或评分请求回答消息的数据
    public void setResponseLastMsg(Object response) {
        feedBackBody.setResponseLastMsg(JSON.toJSONString(response));
    }

    // 获取并上报用户内网身份、内网部门信息
    public void setUserInfo() {
        // Queries LoginService again on every call, so the record always carries the current login
        // id and the encoded department.
        feedBackBody.setUserInfo(new FeedBackBody.UserInfo(LoginService.getInstance().getId(), LoginService.getInstance().getEncodeUserDepart()));
    }

    // 构建反馈错误请求的数据
    public void setErrorInfo(Project project) {
        // Appends every recorded error for the project to the record. The list is not cleared
        // here, so a second call adds each error again.
        List<Pair<String, String>> errorList = OkHttpUtil.HTTP_ERROR_MAP.get(project);
        if (errorList != null) {
            for (Pair<String, String> error : errorList) {
                addError(error.getFirst(), error.getSecond());
            }
        }
    }

    public void addError(String errorText) {
        // Uses the current instant in ISO-8601 UTC form as the error's timestamp.
        addError(errorText, Instant.now().toString());
    }

    public void addError(String errorText, String timestamp) {
        feedBackBody.getErrors().add(new FeedBackBody.Error(errorText, timestamp));
    }

    /**
     * Copies the webview fields into the record. With fastjson, a missing messageCount becomes 0,
     * and a missing recentConversations array makes the loop throw. Any failure is logged only,
     * and fields set before the failure keep their new values.
     */
    private void setValueFromWebview(String valueStr) {
        try {
            JSONObject value = JSON.parseObject(valueStr);
            feedBackBody.setChatId(value.getString("chatId"));
            feedBackBody.setTimestamp(value.getString("timestamp"));
            feedBackBody.setDescription(value.getString("description"));
            feedBackBody.setMessageCount(value.getIntValue("messageCount"));
            JSONArray recentConversations = value.getJSONArray("recentConversations");
            List<FeedBackBody.RecentConversations> conversationsList = new ArrayList<>();
            for (int i = 0; i < recentConversations.size(); i++) {
                JSONObject conversation = recentConversations.getJSONObject(i);
                conversationsList.add(new FeedBackBody.RecentConversations(
                        conversation.getString("role"),
                        conversation.getString("content")
                ));
            }
            // The conversation list is replaced only when every entry parsed, so a failure partway
            // through leaves the previous list in place.
            feedBackBody.setRecentConversations(conversationsList);
        } catch (Exception e) {
            log.error("set feedback value from webview error: {}", e.getMessage());
        }
    }

    /**
     * 处理内核日志文件并准备反馈数据
     *
     * @param project IDEA项目对象
     */
    public void setKernelLog(Project project) {
        // An empty collection returns before any upload URL is requested, so kernelLog keeps its
        // previous value.
        StringBuilder logContent = collectKernelLog();
        if (logContent.length() == 0) {
            return;
        }
        // 处理日志内容
        String finalLogStr = logContent.toString().trim();
        // 获取上传URL
        FeedbackUrlBody feedbackUrlBody = TsBotService.getInstance().getUploadImageUrl(project, "kernel_log", "log");
        // Without an upload target no temp file is written and kernelLog is not touched.
        if (feedbackUrlBody == null) {
            log.warn("Failed to get upload URL for kernel log");
            return;
        }

        // 创建临时文件上传
        Path tempFilePath = null;
        try {
            // 创建临时文件
            tempFilePath = Files.createTempFile("tmp_kernel", ".log");
            // 写入日志内容
            Files.writeString(tempFilePath, finalLogStr, StandardCharsets.UTF_8);
            File tempFile = tempFilePath.toFile();
            // 上传日志文件
            boolean isSuccess = TsBotService.getInstance().uploadImage(project, tempFile, feedbackUrlBody);
            if (isSuccess) {
                log.info("Kernel log uploaded successfully: {}", feedbackUrlBody.getFileName());
                feedBackBody.setKernelLog(feedbackUrlBody.getFileName());
            } else {
                log.error("Kernel log upload failed.");

            }
        } catch (Exception e) {
            log.error("Process kernel log file failed: {}", e.getMessage(), e);
        } finally {
            if (tempFilePath != null) {
                try {
                    Files.deleteIfExists(tempFilePath);
                } catch (Exception e) {
                    log.warn("Failed to delete temp file: {}", tempFilePath, e);
                }
            }
            // The finally block runs after success, failure or an exception, so once a URL was
            // obtained the record always carries its file name.
            feedBackBody.setKernelLog(feedbackUrlBody.getFileName());
        }
    }

    /**
     * 处理插件日志文件并准备反馈数据
     *
     * @param project IDEA项目对象
     */
    public void setPluginLog(Project project) {

        // Follows the same path as setKernelLog, but with the plugin log and the "plugin_log"
        // upload name.
        StringBuilder logContent = collectPluginLog();
        if (logContent.length() == 0) {
            return;
        }

        // 处理日志内容
        String finalLogStr = logContent.toString().trim();

        // 获取上传URL
        FeedbackUrlBody feedbackUrlBody = TsBotService.getInstance().getUploadImageUrl(project, "plugin_log", "log");
        if (feedbackUrlBody == null) {
            log.warn("Failed to get upload URL for plugin log");
            return;
        }

        // 创建临时文件上传
        Path tempFilePath = null;
        try {
            // 创建临时文件
            tempFilePath = Files.createTempFile("tmp_plugin", ".log");
            // 写入日志内容
            Files.writeString(tempFilePath, finalLogStr, StandardCharsets.UTF_8);
            File tempFile = tempFilePath.toFile();
            // 上传日志文件
            boolean isSuccess = TsBotService.getInstance().uploadImage(project, tempFile, feedbackUrlBody);
            if (isSuccess) {
                log.info("Plugin log uploaded successfully: {}", feedbackUrlBody.getFileName());
            } else {
                log.error("Plugin log upload failed.");
            }
        } catch (IOException e) {
            log.error("Process plugin log file failed: {}", e.getMessage(), e);
        } finally {
            if (tempFilePath != null) {
                try {
                    Files.deleteIfExists(tempFilePath);
                } catch (Exception e) {
                    log.warn("Failed to delete temp file: {}", tempFilePath, e);
                }
            }
            // Set in the finally block, so the file name is recorded whatever the upload result
            // was.
            feedBackBody.setPluginLog(feedbackUrlBody.getFileName());
        }
    }

    /**
     * 保存用户联系方式
     *
     * @param contact 用户联系方式
     */
    private void saveUserContact(String contact) {
        // A null or empty contact is not stored, so a contact saved earlier in
        // PluginManagerService stays.
        if (StringUtils.isEmpty(contact)) {
            return;
        }
        PluginManagerService.getInstance().setFeedbackUserContact(contact);
    }

    /**
     * Returns at once; all the work below runs on the shared application executor and reports its
     * result only through notifications.
     */
    public void sendFeedBack(Project project, JSONObject jsonObject) {
        AppExecutorUtil.getAppExecutorService().submit(() -> {

            // 处理图片上传
            JSONArray jsonArray = Optional.ofNullable(jsonObject.getJSONArray("feedbackImgsPath"))
                    .orElse(new JSONArray());

            // 存储obs上的图片名字和图片路径
            List<String> feedBackObsImages = new ArrayList<>();
            // Holds only image files that exist; its size is later compared with the number of
            // uploaded names to choose between the full and partial success messages.
            List<File> imageFiles = new ArrayList<>(); // 存储待上传的图片文件

            // 第一步：收集所有需要上传的图片文件（包括Base64转换为临时文件）
            for (Object value : jsonArray) {
                // Entries that are not strings are skipped silently and are not counted as failed
                // images.
                if (!(value instanceof String)) {
                    continue;
                }
                String input = (String) value;
                File file; // 声明为无final，支持重新赋值

                // 首先检查是否为Base64格式
                if (input.startsWith("data:image/") && input.contains("base64,")) {
                    try {
                        // A data URL such as data:image/png;base64,... is decoded into a temp .png
                        // file. If decoding fails, that image is skipped.
                        file = handleBase64ToFile(input);
                        log.info("Base64 image decoded to temporary file: {}", file.getAbsolutePath());
                    } catch (Exception e) {
                        log.error("Failed to decode Base64 image", e);
                        continue;
                    }
                } else {
                    // 处理普通文件路径
                    file = new File(input);
                }

                // 检查文件是否存在
                if (!file.exists()) {
                    // Missing paths are skipped before upload, so they do not count against the
                    // success check later.
                    log.error("Feedback file does not exist: {}", file.getAbsolutePath());
                    continue;
                }
                // 添加到上传列表
                imageFiles.add(file);
            }

            // 第二步：根据爆炸半径决定上传策略
            if (TsBotServiceUtil.isYellowZone()) {
                // 黄区域：批量上传
                List<String> uploadedImages = uploadImagesForYellowZone(imageFiles);
                // The batch helper returns server-side object keys, and it returns an empty list
                // when the whole batch fails.
                if (!uploadedImages.isEmpty()) {
                    feedBackObsImages.addAll(uploadedImages);
                }
            } else {
                // 红区域：原有的逐个上传逻辑
                for (File file : imageFiles) {
                    // Example: "shot.final.png" has its last dot at ".png", so the upload name
                    // becomes 32 hex characters followed by ".png". A name without a dot gets no
                    // extension.
                    String fileName = file.getName();
                    // 生成上传图片的名称，防止文件名重复
                    int dotIndex = fileName.lastIndexOf(".");
                    String uploadImageName = UUID.randomUUID().toString().replaceAll("-", "") +
                            (dotIndex >= 0 ? fileName.substring(dotIndex) : "");

                    // 获取上传图片的地址
                    FeedbackUrlBody feedbackUrlBody = TsBotService.getInstance().getUploadImageUrl(project, uploadImageName, "image");
                    // The image is skipped; without an upload target it adds no name to the list.
                    if (feedbackUrlBody == null) {
                        log.error("Failed to get upload URL for: {}", uploadImageName);
                        continue;
                    }

                    // 上传图片
                    boolean isSuccess = TsBotService.getInstance().uploadImage(project, file, feedbackUrlBody);
                    // A failed upload adds no name, so the name count falls below
                    // imageFiles.size() and the partial success message is shown.
                    if (isSuccess) {
                        feedBackObsImages.add(uploadImageName);
                    }
                }
            }

            // fastjson's getBooleanValue returns false for absent keys, so all three options
            // default to off.
            boolean isChatHistory = jsonObject.getBooleanValue("isChatHistory");
            boolean needPluginLog = jsonObject.getBooleanValue("needPluginLog");
            boolean needPluginInfo = jsonObject.getBooleanValue("needPluginInfo");
            // Comma-joined stored names, e.g. "a.png,b.jpg"; the string is empty when nothing
            // uploaded.
            String feedbackImgsName = String.join(",", feedBackObsImages);
            String agentId = jsonObject.getString("agentId");
            feedBackBody.setFeedbackType(jsonObject.getString("feedbackType"));
            String contact = jsonObject.getString("contact");
            // The contact is saved before the duplicate check, so it is stored even when the send
            // is then dropped as a repeat.
            saveUserContact(contact);

            feedBackBody.setContact(contact);
            feedBackBody.setAttachment(feedbackImgsName);
            feedBackBody.setAgentId(agentId);
            feedBackBody.setAgentNameZH(jsonObject.getString("agent_name_zh"));
            feedBackBody.setAgentNameEN(jsonObject.getString("agent_name_en"));
            // Parsing errors inside are only logged, so the send goes on with whatever fields were
            // set.
            setValueFromWebview(jsonObject.getString("value"));

            // Chat-history feedback carries no request, response, trace, plugin log or error data,
            // and its duplicate key is the chat id plus the description.
            if (isChatHistory) {
                feedBackBody.setRequestHeader("");
                feedBackBody.setRequestBody("");
                feedBackBody.setResponseFirstMsg("");
                feedBackBody.setResponseLastMsg("");
                feedBackBody.setPluginLog("");
                feedBackBody.setLastTraceId("");
                feedBackBody.setLastResponseId("");
                feedBackBody.setErrors(new ArrayList<>());
                if (Objects.equals(lastFeedback.getFirst(), feedBackBody.getChatId()) && Objects.equals(lastFeedback.getSecond(), feedBackBody.getDescription())) {
                    return;
                }
            } else {
                // Other feedback uses the last trace id plus the description as its duplicate key.
                // A match returns silently, with no notification.
                if (Objects.equals(lastFeedback.getFirst(), feedBackBody.getLastTraceId()) && Objects.equals(lastFeedback.getSecond(), feedBackBody.getDescription())) {
                    return;
                }
            }
            // 设置用户信息
            setUserInfo();
            //仅当追问关联问答错误信息
            if (VersionUtil.isInternal() || needPluginLog) {
                // Adds the errors again after the chat-history branch emptied the list, so
                // chat-history feedback can still carry errors when this condition holds.
                setErrorInfo(project);
            }
            if (VersionUtil.isInternal() || needPluginInfo) {
                // EnvInfo is built with its no-argument constructor, so it gathers its data by
                // itself.
                feedBackBody.setEnvInfo(new FeedBackBody.EnvInfo());
            }
            if (!isChatHistory && VersionUtil.isInternal()) {
                // Internal builds gather logs for every send that is not chat history.
                logHandle(project);
            }
            //不追问或不包含关联问答，但追问了插件信息时上报开发问题
            if (!isChatHistory && VersionUtil.isHc() && needPluginInfo) {
                // With isHc, logs are gathered only when plugin info was requested and the send is
                // not chat history.
                logHandle(project);
            }
            //发送信息最多重试三次，某次重试成功后跳出循环；
            int maxRetryCount = 3;
            // Becomes true after the first successful post; the loop condition then stops any
            // further attempt.
            boolean success = false;
            // At most three attempts; an exception counts as a failed attempt and moves to the
            // next one.
            for (int retryCount = 0; retryCount < maxRetryCount && !success; retryCount++) {
                try {
                    success = TsBotService.getInstance().postFeedBack(project, feedBackBody);
                    if (success) {
                        // Records the same key that the duplicate check above compares, so an
                        // identical resend is dropped.
                        lastFeedback = new Pair<>(
                                isChatHistory ? feedBackBody.getChatId() : feedBackBody.getLastTraceId(),
                                feedBackBody.getDescription()
                        );
                        // All images uploaded. The continue re-checks the loop condition, which is
                        // now false because success is true, so the loop ends. Example: 3 files
                        // with 3 names gives the full success message, 3 files with 2 names gives
                        // the partial one.
                        if (feedBackObsImages.size() >= imageFiles.size()) {
                            NotificationUtil.info(
                                    project,
                                    PluginInfoUtils.getPluginName(),
                                    I18nBundle.message("chat.feedback.success"),
                                    null
                            );
                            // 跳过继续重试
                            continue;
                        }
                        NotificationUtil.info(
                                project,
                                PluginInfoUtils.getPluginName(),
                                I18nBundle.message("chat.feedback.Partial.success"),
                                null
                        );
                        // Ends after the partial success message; the failure block below would be
                        // skipped anyway, since success is true.
                        return;
                    }
                } catch (Exception e) {
                    log.error("Post feedback catch exception (attempt {}): {}", retryCount + 1, e.getMessage());
                }
            }
            // Reached with success false only after three attempts that returned false or threw.
            if (!success) {
                log.error("All retry attempts failed. Feedback not sent.");
                NotificationUtil.error(
                        project,
                        PluginInfoUtils.getPluginName(),
                        I18nBundle.message("chat.feedback.fail"),
                        null
                );
            }
        });
    }

    /**
     * 黄区域批量上传图片
     */
    private List<String> uploadImagesForYellowZone(List<File> files) {
        // Returns the server object keys of the images that were stored; any failure yields an
        // empty list rather than an exception.
        List<String> uploadedImageNames = new ArrayList<>();

        if (files.isEmpty()) {
            return uploadedImageNames;
        }

        try {
            // 图片数量限制：最多10个
            if (files.size() > 10) {
                log.warn("Too many images for yellow zone upload, limiting to first 10 files");
                // Example: 12 files sends only the first 10. The caller still counts 12 files, so
                // it shows the partial success message.
                files = files.subList(0, 10);
            }

            // 使用新的黄区域上传接口
            String uploadUrl = TsBotServiceUtil.getFeedbackImageYellowUrl();
            // The zone header is added to the map that getHeaders returns.
            Map<String, String> headers = TsBotServiceUtil.getHeaders();
            headers.put("x-snap-zone", "yellow");
            // first holds the HTTP status code and second the response body text.
            Pair<Integer, String> response = OkHttpUtil.uploadFilesWithCode(uploadUrl, headers, files);
            if (OkHttpUtil.checkResponseCode(response.first)) {
                log.info("upload images success");
                // The names come from success_files object_key values, not from local file names.
                // A missing array throws here and is caught below, so the result stays empty.
                JSONObject result = JSON.parseObject(response.second);
                // 提取success_files中的object_key
                JSONArray successFiles = result.getJSONArray("success_files");
                List<String> successFileNames = successFiles.stream()
                        .map(obj -> ((JSONObject) obj).getString("object_key"))
                        .collect(Collectors.toList());
                uploadedImageNames.addAll(successFileNames);
            } else {
                log.error("upload images failed, error_code: {}, body: {}", response.first, response.second);
            }
        } catch (Exception e) {
            log.error("Error uploading images for yellow zone: {}", e.getMessage(), e);
        }

        return uploadedImageNames;
    }

    /**
     * When isYellowZone is false, logs are uploaded as files and only their names are recorded.
     * Otherwise the log text itself goes into the record.
     */
    private void logHandle(Project project) {
        // 处理日志
        if (!TsBotServiceUtil.isYellowZone()) {
            // 红区：原有的上传逻辑
            setPluginLog(project);
            setKernelLog(project);
        } else {
            // 爆炸半径为黄区：直接收集日志文本，不上传到OBS
            // 使用新的log收集逻辑
            StringBuilder pluginLog = collectPluginLog();
            StringBuilder kernelLog = collectKernelLog();

            // 将日志内容直接设置到feedbackBody中
            if (pluginLog.length() > 0) {
                // Stores the trimmed log text directly, which can be up to about 10 MiB of lines.
                feedBackBody.setPluginLog(pluginLog.toString().trim());
                log.info("Plugin log collected for yellow zone: {} bytes", pluginLog.length());
            }

            if (kernelLog.length() > 0) {
                feedBackBody.setKernelLog(kernelLog.toString().trim());
                log.info("Kernel log collected for yellow zone: {} bytes", kernelLog.length());
            }
        }
    }

    // TODO:添加从log文件夹读取日志的工具类
    private StringBuilder collectPluginLog() {
        long totalLogSize = 0;
        StringBuilder pluginLog = new StringBuilder();
        // Keeps only ASCII letters, digits, dots and CJK characters, so "My Plugin-X" becomes the
        // file prefix "MyPluginX".
        String pluginName = PluginInfoUtils.getPluginName().replaceAll("[^a-zA-Z0-9.\u4e00-\u9fa5]", "");
        File[] plugins = collectLogFile(pluginName);
        if (plugins == null) {
            return pluginLog;
        }
        for (File file : plugins) {
            // Passing the running total makes the second file share the byte budget that the first
            // file already used.
            StringBuilder fileLog = collectLog(file.toPath(), totalLogSize);
            pluginLog.append(fileLog);
            // Adds the UTF-8 size of the text that was actually returned.
            totalLogSize += fileLog.toString().getBytes(StandardCharsets.UTF_8).length;
        }
        return pluginLog;
    }

    /**
     * Reads the whole file and walks it from the last line backwards, keeping the newest lines
     * whose sizes, added to totalLogSize, stay within FEEDBACK_MAX_SIZE. A missing or empty file
     * yields an empty builder.
     */
    private StringBuilder collectLog(Path path, long totalLogSize) {
        // 检查文件是否存在
        if (!Files.exists(path)) {
            return new StringBuilder();
        }
        try {
            // Reads the file as UTF-8; a malformed file throws an IOException, which is caught
            // below and gives an empty result.
            List<String> lines = Files.readAllLines(path);
            if (lines.isEmpty()) {
                return new StringBuilder();
            }

            // Per-line cap of 102,400 bytes, counting the line separator.
            final int MAX_LINE_SIZE = 100 * 1024;
            // 预计算换行符字节长度
            byte[] lineSepBytes = System.lineSeparator().getBytes(StandardCharsets.UTF_8);
            int lineSepLen = lineSepBytes.length;
            // 使用一次性过滤和收集行
            List<String> selectedLines = new ArrayList<>();
            // 从后向前处理，但只保存需要的行
            for (int i = lines.size() - 1; i >= 0; i--) {
                String line = lines.get(i);
                // 预先计算UTF-8字节长度
                byte[] lineBytes = line.getBytes(StandardCharsets.UTF_8);
                int lineLen = lineBytes.length;
                // 计算包含换行符的总大小
                int lineSize = lineLen + lineSepLen;
                // 处理超大行：直接截取需要的字节数
                if (lineSize > MAX_LINE_SIZE) {
                    // 直接截取 (MAX_LINE_SIZE - lineSepLen) 字节
                    lineSize = MAX_LINE_SIZE;
                    // Keeps the first bytes of an oversized line so that line plus separator
                    // counts exactly 102,400 bytes. A multibyte character cut at the boundary
                    // decodes as a replacement character.
                    line = new String(lineBytes, 0, lineSize - lineSepLen, StandardCharsets.UTF_8);
                }
                // 如果添加当前行会超过限制，则停止添加
                if ((totalLogSize + lineSize) <= FEEDBACK_MAX_SIZE) {
                    // 继续添加行
                } else {
                    // Stops at the first line that does not fit, so older lines are never added
                    // even if they are shorter. Example: at a running total of 10,485,700, a
                    // 99-byte line with a 1-byte separator gives 10,485,800, which exceeds the
                    // cap.
                    break; // 超过限制，停止添加
                }
                // 添加行并更新计数
                selectedLines.add(line);
                // The local total now covers the earlier budget plus this file; only the returned
                // text is counted back by the caller.
                totalLogSize += lineSize;
            }
            // 正向构建日志内容（因为选择是逆序的）
            // 预分配合适大小的StringBuilder
            StringBuilder logContent = new StringBuilder((int) totalLogSize);
            // Reverses the selection back into file order and ends every line with '\n'.
            for (int i = selectedLines.size() - 1; i >= 0; i--) {
                logContent.append(selectedLines.get(i)).append('\n');
            }
            return logContent;
        } catch (IOException e) {
            log.error("read log to feedback fail: {}", e.getMessage());
            return new StringBuilder();
        }
    }

    /**
     * Same flow as collectPluginLog, but with the "kernel" prefix, and it also catches unchecked
     * exceptions.
     */
    private StringBuilder collectKernelLog() {
        // 提取Kernel日志
        StringBuilder logContent = new StringBuilder();
        long totalLogSize = 0;
        try {
            // 查找 kernel 开头的日志文件
            File[] latestKernelLogFile = collectLogFile("kernel");
            // No log directory or no matching file leaves the result empty.
            if (latestKernelLogFile == null) {
                log.warn("No valid Kernel log file found");
                return logContent;
            }

            // 收集最新日志直到大小上限
            for (File file : latestKernelLogFile) {
                // Each file uses what is left of the shared 10 MiB budget.
                StringBuilder fileLog = collectLog(file.toPath(), totalLogSize);
                logContent.append(fileLog);
                // 按UTF-8字节数累计大小
                totalLogSize += fileLog.toString().getBytes(StandardCharsets.UTF_8).length;
            }
        } catch (Exception e) {
            log.error("Process kernel log file failed: {}", e.getMessage(), e);
        }
        return logContent;
    }

    /**
     * @param startsWith 日志文件名
     * @return 文件数组
     */
    private File[] collectLogFile(String startsWith) {
        // Sorts the matching files newest first and keeps them until two files are taken or their
        // combined size reaches 10 MiB. Example: a 12 MiB newest file gives just that one file; 3
        // MiB and 4 MiB files give both.
        long totalSize = 0;
        int count = 0;
        int countMax = 2;
        Path logDir = LogConfigUtil.getLogPath();
        File dir = logDir.toFile();
        // 检查目录是否存在
        if (!dir.exists() || !dir.isDirectory()) {
            log.warn("Kernel log directory does not exist: {}", logDir);
            return null;
        }

        File[] kernelFiles = dir.listFiles((file, name) -> name.startsWith(startsWith));
        if (kernelFiles == null || kernelFiles.length == 0) {
            log.warn("No Kernel log files found in: {}", logDir);
            return null;
        }

        // 先对文件按修改时间降序排序（最新的在前）
        Arrays.sort(kernelFiles, (f1, f2) -> Long.compare(f2.lastModified(), f1.lastModified()));
        // 遍历排序后的文件，累计字节数和文件数量
        for (File file : kernelFiles) {
            // The file that reaches a limit is still included, because count is raised before the
            // check.
            totalSize += file.length();
            count++;
            // 检查累计条件：字节数≥阈值 或 文件数量≥阈值
            if (totalSize >= FEEDBACK_MAX_SIZE || count >= countMax) {
                // copyOf keeps the first count entries, which are the newest files.
                break; // 达到任一条件即终止累计
            }
        }
        // 用 Arrays.copyOf 截取前 count 个文件作为最终结果（避免长度浪费）
        return Arrays.copyOf(kernelFiles, count);
    }

    /**
     * 将Base64编码的图片字符串转换为临时文件
     *
     * @param base64String Base64格式的图片字符串
     * @return 临时文件对象
     * @throws IOException 文件操作异常
     */
    private File handleBase64ToFile(String base64String) throws IOException {
        // 解析Base64数据
        int commaIndex = base64String.indexOf(",");
        // The caller only passes strings containing "base64,", so a comma is normally present. The
        // exception is caught by sendFeedBack's catch, which skips that image.
        if (commaIndex == -1) {
            throw new IllegalArgumentException("Invalid Base64 format");
        }

        // Lower-casing makes "data:image/JPEG;base64" map to ".jpg". Types not listed, such as
        // webp, get ".tmp".
        String header = base64String.substring(0, commaIndex).toLowerCase(Locale.ROOT);
        String base64Data = base64String.substring(commaIndex + 1);

        // 根据Content-Type确定文件扩展名
        String suffix = ".tmp";
        if (header.contains("image/jpeg") || header.contains("image/jpg")) {
            suffix = ".jpg";
        } else if (header.contains("image/png")) {
            suffix = ".png";
        } else if (header.contains("image/gif")) {
            suffix = ".gif";
        }

        // 解码Base64数据
        byte[] decodedBytes = Base64.getDecoder().decode(base64Data);

        // 创建临时文件
        File tempFile = File.createTempFile("feedback_", suffix);

        // 写入文件数据
        try (FileOutputStream fos = new FileOutputStream(tempFile)) {
            // Writes the decoded bytes; Base64.getDecoder().decode above throws
            // IllegalArgumentException on invalid characters before any file is created.
            fos.write(decodedBytes);
        }

        // 设置临时文件在JVM退出时自动删除
        tempFile.deleteOnExit();
        // The file stays on disk until the JVM exits; sendFeedBack does not delete it after
        // upload.
        return tempFile;
    }

    /**
     * Returns the live record, so changes made through it show up in the next send.
     */
    public FeedBackBody getFeedBackBody() {
        return feedBackBody;
    }
}
