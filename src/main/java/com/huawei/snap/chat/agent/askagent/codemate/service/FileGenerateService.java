/*
 * Applies model-generated file edits to the open project. stageGenerateContent parses a JSON
 * message, closes the diff view, checks the mode, then walks the blocks array, dropping blocks
 * without a name, arguments or an in-project path. It hands write_to_file blocks to getWriteToFile
 * and replace_in_file blocks to ReplaceInFileTool. After the loop, and in rejectGenerateContent, a
 * RETURN_GENERATE_FILELIST reply with an empty list goes back through ChatMessageManager; the
 * early returns send no reply.
 */
package com.huawei.snap.chat.agent.askagent.codemate.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.agent.askagent.AskAgentService;
import com.huawei.snap.chat.tool.check.ModelSupportToolsEnum;
import com.huawei.snap.chat.agent.askagent.codemate.impl.ReplaceInFileTool;
import com.huawei.snap.chat.agent.askagent.codemate.utils.DiffView;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessageGetType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileGenerateService {
    private static final Logger log = LoggerFactory.getLogger(FileGenerateService.class);

    private Project project;

    public FileGenerateService(Project project) {
        this.project = project;
    }

    public void stageGenerateContent(@NotNull Project project, String message, String chatId) {
        // The asynchronous refresh asks the virtual file system to pick up disk changes before
        // edits are staged.
        LocalFileSystem.getInstance().refresh(true);
        // 如果message为空，直接退出
        if (StringUtils.isEmpty(message)) {
            log.error("indices is null or empty.");
            return;
        }
        JSONObject data = JSONObject.parseObject(message);
        DiffView view = AskAgentService.getInstance(project).getDiffView();
        // The diff view is closed before the blocks are checked, so even a message with no blocks
        // closes it.
        view.closeDiff();
        JSONArray blocks = data.getJSONArray("blocks");
        // 如果 blocks 为空或没有block，直接返回
        if (blocks == null || blocks.isEmpty()) {
            log.error("No blocks found in the message.");
            return;
        }
        String basePath = project.getBasePath();
        Map<String, String> inputArguments = data.getObject("arguments", Map.class);
        // When the mode check fails, the method returns with no log and no reply message.
        if (!ModelSupportToolsEnum.checkWriteIsSupport(data.getString("mode"), inputArguments)) {
            return;
        }
        // 循环遍历 blocks
        for (Object block : blocks) {
            // Each element is turned back into text and reparsed, so it becomes a JSONObject
            // whatever type the array holds.
            JSONObject blockJson = JSONObject.parseObject(block.toString());
            JSONObject arguments = blockJson.getJSONObject("arguments");
            String toolName = blockJson.getString("name");
            if (toolName == null || arguments == null) {
                log.error("Type or Arguments are missing in a block.");
                continue;
            }
            String path = arguments.getString("path");
            if (StringUtils.isEmpty(path)) {
                log.error("Path is missing in an argument.");
                continue;
            }
            if (!isInsideBasePath(basePath, path)) {
                log.error("Path is outside the project: {}", path);
                continue;
            }
            String fileName = new File(basePath + File.separator + path).getName();

            // Block names other than these two are ignored without a log.
            if (StringUtils.equals(toolName, "write_to_file")) {
                getWriteToFile(project, arguments, path, blockJson);
            } else if (StringUtils.equals(toolName, "replace_in_file")) {
                ReplaceInFileTool.getReplaceInfile(project, arguments, path, basePath, fileName, blockJson);
            }
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", ChatMessageGetType.RETURN_GENERATE_FILELIST.getType());
        // The value is the string [], an empty JSON array.
        jsonObject.put("value", JSONObject.toJSONString(new ArrayList<>()));
        ChatMessageManager.getInstance(project).sendChatMessage(jsonObject.toJSONString(), false, false);
    }

    /**
     * Resolves path against basePath and normalizes both, so .. segments are applied before the
     * check. With base /p, a/b gives /p/a/b and passes, ../x gives /x and fails, and . gives /p
     * itself and fails. Path.startsWith compares name elements, so /p2 is not inside /p. A path
     * the platform cannot parse yields false.
     */
    private static boolean isInsideBasePath(String basePath, String path) {
        try {
            Path base = Paths.get(String.valueOf(basePath)).toAbsolutePath().normalize();
            Path target = Paths.get(basePath + File.separator + path).toAbsolutePath().normalize();
            return target.startsWith(base) && !target.equals(base);
        } catch (InvalidPathException e) {
            return false;
        }
    }

    public void rejectGenerateContent(@NotNull Project project, String message) {
        DiffView view = AskAgentService.getInstance(project).getDiffView();
        view.closeDiff();
        // Sends the same empty file list reply that stageGenerateContent sends after its loop.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", ChatMessageGetType.RETURN_GENERATE_FILELIST.getType());
        jsonObject.put("value", JSONObject.toJSONString(new ArrayList<>()));
        ChatMessageManager.getInstance(project).sendChatMessage(jsonObject.toJSONString(), false, false);
    }

    @Nullable
    private void getWriteToFile(@NotNull Project project, JSONObject arguments, String path, JSONObject blockJson) {
        // The tool flag is set before the content check, so it is raised even when nothing is
        // written.
        ChatMessageManager.getInstance(project).setToolFlag(true);
        String content = arguments.getString("content");
        if (StringUtils.isEmpty(content)) {
            return;
        }
        File originFile = new File(project.getBasePath() + File.separator + path);
        // A false result from mkdirs is only logged; the write goes ahead either way.
        if (!originFile.getParentFile().mkdirs()) {
            log.error("File path creation failed");
        }
        // Outside .html files, &lt; and &gt; are turned back into angle brackets; HTML keeps its
        // entities as sent.
        if (!path.endsWith(".html")) {
            content = content.replace("&lt;", "<").replace("&gt;", ">");
        }
        // With append false, an existing file is overwritten with UTF-8 text; the writer is
        // flushed and closed when the try block ends.
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(originFile, false),
                StandardCharsets.UTF_8))) {
            writer.write(content);
            // 打开文件编辑器
            String finalFilePath = project.getBasePath() + File.separator + path;

            // Opening an editor must happen on the UI thread, so it is queued with invokeLater.
            // refreshAndFindFileByPath makes the virtual file system see the new file, and the
            // editor opens only if the file is found.
            ApplicationManager.getApplication().invokeLater(() -> {
                VirtualFile virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(finalFilePath);
                if (virtualFile != null && virtualFile.exists()) {
                    FileEditorManager.getInstance(project).openFile(virtualFile, true);
                    log.info("write to file succeed: {}", finalFilePath);
                }
            });

        } catch (IOException e) {
            // Write failures are logged and not rethrown, so the caller moves on to the next
            // block.
            log.error("Error writing to file: " + path, e);
        }
    }
}
