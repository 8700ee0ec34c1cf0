/*
 * Project-level service that relays memory operations between the chat panel and a local kernel
 * server: fetching an import template, letting the user pick a file and importing that file. Each
 * public operation ends with exactly one reply posted through sendMessage to ChatMessageManager,
 * except when importMemory cannot parse its input. An HTTP code other than success, a response
 * whose "status" is ERROR, or a caught exception each turns into an ERROR result. importMemory
 * reads the same "filePath" key that selectMemoryFile reports.
 */
package com.huawei.snap.chat.service.memory;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.util.FileUtil;
import com.huawei.codeelf.common.util.HttpStatusCode;
import com.huawei.codeelf.common.util.OkHttpUtil;
import com.huawei.snap.chat.agent.codeagent.CodeAgentKernelService;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.OperateStatusEnum;
import com.huawei.utcore.common.i18n.I18nBundle;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 里程碑功能
 */
public class MemoryService {

    private static final Logger log = LoggerFactory.getLogger(MemoryService.class);

    /**
     * Bound at construction and used for request headers, the chat message manager and the import
     * directory.
     */
    Project project;

    public MemoryService(Project project) {
        this.project = project;
    }

    /**
     * Returns the platform's project-scoped instance, so callers within one project share one
     * service.
     */
    public static MemoryService getInstance(Project project) {
        return project.getService(MemoryService.class);
    }

    /**
     * 查询里程碑文件模版
     */
    public void getMemoryTemplate() {
        log.info("getMemoryTemplate");
        try {
            Map<String, String> headers = OkHttpUtil.getHeaders(project);
            Pair<Integer, String> resp =
                OkHttpUtil.getWithCode(CodeAgentKernelService.getKernelServerAddress() + "/cag/memory/import/prompt", headers, null);

            Integer code = resp.getFirst();
            String respStr = resp.getSecond();
            log.info("getMemoryTemplate code: {} resp: {}", code, respStr);
            // Parsing happens before the code check so the server body can be forwarded on failure
            // too; any parse or lookup error lands in the catch, which replies ERROR with an empty
            // value.
            JSONObject respObj = JSONObject.parseObject(respStr);
            if (code == HttpStatusCode.SUCCESS.getCode()) {
                // An HTTP success can still carry a failure in the body; the comparison ignores
                // case, so "error" also counts. This branch replies with an empty object, while
                // the non-success branch below forwards the parsed body.
                if ("ERROR".equalsIgnoreCase(respObj.getString("status"))) {
                    sendMessage(ChatMessagePostType.RETURN_MEMORY_TEMPLATE.getType(),
                        I18nBundle.message("memory.template.query.failed"), OperateStatusEnum.ERROR.getName(), new JSONObject());
                } else {
                    sendMessage(ChatMessagePostType.RETURN_MEMORY_TEMPLATE.getType(),
                        I18nBundle.message("memory.template.query.success"), OperateStatusEnum.SUCCESS.getName(), respObj);
                }
            } else {
                sendMessage(ChatMessagePostType.RETURN_MEMORY_TEMPLATE.getType(),
                    I18nBundle.message("memory.template.query.failed"), OperateStatusEnum.ERROR.getName(), respObj);
            }
        } catch (Exception e) {
            log.error("getMemoryTemplate error! msg: {}", e.getMessage());
            sendMessage(ChatMessagePostType.RETURN_MEMORY_TEMPLATE.getType(),
                I18nBundle.message("memory.template.query.failed"), OperateStatusEnum.ERROR.getName(), new JSONObject());
        }
    }

