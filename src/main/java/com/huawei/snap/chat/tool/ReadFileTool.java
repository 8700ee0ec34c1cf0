/*
 * Handles a read-file tool call from a chat agent. execute picks a branch from the agent id in the
 * request body, reads the files named in the tool arguments from the project, attaches the results
 * to the request and passes it on through sendModelRequest. Code and ask agents get per-file line
 * ranges, with line caps, through readFileWithLineRange and readFileContent. The GTS agent gets
 * whole files through readContentFromFile. The core-cloud agent and all other agents get file
 * content through FileUtils wrapped in FileContentInfo. Relative paths are resolved against the
 * project base path. Every path used with a raw file stream must also pass isInsideProject.
 */
package com.huawei.snap.chat.tool;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.model.ReadFileEntity;
import com.huawei.codeelf.common.model.ReadFileResultEntity;
import com.huawei.codeelf.common.util.ProjectUtils;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.AgentToolResult;
import com.huawei.snap.chat.model.FileContentInfo;
import com.huawei.snap.chat.model.StatusEnum;
import com.huawei.snap.chat.model.ToolResult;
import com.huawei.snap.chat.util.FileUtils;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReadFileTool implements BashTool {
    private static final Logger log = LoggerFactory.getLogger(ReadFileTool.class);

    /**
     * Lower-case suffixes that isCodeFile accepts, each with its leading dot so they compare
     * directly with getFileSuffix output.
     */
    private static final List<String> CODE_FILE_LIST = List.of(".java");

    /**
     * Suffixes with a leading dot, matched exactly against getFileSuffix output by isBinaryFile,
     * so only a suffix written the same way as an entry here is treated as binary.
     */
    private static final List<String> BINARY_FILE_LIST = Arrays.asList(
            // 可执行文件和库
            ".exe", ".dll", ".sys", ".msi", ".so", ".dylib", ".a",
            // 二进制数据文件
            ".bin", ".run", ".app", ".apk", ".jar", ".class",
            // 压缩文件
            ".zip", ".rar", ".7z", ".tar", ".gz", ".bz2", ".xz",
            // 镜像文件
            ".dmg", ".iso", ".pkg",
            // 文档文件（部分是二进制格式）
            ".pdf", ".doc", ".docx", ".xls", ".xlsx", ".ppt", ".pptx", ".odt", ".ods", ".odp",
            // 图像文件
            ".jpg", ".jpeg", ".png", ".gif", ".bmp", ".tiff", ".tif", ".webp", ".psd", ".ai", ".eps", ".ico",
            // 音频文件
            ".mp3", ".wav", ".flac", ".aac", ".ogg", ".oga", ".m4a", ".wma", ".mid", ".midi",
            // 视频文件
            ".mp4", ".avi", ".mov", ".mkv", ".webm", ".flv", ".wmv", ".mpeg", ".mpg", ".3gp",
            // 数据库文件
            ".db", ".sqlite", ".sqlite3", ".mdb", ".accdb", ".frm", ".ibd", ".myd", ".myi", ".dbf",
            // 编译文件
            ".o", ".obj", ".lib", ".pyc", ".pyo", ".war", ".ear", ".bin", ".dat", ".pak",
            // 字体文件
            ".ttf", ".otf", ".woff", ".woff2",
            // 其他二进制文件
            ".blend", ".ps", ".torrent", ".sav", ".save", ".nes", ".smc", ".gb", ".gba", ".rom",
            // 虚拟机镜像
            ".vdi", ".vmdk", ".vhd", ".vhdx", ".qcow2",
            // 日志和Dump文件（有些是二进制格式）
            ".hprof"
    );

    /**
     * Used by all the helper methods to resolve paths and base directories, while execute checks
     * and sends through the project passed to it.
     */
    private final Project project;

    public ReadFileTool(Project project) {
        this.project = project;
    }

    @Override
    public void execute(JSONObject messageObj, Project project) {
        // The start, read-end and request timestamps logged in this method let the read time and
        // the model request time be measured separately.
        log.info("ReadFileTool start {}", System.currentTimeMillis());
        if (ProjectUtils.isInvalidProject(project)) {
            return;
        }
        JSONObject requestBody = messageObj.getJSONObject("requestBody");
        String agentId = requestBody.getString("agentId");
        // Code and ask agents send a list of files with line ranges under
        // taskParameters.tool_result, and the results are written back in place under the same
        // key.
        if (AgentUtil.isCodeAgent(agentId) || AgentUtil.isAskAgent(project, agentId)) {
            ChatMessageManager.getInstance(project).setToolFlag(true);
            // The preview flag and current mode are copied from the outer message into the request
            // body so they travel with the follow-up model request.
            boolean diffViewPreview = messageObj.getBoolean("diffViewPreview");
            JSONObject taskParameters = requestBody.getJSONObject("taskParameters");
            JSONArray agentToolResults = executeCodeAgentTool(taskParameters);
            log.info("ReadFileTool read end {}", System.currentTimeMillis());
            taskParameters.put("tool_result", agentToolResults);
            requestBody.put("taskParameters", taskParameters);
            requestBody.put("diffViewPreview", diffViewPreview);
            log.info("ReadFileTool request start {}", System.currentTimeMillis());
            requestBody.put("currentMode", messageObj.getString("currentMode"));
            requestBody.put("value", buildExecuteSuccessValue(messageObj));
            sendModelRequest(project, requestBody.toJSONString());
            log.info("ReadFileTool request end {}", System.currentTimeMillis());
        } else if (AgentUtil.isGTSCodeAgent(agentId)) {
            ChatMessageManager.getInstance(project).setToolFlag(true);
            JSONObject taskParameters = requestBody.getJSONObject("taskParameters");
            JSONArray agentToolResults = executeAgentModeTool(taskParameters);
            taskParameters.put("tool_result", agentToolResults);
            requestBody.put("taskParameters", taskParameters);
            sendModelRequest(project, requestBody.toJSONString());
        } else if (AgentUtil.isCoreCodeAgent(agentId)) {
            ToolResult toolResult = executeCloudCoreTool(messageObj);
            JSONArray objects = new JSONArray();
            objects.add(toolResult);
            requestBody.put("tool_results", objects);
            sendModelRequest(project, requestBody.toJSONString());
        } else {
            ToolResult toolResult = executeTool(messageObj);
            JSONArray objects = new JSONArray();
            objects.add(toolResult);
            requestBody.put("tool_results", objects);
            sendModelRequest(project, requestBody.toJSONString());
        }
    }

    private ToolResult executeCloudCoreTool(JSONObject messageObj) {
        JSONObject params = new JSONObject();
        // The arguments may arrive as a JSON string or as an already parsed object, so both forms
        // are normalised to a JSONObject before the path is read.
        if (messageObj != null && messageObj.containsKey("arguments")) {
            if (messageObj.get("arguments") instanceof String) {
                params = JSONObject.parseObject(messageObj.getString("arguments"));
            } else {
                params = (JSONObject) messageObj.get("arguments");
            }
            String path = params.getString("path");
            String excResult = "";
            String excType = "success";
            List<String> execRes = new LinkedList<>();
            if (StringUtils.isNotBlank(path)) {
                String template = "[%s]: %s";
                // A path containing ';' names several files, and each one is read into a "[path]:
                // content" entry. For "a.txt;;b.txt" the empty middle part is skipped. If b.txt is
                // missing, the result still holds a.txt's content, but the whole call is marked
                // "fail".
                if (path.contains(";")) {
                    for (String tmp : path.split(";")) {
                        if (!StringUtils.isEmpty(tmp)) {
                            VirtualFile virtualFile = FileUtils.getFileByPath(tmp, project);
                            if (virtualFile == null) {
                                execRes.add(String.format(Locale.ROOT,
                                        template, tmp, "The file does not exist."));
                                excType = "fail";
                            } else {
                                FileContentInfo fileContentInfo = buildFilePathInfo(virtualFile, project);
                                execRes.add(String.format(Locale.ROOT, template, tmp, fileContentInfo.getContent()));
                            }
                        }
                    }
                    // The joined entries are wrapped in one FileContentInfo that carries only the
                    // root path and the combined content, with no per-file paths.
                    excResult = JSONObject.toJSONString(
                            FileContentInfo.builder()
                                    .rootPath(project.getBasePath())
                                    .content(String.join("\n", execRes))
                                    .build());
                } else {
                    VirtualFile virtualFile = FileUtils.getFileByPath(path, project);
                    if (virtualFile == null) {
                        // For a single missing file the result is this plain message rather than
                        // JSON, unlike the found case.
                        excResult = "The file does not exist.";
                        excType = "fail";
                    } else {
                        FileContentInfo fileContentInfo = buildFilePathInfo(virtualFile, project);
                        excResult = JSONObject.toJSONString(fileContentInfo);
                    }
                }
            }

            // A blank path falls through to here with an empty result and type "success", because
            // excType starts as "success" in this method.
            return buildToolExcResult(excType, excResult, params.toJSONString(),
                    ToolsType.READ_FILE.getToolName());
        }
        log.debug("write to file tool, no path");
        // Returns null when the message has no arguments key, so the caller adds a null entry to
        // tool_results.
        return null;
    }

    private JSONArray executeAgentModeTool(JSONObject taskParameters) {
        JSONArray toolResults = taskParameters.getJSONArray("tool_result");
        JSONArray objects = new JSONArray();
        // Entries for other tool names are skipped, so the returned array holds only read-file
        // results.
        for (Object toolResultObject : toolResults) {
            JSONObject toolResult = (JSONObject) toolResultObject;
            if (!Objects.equals(toolResult.getString("name"), ToolsType.READ_FILE.getToolName())) {
                continue;
            }
            JSONObject arguments = toolResult.getJSONObject("arguments");
            String path = arguments.getString("path");
            // The absolute path is built by plain concatenation. readContentFromFile then checks
            // this path with isInsideProject, so a path such as "../x" that leaves the base
            // directory is refused.
            String filePath = project.getBasePath() + File.separator + path;
            String excResult = "";
            String status = toolResult.getString("status");
            // The file is read only when the user's status is "ok" (any case). Any other status
            // records a denial message instead of content.
            if (StringUtils.equalsIgnoreCase(status, "ok")) {
                excResult = readContentFromFile(path, excResult, filePath);
            } else {
                excResult = "The user denied this operation.";
            }
            AgentToolResult result = new AgentToolResult();
            result.setName(toolResult.getString("name"));
            result.setArguments(arguments);
            result.setResult(excResult);
            result.setStatus(Objects.equals(status, "ok")
                    ? StatusEnum.APPROVE.getStatus() : StatusEnum.REJECT.getStatus());
            result.setFeedback(toolResult.getString("feedback"));
            objects.add(result);
        }
        return objects;
    }
    
    private JSONArray executeCodeAgentTool(JSONObject taskParameters) {
        log.info("executeCodeAgentTool start {}", System.currentTimeMillis());
        JSONArray toolResults = taskParameters.getJSONArray("tool_result");
        JSONArray readFileResult = new JSONArray();
        for (Object toolResultObject : toolResults) {
            // Each entry is re-parsed from its string form, so later changes to these objects
            // never reach the original tool_result array.
            JSONObject toolResult = JSONObject.parseObject(toolResultObject.toString());
            if (!Objects.equals(toolResult.getString("name"), ToolsType.READ_FILE.getToolName())) {
                continue;
            }
            JSONObject arguments = toolResult.getJSONObject("arguments");
            List<JSONObject> fileList = arguments.getJSONArray("file").stream()
                    .map(file -> JSONObject.parseObject(JSON.toJSONString(file)))
                    .collect(Collectors.toList());
            String status = toolResult.getString("status");
            // 只允许读取1个文件则最多为1000行 如果多个文件则最多允许每个文件读取500行
            int maxReadLineLimit = fileList.size() == 1 ? 1000 : 500;
            List<ReadFileEntity> resultList = fileList.stream()
                    .map(file -> readFileWithLineRange(file, maxReadLineLimit))
                    .collect(Collectors.toList());
            buildCodeAgentRes(toolResult, arguments, resultList, status, readFileResult);
        }
        return readFileResult;
    }

    /**
     * Builds one ReadFileEntity per requested file. Its total line count is "-1" when the file is
     * refused, and otherwise it is the real count from getTotalLineCount.
     */
    private ReadFileEntity readFileWithLineRange(JSONObject file, int maxReadLine) {
        String path = file.getString("path");
        JSONArray lineRangeList = file.getJSONArray("lineRange");
        String filePath = project.getBasePath() + File.separator + path;
        int totalLineCount = -1;
        // The containment check runs before the existence check, so a path outside the project
        // reports "does not exist" even when the file is there.
        if (!isInsideProject(filePath) || !new File(filePath).exists()) {
            ReadFileResultEntity readFileResultEntity =
                    new ReadFileResultEntity("-1", String.format("The %s file does not exist.", filePath));
            return new ReadFileEntity(path, List.of(readFileResultEntity), String.valueOf(totalLineCount));
        }

        // Binary detection goes only by suffix, so file contents are never examined.
        if (isBinaryFile(new File(filePath))) {
            ReadFileResultEntity readFileResultEntity =
                    new ReadFileResultEntity("-1", "The binary file does not support reading.");
            return new ReadFileEntity(path, List.of(readFileResultEntity), String.valueOf(totalLineCount));
        }
        VirtualFile virtualFile = FileUtils.getFileByPath(filePath, project);
        Map<String, String> lianRangeMap = new HashMap<>();
        totalLineCount = getTotalLineCount(filePath, virtualFile);
        // With no ranges given, one default range is added. Example: a 300-line file with a
        // 1000-line cap gets "1-300", and a 5000-line file with a 500-line cap gets "1-500". An
        // empty file gets "1-0", which reads nothing.
        if (lineRangeList.isEmpty()) {
            lineRangeList.add("1-" + Math.min(totalLineCount, maxReadLine));
        }
        // Each range is read in a separate pass over the file, and results keep the order in which
        // the ranges were given.
        List<ReadFileResultEntity> list = lineRangeList.stream()
                .map(liRange -> readFileContent(filePath, virtualFile, liRange.toString(), lianRangeMap))
                .collect(Collectors.toList());
        return new ReadFileEntity(path, list, String.valueOf(totalLineCount));
    }

    private static void buildCodeAgentRes(JSONObject toolResult, JSONObject arguments, List<ReadFileEntity> resultList, String status, JSONArray readFileResult) {
        AgentToolResult result = new AgentToolResult();
        result.setName(toolResult.getString("name"));
        result.setArguments(arguments);
        // The per-file entities are serialised into one JSON string, so the receiver gets every
        // file's ranges inside a single result field.
        result.setResult(JSON.toJSONString(resultList));
        // Approval requires the status to equal "ok" exactly, with its case matching.
        result.setStatus(Objects.equals(status, "ok")
                ? StatusEnum.APPROVE.getStatus() : StatusEnum.REJECT.getStatus());
        result.setFeedback(toolResult.getString("feedback"));
        result.setIsNewClient(Boolean.TRUE);
        readFileResult.add(result);
    }

    /**
     * The VirtualFile is looked up from the relative path only to confirm the file exists. The
     * content itself is read from filePath. The incoming excResult is returned unchanged when the
     * file is empty, because it is only overwritten inside the read loop.
     */
    private String readContentFromFile(String path, String excResult, String filePath) {
        if (StringUtils.isNotBlank(path)) {
            VirtualFile virtualFile = FileUtils.getFileByPath(path, project);
            if (virtualFile == null || !isInsideProject(filePath)) {
                excResult = "The file does not exist.";
            } else {
                StringBuilder content = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(new FileInputStream(filePath), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Lines are rejoined with the platform line separator, so the original
                        // line endings are not kept, and a trailing separator is always added.
                        content.append(line).append(System.lineSeparator());
                        excResult = content.toString();
                    }
                } catch (IOException e) {
                    // On a read error the method returns whatever content was collected before the
                    // failure, or the incoming value if nothing was read.
                    log.error("Failed to read file content");
                }
            }
        } else {
            excResult = "The path is not found.";
        }
        return excResult;
    }

    private static ReadFileResultEntity readFileContent(String filePath, VirtualFile virtualFile, String liRange,
            Map<String, String> resultMap) {
        String[] split = liRange.split("-");
        int startLine = Integer.parseInt(split[0]);
        int endLine = Integer.parseInt(split[1]);
        String excResult = "";
        if (virtualFile == null || virtualFile.isDirectory()) {
            excResult = "The file does not exist or current is directory";
        } else {
            StringBuilder content = new StringBuilder();
            try {
                long byteCount = 0;
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(new FileInputStream(filePath), StandardCharsets.UTF_8))) {
                    String line;
                    int lineIndex = 0;
                    while ((line = reader.readLine()) != null) {
                        lineIndex++;
                        // Lines before the range are still read and discarded, so every range
                        // costs a read from the start of the file.
                        if (lineIndex < startLine) {
                            continue;
                        }
                        // Reading stops at the first line past the range. A start beyond the end
                        // of the file leaves the result empty.
                        if (lineIndex > endLine) {
                            break;
                        }
                        // 处理超长行, 防止上下文长度过长
                        String processedLine;
                        // Example: a 2500-character line is cut to its first 2000 characters
                        // followed by "...", so one long line cannot fill the model context.
                        if (line.length() > 2000) {
                            processedLine = line.substring(0, 2000) + "...";
                        } else {
                            processedLine = line;
                        }
                        content.append(processedLine).append(System.lineSeparator());
                        // 每次读取内容都更新累计字节数
                        byteCount += processedLine.getBytes(StandardCharsets.UTF_8).length;
                        excResult = content.toString();
                    }
                }
            } catch (Exception e) {
                // Any failure while reading keeps the lines collected so far as the result.
                log.error("Failed to read file content, error msg: {}", e.getMessage(), e);
            }
        }
        // The requested range string is echoed back so each piece of content can be matched to its
        // request.
        return new ReadFileResultEntity(liRange, excResult);
    }

    private ToolResult executeTool(JSONObject messageObj) {
        JSONObject params = new JSONObject();
        if (messageObj != null && messageObj.containsKey("arguments")) {
            if (messageObj.get("arguments") instanceof String) {
                params = JSONObject.parseObject(messageObj.getString("arguments"));
            } else {
                params = (JSONObject) messageObj.get("arguments");
            }
            String path = params.getString("path");
            String excResult = "";
            // Starts as "fail", so both a blank path and a missing file are reported as failures,
            // and only a found file switches the type to "success".
            String excType = "fail";
            if (StringUtils.isNotBlank(path)) {
                VirtualFile virtualFile = FileUtils.getFileByPath(path, project);
                if (virtualFile == null) {
                    excResult = "The file does not exist.";
                } else {
                    FileContentInfo fileContentInfo = buildFilePathInfo(virtualFile, project);
                    excType = "success";
                    excResult = JSONObject.toJSONString(fileContentInfo);
                }
            }
            return buildToolExcResult(excType, excResult, params.toJSONString(), ToolsType.READ_FILE.getToolName());
        }
        log.debug("write to file tool, no path");
        return null;
    }

    private static FileContentInfo buildFilePathInfo(VirtualFile file, Project project) {
        // The relative path always uses '/' separators, whatever the platform.
        String relativePath = FileUtil.getRelativePath(project.getBasePath(), file.getPath(), '/');
        return FileContentInfo.builder()
                .projectName(project.getName())
                .absolutePath(file.getPath())
                .relativePath(relativePath)
                .rootPath(project.getBasePath())
                .content(FileUtils.getFileContent(file, project))
                .build();
    }

    private boolean isInsideProject(String filePath) {
        try {
            // String.valueOf turns a null base path into the text "null", which no normalised
            // target can start with, so every path is refused in that case.
            Path base = Paths.get(String.valueOf(project.getBasePath())).toAbsolutePath().normalize();
            Path target = Paths.get(filePath).toAbsolutePath().normalize();
            // Both paths are made absolute and normalised first, so "base/../etc/x" resolves
            // outside the base and returns false. Path.startsWith compares whole name elements, so
            // "/proj2/a" is not inside "/proj".
            return target.startsWith(base);
        } catch (InvalidPathException e) {
            // An unparsable path string is treated as outside the project.
            return false;
        }
    }

    private static boolean isCodeFile(String path) {
        String fileSuffix = getFileSuffix(new File(path));
        return CODE_FILE_LIST.contains(fileSuffix.toLowerCase(Locale.ROOT));
    }

    /**
     * 判断文件是否为二进制文件
     *
     * @param file 文件
     * @return true：二进制文件 / false：非二进制文件
     */
    public static boolean isBinaryFile(File file) {
        String fileSuffix = getFileSuffix(file);
        return BINARY_FILE_LIST.contains(fileSuffix);
    }

    private static String getFileSuffix(File file) {
        // Missing files and directories get an empty suffix, so they never count as binary or as
        // code.
        if (!file.exists() || !file.isFile()) {
            return "";
        }

        String fileName = file.getName();
        // Only the text after the last dot counts: "a.tar.gz" gives ".gz", "Makefile" gives "",
        // and ".gitignore" gives ".gitignore".
        int index = fileName.lastIndexOf(".");
        if (index == -1) {
            return "";
        }
        return fileName.substring(index);
    }

    /**
     * Counts lines by reading the whole file once. It returns 0 for a missing or directory
     * VirtualFile, and on a read error it returns the count reached so far.
     */
    private static int getTotalLineCount(String filePath, VirtualFile virtualFile) {
        int lineCount = 0;
        if (virtualFile == null || virtualFile.isDirectory()) {
            return lineCount;
        }
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(filePath), StandardCharsets.UTF_8))) {
            while ((reader.readLine()) != null) {
                lineCount++;
            }
        } catch (IOException e) {
            log.error("Failed to count file lines: {}", filePath, e);
        }
        return lineCount;
    }
}
