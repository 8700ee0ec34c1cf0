/*
 * Reads a VirtualFile as UTF-8 text, cuts each line to at most 2000 characters, then slices and
 * numbers the line ranges the request asks for. It runs through the base process(), which fills or
 * caps the ranges first. Here each end line is clamped to the file length and written back into
 * the request's own Line objects. Each valid range adds one map built by buildLlmContent. The
 * first invalid range returns an error response, and the maps already built for earlier ranges are
 * dropped.
 */
package com.huawei.snap.chat.agent.askagent.codemate.impl.readfile.processor;

import com.huawei.snap.chat.agent.askagent.codemate.core.ToolErrorType;
import com.huawei.snap.chat.agent.askagent.codemate.core.ToolResult;
import com.huawei.snap.chat.agent.askagent.codemate.impl.readfile.ReadFileTool.Line;
import com.huawei.snap.chat.agent.askagent.codemate.impl.readfile.model.ReadFileRequest;
import com.huawei.snap.chat.agent.askagent.codemate.impl.readfile.model.ReadFileResponse;
import com.intellij.openapi.application.ReadAction;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class TextReadFileProcessor extends BaseReadFileProcessor {
    /**
     * A longer line keeps its first 2000 characters plus "...", so a line of 2500 characters
     * becomes 2003 characters.
     */
    private static final int TRUNCATE_LENGTH_EVERY_RAW = 2000;

    @Override
    protected ReadFileResponse doRead(ReadFileRequest request) {
        // VirtualFile contents are read inside a platform read action. An IOException is logged
        // and becomes "", so it ends in the empty-content error below instead of being thrown.
        String content = ReadAction.compute(() -> {
            try {
                byte[] bytes = request.getVirtualFile().contentsToByteArray();
                return new String(bytes, StandardCharsets.UTF_8);
            } catch (IOException e) {
                log.error("Exceptions to reading files, {}", e.getMessage());
                return "";
            }
        });

        // isBlank means a file holding only whitespace is rejected here as well.
        if (StringUtils.isBlank(content)) {
            return ReadFileResponse.builder().errorToolResult(ToolResult.error("The file content is empty",
                BaseReadFileProcessor.NAME, ToolErrorType.FILE_READ_FAILURE)).build();
        }

        // 记录截断后的行列表
        List<String> processedLines = new ArrayList<>();

        // 预分配StringBuilder以提高性能
        StringBuilder truncatedLine = new StringBuilder(2003); // 2000 + "..."

        // \R matches any line break, including \r\n. split drops trailing empty strings, so
        // "a\nb\n" gives 2 lines, not 3.
        String[] lines = content.split("\\R");
        for (String line : lines) {
            // 重用StringBuilder
            truncatedLine.setLength(0);
            if (line.length() > TRUNCATE_LENGTH_EVERY_RAW) {
                String headStr = line.substring(0, TRUNCATE_LENGTH_EVERY_RAW);
                truncatedLine.append(headStr).append("...");
            } else {
                truncatedLine.append(line);
            }
            // toString copies the buffer, which is why the builder can be cleared and reused on
            // the next pass.
            processedLines.add(truncatedLine.toString());
        }

        int totalLines = processedLines.size();
        List<Line> lineRange = request.getFileItem().getLineRange();
        List<Map<String, Object>> listMap = new ArrayList<>();
        for (Line line : lineRange) {
            // An end of 0 or less means read to the end of the file; otherwise the end is clamped.
            // For example, a 120-line file with the range 100..1100 becomes 100..120. Writing the
            // value back makes buildLlmContent report the clamped end. It adds truncated_lines
            // only when the range stops before the last line.
            int endLine = line.getEndLine() > 0 ? Math.min(line.getEndLine(), totalLines) : totalLines;
            line.setEndLine(endLine);

            // Start is 0-based, so a start equal to totalLines already lies past the last line.
            if (line.getStartLine() >= totalLines) {
                return ReadFileResponse.builder()
                    .errorToolResult(ToolResult.error(String.format(Locale.ROOT,
                        "Offset %d exceeds file length (%d lines)", line.getStartLine(), totalLines),
                        BaseReadFileProcessor.NAME, ToolErrorType.INVALID_PARAMS)).build();
            }

            // Start can exceed end when the caller gives a positive end below start, because the
            // base class only caps ranges and never reorders them.
            if (line.getStartLine() < 0 || line.getStartLine() > endLine) {
                return ReadFileResponse.builder()
                    .errorToolResult(ToolResult.error(String.format(Locale.ROOT,
                        "Invalid line range: start %d, end %d", line.getStartLine(), endLine),
                        BaseReadFileProcessor.NAME, ToolErrorType.INVALID_PARAMS)).build();
            }

            // 第二次处理：根据start_line和end_line对文本进行截取
            List<String> selectedLines = processedLines.subList(line.getStartLine(), endLine);

            // 添加行号（从1开始计数）
            String contentWithLineNumbers = IntStream.range(0, selectedLines.size())
                .mapToObj(i -> String.format("%6d|%s", line.getStartLine() + i + 1, selectedLines.get(i)))
                .collect(Collectors.joining("\n"));

            // Each line of the text is shown with a 1-based number, right-aligned in 6 columns,
            // followed by '|'. A start of 9 gives a first line of "    10|...".
            Map<String, Object> llmContent = buildLlmContent(request.getFileItem(), line, totalLines, contentWithLineNumbers);
            listMap.add(llmContent);
        }

        // The maps are in the same order as the request's ranges.
        return ReadFileResponse.builder().listMap(listMap).build();
    }
}