    /**
     * Builds the reply envelope with the keys type, message, result and value, with the payload
     * under "value", then posts it as a JSON string.
     */
    private void sendMessage(String type, String message, String result, Object data) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", type);
        jsonObject.put("message", message);
        jsonObject.put("result", result);
        jsonObject.put("value", data);

        ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(jsonObject), false, false);
    }

    /**
     * 选择里程碑文件
     */
    public void selectMemoryFile() {
        // The chooser is a UI dialog, so it is queued to run later on the application's UI thread;
        // this method returns before the user picks anything.
        ApplicationManager.getApplication().invokeLater(() -> {
            String absolutePath = "";
            String relativePath = "";
            double fileSize = 0.0;
            // Only plain files are selectable, not folders or jars, and the filter below further
            // limits them to types FileUtil accepts for memory import.
            FileChooserDescriptor descriptor = new FileChooserDescriptor(true, false, false, false,
                false, true);
            descriptor.setShowFileSystemRoots(true);
            descriptor.withFileFilter(FileUtil::isSupportMemoryType);
            // Forces the IDE's own chooser instead of the operating system's native dialog.
            descriptor.setForcedToUseIdeaFileChooser(true);
            VirtualFile file = FileChooser.chooseFile(descriptor, project, null);
            JSONObject value = new JSONObject();
            // On cancel the file is null, yet SUCCESS is still sent with an empty value, so the
            // receiver must tell a cancel by the missing keys.
            if (file != null) {
                absolutePath = file.getPath();
                relativePath = FileUtil.getRelativeFilePath(file, project);
                // Converts bytes to mebibytes, e.g. 3,145,728 / 1024 / 1024 = 3.0.
                fileSize = file.getLength() / 1024.0 / 1024.0;
                value.put("fileSize", fileSize);
                value.put("fileName", file.getName());
                value.put("filePath", absolutePath);
                value.put("relativePath", relativePath);
            }
            sendMessage(ChatMessagePostType.RETURN_SELECT_MEMORY_FILE.getType(),
                "", OperateStatusEnum.SUCCESS.getName(), value);
        });
    }

    /**
     * 导入工程文件
     */
    public void importMemory(String messageValue) {
        // Parsed outside the try, so malformed input propagates to the caller and no reply message
        // is sent.
        JSONObject importObj = JSONObject.parseObject(messageValue);
        try {
            String filePath = importObj.getString("filePath");
            Map<String, String> headers = OkHttpUtil.getHeaders(project);
            JSONObject body = new JSONObject();
            body.put("filePath", filePath);

            // The project base path goes in the "directory" query parameter, while the chosen file
            // path travels in the JSON body.
            String url = OkHttpUtil.buildUri(CodeAgentKernelService.getKernelServerAddress() + "/cag/memory/import",
                builder -> builder.addParameter("directory", project.getBasePath()));
            Pair<Integer, String> resp = OkHttpUtil.postWithCode(url, headers, OkHttpUtil.getRequestBody(body));

            Integer code = resp.getFirst();
            String respStr = resp.getSecond();
            log.info("importMemory code: {} resp: {}", code, respStr);
            JSONObject respObj = JSONObject.parseObject(respStr);
            // Unlike the template query, both failure branches here forward the parsed server
            // body.
            if (code == HttpStatusCode.SUCCESS.getCode()) {
                if ("ERROR".equalsIgnoreCase(respObj.getString("status"))) {
                    sendMessage(ChatMessagePostType.RETURN_MEMORY_IMPORT_RESULT.getType(),
                        I18nBundle.message("memory.import.failed"), OperateStatusEnum.ERROR.getName(), respObj);
                } else {
                    sendMessage(ChatMessagePostType.RETURN_MEMORY_IMPORT_RESULT.getType(),
                        I18nBundle.message("memory.import.success"), OperateStatusEnum.SUCCESS.getName(), respObj);
                }
            } else {
                sendMessage(ChatMessagePostType.RETURN_MEMORY_IMPORT_RESULT.getType(),
                    I18nBundle.message("memory.import.failed"), OperateStatusEnum.ERROR.getName(), respObj);
            }
        } catch (Exception e) {
            log.error("importMemory error! msg: {}", e.getMessage());
            sendMessage(ChatMessagePostType.RETURN_MEMORY_IMPORT_RESULT.getType(),
                I18nBundle.message("memory.import.failed"), OperateStatusEnum.ERROR.getName(), new JSONObject());
        }
    }

    public Project getProject() {
        return project;
    }
}
