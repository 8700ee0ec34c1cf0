/*
 * Fills a JSON object with the source lines it points at. addText reads a path and a line span
 * from the object and its metadata, calls readLines to fetch that span from disk under the project
 * root, and stores the text in both places. readLines returns an empty string rather than throwing
 * on bad input, so a failed lookup yields empty text.
 */
package com.huawei.snap.codebasecore.util;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtil {

    private static final Logger log = LoggerFactory.getLogger(FileUtil.class);

    public static void addText(JsonObject jsonObject,String projectPath){

        // Only metadata is checked; path, startLineNumber and endLineNumber are expected to exist,
        // since the Gson getters below are called on them directly.
        if (!jsonObject.has("metadata")) {
            log.error("jsonObject has not metadata,jsonObject :{}" , jsonObject);
            return;
        }
        JsonObject metadata = jsonObject.get("metadata").getAsJsonObject();
        int endLineNumber = metadata.get("endLineNumber").getAsInt();
        int startLineNumber = metadata.get("startLineNumber").getAsInt();
        String path = jsonObject.get("path").getAsString();
        log.debug("metadata:{},path:{},endLineNumber:{},startLineNumber:{}",
                metadata.toString(), path,endLineNumber,startLineNumber);
        String text = readLines(projectPath, path, startLineNumber, endLineNumber);
        log.debug("addText text:{}", text);
        // The same text goes on the top level and inside metadata, so readers of either see it.
        jsonObject.addProperty("text", text);
        metadata.addProperty("text",text);
        jsonObject.add("metadata", metadata);
    }

    /**
     * 读取文件的第startLine到endLine行内容
     *
     * @param relativePath 相对路径（如 "src/main.py"）
     * @param startLine    起始行（从1开始）
     * @param endLine      结束行（包含）
     * @return 指定行的内容，若越界则返回空
     */
    public static String readLines(String projectPath,String relativePath, Integer startLine, Integer endLine) {
        try {
            // 参数校验
            if (startLine == null || endLine == null) {
                return "";
            }

            // 拼接绝对路径（假设 projectPath 已知）

            Path basePath = Paths.get(projectPath).toAbsolutePath().normalize();
            // Normalizing both paths resolves segments such as "..", so a relative path like
            // "../other/a.txt" lands outside basePath and is rejected below.
            Path filePath = Paths.get(projectPath, relativePath).toAbsolutePath().normalize();
            log.info("filltext filePath:{}",filePath);

            // 检查文件是否位于项目目录内
            if (!filePath.startsWith(basePath)) {
                log.error("File is outside project path: " + filePath);
                return "";
            }

            // 检查文件是否存在
            if (!Files.exists(filePath)) {
                log.error("File does not exist: " + filePath);
                return "";
            }

            // 校验行号范围
            if (startLine < 1 || endLine < startLine) {
                log.error("Invalid line range: " + startLine + "-" + endLine);
                return "";
            }

            // 读取所有行
            List<String> allLines = Files.readAllLines(filePath);
            if (startLine > allLines.size()) {
                log.error("Start line exceeds file length: " + startLine);
                return "";
            }

            // 截取目标行（转为 0-based 索引）
            int end = Math.min(endLine, allLines.size());
            return allLines.subList(startLine - 1, end).stream()
                    .collect(Collectors.joining("\n"));

        } catch (IOException e) {
            // readAllLines decodes as UTF-8, so a file that is not valid UTF-8 also ends here with
            // empty text.
            log.error("Failed to read file: " + e.getMessage());
            return "";
        }
    }
}
