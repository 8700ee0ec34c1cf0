package com.huawei.snap.chat.agent.askagent.codemate.impl.readfile.processor;

import com.huawei.snap.chat.agent.askagent.codemate.impl.readfile.ReadFileTool;
import com.huawei.snap.chat.agent.askagent.codemate.impl.readfile.ReadFileTool.Line;
import com.huawei.snap.chat.agent.askagent.codemate.impl.readfile.model.ReadFileRequest;
import com.huawei.snap.chat.agent.askagent.codemate.impl.readfile.model.ReadFileResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Base class for the read file tool processor for different file types.
 * Defines common interfaces and attributes.
 */
@Slf4j
public abstract class BaseReadFileProcessor {
    public static final String NAME = "read_file";
    private static final int MAX_LINES_FOR_SINGLE_FILE = 1000;
    private static final int MAX_LINES_FOR_MULTIPLE_FILES = 500;

    /**
     * Read the file according to the file path and range specified in the request.
     * Different types of file read in different way.
     *
     * @param request Encapsulates file path, line range, and other information.
     * @return Read response information, such as error information and text content (by line).
     */
    public ReadFileResponse process(ReadFileRequest request) {
        // Runs before doRead because processors read the line ranges this step fills in and
        // clamps.
        buildReadFileRange(request);

        long startTime = System.currentTimeMillis();
        ReadFileResponse readResponse = doRead(request);
        long endTime = System.currentTimeMillis();
        log.info("Processor Name: {}, Call Time: {} s", this.getProcessorName(), (double) (endTime - startTime) / 1000);
        return readResponse;
    }

    /**
     * Define read file ranges: Files can be read multiple times based on the segment, or the maximum number of rows can be read at a time.
     *
     * @param request Inputs request, including file info.
     */
    protected void buildReadFileRange(ReadFileRequest request) {
        List<Line> lineRange = request.getFileItem().getLineRange();
        // 如果未定义读取行
        if (CollectionUtils.isEmpty(lineRange)) {
            // Mutates the caller's list, so the default range must be added to a modifiable list;
            // an empty range always gets the single-file limit of 1000, whatever fileCount is.
            lineRange.add(new Line(0, MAX_LINES_FOR_SINGLE_FILE));
        } else {
            // Ranges from a multi-file request are capped lower so a whole call stays bounded.
            int limit = request.getFileCount() == 1 ? MAX_LINES_FOR_SINGLE_FILE : MAX_LINES_FOR_MULTIPLE_FILES;
            for (Line line : lineRange) {
                // A range whose start equals its end, or whose span reaches the limit, is
                // rewritten to start plus limit; for example start 40, end 40 with two files
                // becomes 40 to 540.
                if (line.getEndLine() != line.getStartLine() && line.getEndLine() - line.getStartLine() < limit) {
                    continue;
                }
                line.setEndLine(line.getStartLine() + limit);
            }
        }
    }

    /**
     * Execute read file process.
     *
     * @param request Read file request.
     * @return ReadFileResponse containing file content.
     */
    protected abstract ReadFileResponse doRead(ReadFileRequest request);

    protected String getProcessorName() {
        return this.getClass().getName();
    }

    /**
     * Builds the map handed to the model for one range; end_line is exclusive and already clamped
     * to totalLines.
     */
    public Map<String, Object> buildLlmContent(ReadFileTool.FileItem fileItem, Line line, int totalLines, String contentWithLineNumbers) {
        Map<String, Object> llmContent = new HashMap<>();
        llmContent.put("file", fileItem.getPath());
        llmContent.put("start_line", line.getStartLine());
        llmContent.put("end_line", line.getEndLine());
        llmContent.put("total_lines", totalLines);
        llmContent.put("content_with_line_numbers", contentWithLineNumbers);
        llmContent.put("name", NAME);

        // truncated_lines counts only lines after the range; for 1200 lines read 0 to 1000 it is
        // 200.
        if (line.getEndLine() < totalLines) {
            llmContent.put("truncated_lines", totalLines - line.getEndLine());
        }
        return llmContent;
    }
}
