/*
 * Runs a ripgrep binary bundled as a class-path resource and turns its JSON output into search
 * results. Each instance copies the binary for the current platform to a temporary executable
 * file. search starts it with one line of context on each side. processResults groups each file's
 * JSON events between begin and end into one SearchResult, whose combinedText lists every line as
 * "number | text". At most 200 results are read, and the process is always waited for after
 * reading.
 */
package com.huawei.snap.chat.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.snap.chat.model.SearchFilesResultEntity;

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
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RipGrepUtil {
    private static final Logger log = LoggerFactory.getLogger(RipGrepUtil.class);

    /**
     * Temporary copy of the bundled rg, made once per instance and deleted when the JVM exits.
     */
    private final File rgExecutable;

    private static final String RG_WINDOWS_EXE = "windows.exe";
    /**
     * Lines longer than this many characters are cut before they enter combinedText.
     */
    private static final int MAX_LINE_LENGTH = 500;

    public RipGrepUtil() throws IOException {
        this.rgExecutable = extractRgExecutable();
    }

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private File extractRgExecutable() throws IOException {
        String platform = PlatformUtils.getPlatform();
        // Only Windows gets an .exe suffix: the resource becomes /bin/rg-windows.exe, while any
        // other platform name maps to /bin/rg- followed by that name.
        if ("windows".equals(platform)) {
            platform = RG_WINDOWS_EXE;
        }

        String resourcePath = "/bin/rg-" + platform;
        log.debug("Extracting rg executable for platform: {}", platform);

        try (InputStream is = RipGrepUtil.class.getResourceAsStream(resourcePath)) {
            if (is == null) {
                throw new FileNotFoundException("Embedded rg not found for platform: " + platform);
            }
            File tempFile = createTempExecutableFile(is);
            // Permissions are set after the copy so that ProcessBuilder can start the extracted
            // file.
            PlatformUtils.setExecutablePermissions(tempFile);
            return tempFile;
        }
    }

    private File createTempExecutableFile(InputStream is) throws IOException {
        File tempFile = File.createTempFile("rg-", ".tmp");
        tempFile.deleteOnExit();

        try (InputStream inputStream = is) {
            // REPLACE_EXISTING is needed because createTempFile has already created an empty file
            // at that path.
            Files.copy(is, tempFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return tempFile;
        }
    }

    public List<SearchFilesResultEntity> search(String pattern, String searchDir, String baseProjectPath) throws IOException, InterruptedException {
        ProcessBuilder pb = buildProcess(pattern, searchDir);
        // Discarding stderr means only stdout has to be drained, so rg cannot block on a full
        // error pipe.
        pb.redirectError(ProcessBuilder.Redirect.DISCARD);
        Process process = pb.start();

        try {
            List<SearchResult> searchResults  = processResults(process, Paths.get(baseProjectPath));

            // Each SearchResult becomes an entity of file path, combined context text and match
            // line number as a string. The 200 cap repeats the one applied while reading.
            return Optional.ofNullable(searchResults)
                    .orElseGet(Collections::emptyList)
                    .stream()
                    .filter(Objects::nonNull)
                    .limit(200)
                    .map(searchResult -> new SearchFilesResultEntity(
                            searchResult.getFilePath(),
                            searchResult.getCombinedText(),
                            String.valueOf(searchResult.getLineNumber())))
                    .collect(Collectors.toList());
        } finally {
            // Runs on both success and failure, so the rg process is always waited for, and
            // destroyed if waiting fails.
            cleanUpProcess(process, pattern, searchDir);
        }
    }

    /**
     * --json makes rg print one JSON event per line (begin, match, context, end, summary), which
     * processResults relies on. -B 1 and -A 1 add one context line before and after each match.
     */
    private ProcessBuilder buildProcess(String pattern, String searchDir) throws IOException {
        // "--" 之后的参数不会被 rg 当作选项解析
        return new ProcessBuilder(
                rgExecutable.getCanonicalPath(),
                "--color", "never",
                "--line-number",
                "--with-filename",
                "--json",
                "-B", "1",
                "-A", "1",
                "--",
                pattern, searchDir
        );
    }

    private List<SearchResult> processResults(Process process, Path basePath)
            throws IOException {
        // A LinkedHashSet drops results that are equal in every field while keeping rg's output
        // order.
        Set<SearchResult> results = new LinkedHashSet<>();
        List<JsonNode> currentBlockLines = new ArrayList<>();

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {

            String line;
            // Reading stops once 200 distinct results are collected, and the reader is then closed
            // without consuming the rest.
            while ((line = reader.readLine()) != null && results.size() < 200) {
                line = line.trim();
                // Blank lines and lines that are not JSON objects are skipped.
                if (line.isEmpty() || !line.startsWith("{")) continue;

                try {
                    JsonNode jsonNode = MAPPER.readTree(line);
                    String type = jsonNode.path("type").asText();

                    switch (type) {
                        case "begin":
                            // rg emits begin and end around all hits of one file, so one block,
                            // and thus one SearchResult, covers a whole file.
                            currentBlockLines.clear();
                            break;
                        case "match":
                        case "context":
                            currentBlockLines.add(jsonNode);
                            break;
                        case "end":
                            if (!currentBlockLines.isEmpty()) {
                                SearchResult result = buildSearchResultFromBlock(currentBlockLines);
                                if (result != null) {
                                    results.add(result);
                                }
                                currentBlockLines.clear();
                            }
                            break;
                        default:
                            // 忽略 summary 或 unknown 类型
                    }
                } catch (Exception e) {
                    // A malformed line is logged and skipped, and the loop keeps reading.
                    log.error("Warning: Failed to parse JSON line: {}, msg {}", line, e.getMessage(), e);
                }
            }
        }
        return new ArrayList<>(results);
    }

    private SearchResult buildSearchResultFromBlock(List<JsonNode> blockLines) {
        if (blockLines == null || blockLines.isEmpty()) return null;

        // Null is returned for an empty block, a block without a match event, or any exception,
        // and processResults then drops it.
        String file = null;
        String matchText = null;
        int matchLineNumber = -1;
        List<String> beforeLines = new ArrayList<>();
        List<Integer> beforeLineNumbers = new ArrayList<>();
        List<String> afterLines = new ArrayList<>();
        List<Integer> afterLineNumbers = new ArrayList<>();

        // Context lines go into the before list until the first match; from then on context lines
        // and further matches go into the after list in file order, so every match is kept.
        boolean inBeforeContext = true; // 区分前上下文与后上下文
        try {
            for (JsonNode node : blockLines) {
                String type = node.path("type").asText();
                JsonNode data = node.path("data");

                // The path is taken from the first event, since rg repeats it on every event of
                // the block.
                if (file == null) {
                    file = data.path("path").path("text").asText();
                }

                // rg's line text keeps its newline and indentation, and trim removes both. A
                // 600-character line then becomes its first 500 characters plus " [truncated...]".
                String text = data.path("lines").path("text").asText().trim();
                // 超长行截断
                if (text.length() > MAX_LINE_LENGTH) {
                    text = text.substring(0, MAX_LINE_LENGTH) + " [truncated...]";
                }
                // asInt gives 0 when line_number is absent.
                int lineNum = data.path("line_number").asInt();

                if ("match".equals(type) && matchText == null) {
                    matchText = text;
                    matchLineNumber = lineNum;
                    inBeforeContext = false;
                } else {
                    if (inBeforeContext) {
                        beforeLines.add(text);
                        beforeLineNumbers.add(lineNum);
                    } else {
                        afterLines.add(text);
                        afterLineNumbers.add(lineNum);
                    }
                }
            }

            // A block of only context lines has no matchText and is discarded here.
            if (file == null || matchText == null || matchLineNumber == -1) {
                log.warn("Warning: Incomplete match block data found.");
                return null;
            }

            return new SearchResult(
                    file, matchLineNumber,
                    beforeLines, beforeLineNumbers,
                    matchText,
                    afterLines, afterLineNumbers
            );

        } catch (Exception e) {
            log.error("Error building SearchResult from block: {}", e.getMessage(), e);
            return null;
        }
    }

    private void cleanUpProcess(Process process, String pattern, String searchDir) {
        try {
            // rg exits with 1 when nothing matches, so an empty search is logged here too. The
            // exit code never changes the returned results.
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                log.error("rg exited with code: {}. Pattern: {}, SearchDir: {}", exitCode, pattern, searchDir);
            }
        } catch (Exception e) {
            log.error("Error while waiting for rg process to complete", e);
            // If waiting is interrupted or fails, the process is destroyed.
            process.destroy();
        }
    }

    @Data
    public static class SearchResult {
        private String filePath;
        private int lineNumber;
        private String text;
        public String combinedText;

        /**
         * Lines are joined as before lines, match, then after lines, each prefixed with its
         * number. With before ["int a;"] at 9 and match "foo();" at 10 the result is "9 | int
         * a;\n10 | foo();", since stripTrailing removes the final newline.
         */
        public SearchResult(String file, int matchLineNumber, List<String> beforeLines, List<Integer> beforeLineNumbers, String matchText, List<String> afterLines, List<Integer> afterLineNumbers) {
            this.filePath = file;
            this.lineNumber = matchLineNumber;
            this.text = matchText;

            List<String> allLines = new ArrayList<>();
            List<Integer> allLineNumbers = new ArrayList<>();

            allLines.addAll(beforeLines);
            allLineNumbers.addAll(beforeLineNumbers);

            allLines.add(matchText);
            allLineNumbers.add(matchLineNumber);

            allLines.addAll(afterLines);
            allLineNumbers.addAll(afterLineNumbers);

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < allLines.size(); i++) {
                sb.append(allLineNumbers.get(i)).append(" | ")
                        .append(allLines.get(i)).append("\n");
            }
            this.combinedText = sb.toString().stripTrailing();
        }
    }
}
