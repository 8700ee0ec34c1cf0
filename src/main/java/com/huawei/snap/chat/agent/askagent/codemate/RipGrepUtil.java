/*
 * Runs a bundled ripgrep (rg) binary over a directory and turns its JSON event stream into
 * per-file groups of numbered source lines. Creating an instance copies the platform's rg binary
 * from the classpath into a temp file. search then builds the command line, starts the process,
 * parses stdout line by line into the inner result classes, and formats those into
 * SearchFilesResultEntity objects with padded line numbers and line ranges. Adjacent match and
 * context lines are merged into one group, and limits on events, line length and file count keep
 * the output bounded. A finally block waits for the process to end, or destroys it, even when
 * parsing throws.
 */
package com.huawei.snap.chat.agent.askagent.codemate;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.snap.chat.agent.askagent.codemate.model.searchfile.SearchFileContent;
import com.huawei.snap.chat.agent.askagent.codemate.model.searchfile.SearchFileLine;
import com.huawei.snap.chat.agent.askagent.codemate.model.searchfile.SearchFilesResultEntity;
import com.huawei.snap.chat.util.PlatformUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RipGrepUtil{
    private static final Logger log = LoggerFactory.getLogger(RipGrepUtil.class);
    /**
     * This initializer runs before the constructor body, so every new RipGrepUtil extracts its own
     * copy of rg to a fresh temp file. A failed extraction surfaces as the IOException declared on
     * the constructor.
     */
    private final File rgExecutable = extractRgExecutable();
    // 最大搜索结果数;
    private static final int MAX_RESULTS = 300;
    // 最大行长度
    private static final int MAX_LINE_LENGTH = 500;
    // 最大输出行数 (rg --json 每个事件一行)
    private static final int MAX_OUTPUT_LINES = 1500;
    // JSON 解析器
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Suffix used on Windows, so the lookup becomes /bin/rg-windows.exe; other platforms append
     * the name from PlatformUtils unchanged.
     */
    private static final String RG_WINDOWS_EXE = "windows.exe";

    /**
     * Empty on purpose; the rgExecutable initializer does the work, and that is why IOException is
     * declared here.
     */
    public RipGrepUtil() throws IOException {}

    /**
     * 提取当前平台对应的rg可执行文件
     */
    private File extractRgExecutable() throws IOException{
        String platform = PlatformUtils.getPlatform();
        if ("windows".equals(platform)) {
            platform = RG_WINDOWS_EXE;
        }
        String resourcePath = "/bin/rg-" + platform;
        log.debug("Extracting rg executable for platform: {}", platform);

        // getResourceAsStream returns null rather than throwing when the resource is absent, so an
        // unsupported platform is turned into an explicit FileNotFoundException.
        try (InputStream is = RipGrepUtil.class.getResourceAsStream(resourcePath)) {
            if (is == null) {
                throw new FileNotFoundException("Embedded rg not found for platform: " + platform);
            }

            File tempFile = createTempExecutableFile(is);
            // 添加可执行权限
            PlatformUtils.setExecutablePermissions(tempFile);
            return tempFile;
        }
    }

    /**
     * 创建临时的可执行文件
     */
    private File createTempExecutableFile(InputStream is) throws IOException {
        // createTempFile makes a uniquely named file in the system temp directory. deleteOnExit
        // removes it only when the JVM exits, not when this instance is dropped.
        File tempFile = File.createTempFile("rg-", ".tmp");
        tempFile.deleteOnExit();
        try (InputStream stream = is) {
            // REPLACE_EXISTING is needed because createTempFile has already created the empty
            // target; without it Files.copy would throw FileAlreadyExistsException.
            Files.copy(is, tempFile.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            return tempFile;
        }

    }

    /**
     * 搜索数据
     *
     * @param pattern       要搜索的模式（正则表达式）
     * @param searchDir     要搜索的目录
     * @param filePattern 文件名模式（glob模式, 如: test.java）
     * @return 结构化的搜索结果列表
     * @throws IOException 如果搜索过程中发生错误
     * @throws InterruptedException 如果进程被中断
     */
    public List<SearchFilesResultEntity> search(String pattern, String searchDir, String filePattern) throws IOException, InterruptedException {
        ProcessBuilder pb = buildProcess(pattern, searchDir, filePattern);
        // Stderr is discarded so rg's error output cannot fill an unread pipe and stall the
        // process while only stdout is being read.
        pb.redirectError(ProcessBuilder.Redirect.DISCARD);
        Process process = pb.start();
        // Parsing runs while rg may still be writing. The finally block then waits for rg to exit,
        // or destroys it, whether parsing succeeded or threw.
        try {
            // 读取并处理结果
            List<SearchFileResult> searchResults = processResults(process);
            return formatResults(searchResults);
        } finally {
            cleanUpProcess(process, pattern, searchDir);
        }
    }

    /**
     * 将返回结果转换为前端需要的格式类
     */
    private List<SearchFilesResultEntity> formatResults(List<SearchFileResult> fileResults) {
        // 存储每个文件的信息
        StringBuilder sb = new StringBuilder();
        // One entity per file. sb is shared across groups and is cleared after each one.
        ArrayList<SearchFilesResultEntity> list = new ArrayList<>();
        int fileCount = 0;
        for (SearchFileResult fileResult : fileResults) {
            SearchFilesResultEntity searchFileResult = new SearchFilesResultEntity();
            // Because fileCount only rises once per file, with MAX_RESULTS at 300 the 301st file
            // and every later file are dropped whole.
            if (fileCount >= MAX_RESULTS) {
                break;
            }
            Path filePath = fileResult.getFile();
            searchFileResult.setFilePath(filePath.toString());
            ArrayList<SearchFileContent> searchFileContents = new ArrayList<>();
            for (SearchResult result : fileResult.getSearchResults()) {
                if (fileCount >= MAX_RESULTS) {
                    break;
                }
                SearchFileContent searchFileContent = new SearchFileContent();
                SearchFileLine searchFileLine = new SearchFileLine();
                for (SearchLineResult line : result.getLines()) {
                    // 格式化行号，宽度为6个字符
                    String lineNumber = String.format("%6d", line.getLine());
                    // The start line is taken from the group's first line while it still reads -1.
                    // The end line is raised to the largest line number seen in the group.
                    if (searchFileLine.getStartLine() == -1) {
                        searchFileLine.setStartLine(line.getLine());
                    }
                    if (line.getLine() > searchFileLine.getEndLine()) {
                        searchFileLine.setEndLine(line.getLine());
                    }
                    sb.append(lineNumber).append("|").append(line.getText().stripTrailing()).append("\n");
                }
                searchFileContent.setFileContent(sb.toString());
                searchFileContent.setLineRange(searchFileLine);
                searchFileContents.add(searchFileContent);
                // Clearing sb here keeps one group's text out of the next group's fileContent.
                sb.setLength(0);
            }
            fileCount++;
            searchFileResult.setFileResult(searchFileContents);
            list.add(searchFileResult);
        }

        return list;
    }

    /**
     * 构建搜索命令
     */
    private ProcessBuilder buildProcess(String pattern, String searchDir, String filePattern) throws IOException {
        List<String> command = new ArrayList<>();
        // The canonical path of the extracted binary is the program to run. Each list element
        // reaches rg as a separate argument, so no shell quoting is involved.
        command.add(rgExecutable.getCanonicalPath());
        // --json makes rg emit one JSON event per line (begin, match, context, end and others),
        // which processResults parses.
        command.add("--json");

        // 添加搜索模式
        command.add("-e");
        // Passing the pattern through -e means a regex that starts with '-' is not read as a flag.
        command.add(pattern);

        // 添加文件过滤
        if (StringUtils.isNotBlank(filePattern)) {
            // A null or blank file pattern adds no --glob, so every file under searchDir is
            // searched.
            command.add("--glob");
            command.add(filePattern);
        }

        // 添加上下文行数
        command.add("--context");
        // One line before and one after each match; these arrive as context events and are merged
        // with the matches by addLineToFile.
        command.add("1");

        // 不显示无关的消息
        command.add("--no-messages");

        // 添加搜索目录
        command.add(searchDir);
        return new ProcessBuilder(command);
    }

    /**
     * 处理搜索结果
     */
    private List<SearchFileResult> processResults(Process process) throws IOException {
        // 初始化结果存储
        List<SearchFileResult> fileResults = new ArrayList<>();
        // Holds the file between its begin and end events. Match or context events that arrive
        // while it is null are ignored.
        SearchFileResult currentFile = null;
        // 读取 rg --json 的标准输出
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            int lineCount = 0;
            String line;

            while ((line = reader.readLine()) != null) {
                // After trimming, lines that are blank or don't start with '{' are skipped and do
                // not count toward the limit.
                line = line.trim();
                if (line.isEmpty() || !line.startsWith("{")) {
                    continue;
                }

                // 限制最大行数
                if (lineCount >= MAX_OUTPUT_LINES) {
                    // After 1500 counted events rg is killed and reading stops. A file whose end
                    // event has not arrived yet is dropped, since only end events add to
                    // fileResults.
                    log.warn("Reached maximum output lines limit: {}", MAX_OUTPUT_LINES);
                    process.destroyForcibly();
                    break;
                }

                try {
                    // A line that fails to parse is caught below, logged, and not counted; begin
                    // events that hit a continue are not counted either.
                    JsonNode jsonNode = MAPPER.readTree(line);
                    String type = jsonNode.path("type").asText();

                    // 处理文件开始事件
                    if ("begin".equals(type)) {
                        // 使用 NPE 安全访问
                        JsonNode data = jsonNode.get("data");
                        if (data == null) {
                            log.debug("Missing 'data' field in begin event");
                            continue;
                        }

                        JsonNode pathObj = data.get("path");
                        if (pathObj == null) {
                            log.debug("Missing 'path' field in begin event data");
                            continue;
                        }

                        JsonNode textNode = pathObj.get("text");
                        if (textNode == null) {
                            log.debug("Missing 'text' field in path object");
                            continue;
                        }

                        String filePathStr = textNode.asText();
                        // An invalid path string throws here and is caught and logged below,
                        // leaving currentFile unchanged.
                        Path filePath = Paths.get(filePathStr);

                        currentFile = new SearchFileResult();
                        currentFile.setFile(filePath);
                        currentFile.setSearchResults(new ArrayList<>());

                    } else if ("match".equals(type) || "context".equals(type)) {
                        // 处理匹配行或上下文行
                        if (currentFile != null) {
                            processMatchOrContext(jsonNode, type, currentFile);
                        }

                    } else if ("end".equals(type) && currentFile != null) {
                        // 文件结束，添加到结果列表
                        fileResults.add(currentFile);
                        // Until the next begin event, any match or context events are ignored.
                        currentFile = null;
                    }

                    lineCount++;

                } catch (Exception e) {
                    // 记录但不中断整个流程
                    log.error("Warning: Failed to parse JSON line: {}, msg {}", line, e.getMessage(), e);
                }
            }
        }
        return new ArrayList<>(fileResults);
    }

    /**
     * 处理匹配行或上下文行
     */
    private void processMatchOrContext(JsonNode json, String type, SearchFileResult currentFile) {
        // 使用 NPE 安全的访问方式
        JsonNode data = json.get("data");
        if (data == null) {
            log.debug("Missing 'data' field in {} event", type);
            return;
        }

        JsonNode lineNumberNode = data.get("line_number");
        if (lineNumberNode == null) {
            log.debug("Missing 'line_number' field in {} event data", type);
            return;
        }
        // asInt gives 0 when the node can't be read as a number.
        int lineNumber = lineNumberNode.asInt();

        JsonNode linesObj = data.get("lines");
        if (linesObj == null) {
            log.debug("Missing 'lines' field in {} event data", type);
            return;
        }

        JsonNode textNode = linesObj.get("text");
        if (textNode == null) {
            log.debug("Missing 'text' field in lines object");
            return;
        }
        String lineText = textNode.asText();

        // 截断长行
        if (lineText.length() > MAX_LINE_LENGTH) {
            // Example: a 600-character line keeps its first 500 characters followed by "
            // [truncated...]"; a line of exactly 500 characters is kept whole.
            lineText = lineText.substring(0, MAX_LINE_LENGTH) + " [truncated...]";
        }

        // 创建行结果
        SearchLineResult lineResult = new SearchLineResult();
        lineResult.setLine(lineNumber);
        lineResult.setText(lineText);
        lineResult.setMatch("match".equals(type));
        // 匹配行记录 rg 返回的 absolute_offset
        if ("match".equals(type)) {
            // Only match events store rg's absolute_offset value in column; context lines leave
            // column null.
            JsonNode offsetNode = data.get("absolute_offset");
            if (offsetNode != null) {
                int absoluteOffset = offsetNode.asInt();
                lineResult.setColumn(absoluteOffset);
            }
        }

        // 添加到当前文件
        addLineToFile(currentFile, lineResult);
    }

    /**
     * 将行添加到文件，按需处理分组
     */
    private void addLineToFile(SearchFileResult file, SearchLineResult line) {
        // This is the file's own list, so new groups are appended to it in place.
        List<SearchResult> results = file.getSearchResults();

        if (results.isEmpty()) {
            // 第一个代码组
            SearchResult result = new SearchResult();
            result.setLines(new ArrayList<>());
            result.getLines().add(line);
            results.add(result);
        } else {
            // 检查最后一个组是否相邻
            SearchResult lastResult = results.get(results.size() - 1);
            if (!lastResult.getLines().isEmpty()) {
                SearchLineResult lastLine = lastResult.getLines().get(lastResult.getLines().size() - 1);

                // 如果当前行与最后一行相邻，添加到同一组
                if (line.getLine() <= lastLine.getLine() + 1) {
                    lastResult.getLines().add(line);
                    return;
                }
            }

            // 创建新的代码组
            SearchResult result = new SearchResult();
            result.setLines(new ArrayList<>());
            result.getLines().add(line);
            results.add(result);
        }
    }

    /**
     * 清理进程资源
     */
    private void cleanUpProcess(Process process, String pattern, String searchDir) {
        // waitFor blocks until rg ends. When processResults has already killed rg at the output
        // limit, the forced exit yields a non-zero code, which is logged below.
        try {
            // 等待进程完成
            int exitCode = process.waitFor();
            // 检查退出码
            if (exitCode != 0) {
                log.error("rg exited with code: {}. Pattern: {}, SearchDir: {}",
                        exitCode, pattern, searchDir);
            }
        } catch (Exception e) {
            log.error("Error while waiting for rg process to complete", e);
            // Any failure while waiting destroys the process so it does not keep running after
            // search returns.
            process.destroy();
        }
    }

    // 内部类
    @Getter
    @Setter
    @EqualsAndHashCode
    @ToString
    public class SearchFileResult {
        /**
         * Path text from rg's begin event; whether it is absolute or relative follows from the
         * searchDir given on the command line.
         */
        private Path file;
        /**
         * Groups of adjacent lines, in the order they arrived.
         */
        private List<SearchResult> searchResults = new ArrayList<>();
    }

    @Getter
    @Setter
    public class SearchResult {
        /**
         * Consecutive lines of one group, match and context lines mixed.
         */
        private List<SearchLineResult> lines = new ArrayList<>();
    }

    /**
     * For the boolean isMatch field, Lombok generates isMatch() and setMatch(), which is why
     * processMatchOrContext calls setMatch.
     */
    @Getter
    @Setter
    public class SearchLineResult {
        // 行号
        private int line;

        // 行内容
        private String text;

        // 是否是匹配行
        private boolean isMatch;

        // 匹配行的偏移位置
        private Integer column;
    }
}
