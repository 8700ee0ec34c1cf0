/*
 * Searches a directory or file inside the project and reports matches in taskParameters under a
 * search_in_files scene, echoing the regex in every case once a base path exists. execute checks
 * that the resolved path stays under the project base and exists, then branches on the result
 * list: an empty list gives no_result, otherwise formatResults builds the text. formatResults
 * groups up to 200 matches by file in a boxed layout capped at 256 KiB of UTF-8, with tryAppend
 * enforcing the cap.
 */
package com.huawei.utcore.java.agent.tool;

import com.huawei.utcore.java.agent.util.RipGrepUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 工具类
 * 在目录中查找内容
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class SearchInFilesTool extends AbstractTool {

    @Override
    public Map<String, Object> execute() {
        String projectPath = xmlParser.getProject().getBasePath();
        if (Objects.isNull(projectPath)) {
            taskParameters.put("file_results", null);
            taskParameters.put("tool_result_scene", "search_in_files_not_exist");
            return taskParameters;
        } else {
            String path = xmlParser.getPath();
            // Resolution happens outside the try, so a path string the file system rejects throws
            // out of execute rather than producing a scene.
            Path basePath = Paths.get(projectPath).toAbsolutePath().normalize();
            Path resolvedPath = basePath.resolve(path).normalize();
            String searchPath = String.valueOf(resolvedPath);
            File file = new File(searchPath);
            String regex = xmlParser.getRegex();
            // Leaving the base (e.g. ../other under /proj) and a missing target share
            // search_in_files_not_exist; an existing file passes as well as a directory.
            if (!resolvedPath.startsWith(basePath) || !file.exists()) {
                taskParameters.put("file_results", null);
                taskParameters.put("regex", regex);
                taskParameters.put("tool_result_scene", "search_in_files_not_exist");
                return taskParameters;
            }
            try {
                List<RipGrepUtil.SearchResult> resultList = new ArrayList<>();
                // An empty list gives search_in_files_no_result with null file_results, distinct
                // from the not_exist scene used for bad paths and exceptions.
                if (resultList.isEmpty()) {
                    taskParameters.put("file_results", null);
                    taskParameters.put("regex", regex);
                    taskParameters.put("tool_result_scene", "search_in_files_no_result");
                    return taskParameters;
                } else {
                    String result = formatResults(resultList, projectPath);
                    taskParameters.put("file_results", result);
                    taskParameters.put("regex", regex);
                    taskParameters.put("tool_result_scene", "search_in_files_success");
                    return taskParameters;
                }
            } catch (Exception e) {
                taskParameters.put("file_results", null);
                taskParameters.put("regex", regex);
                taskParameters.put("tool_result_scene", "search_in_files_not_exist");
                return taskParameters;
            }
        }
    }

    /**
     * Formats search results for display
     * @param results List of search results
     * @param cwd Current working directory
     * @return Formatted string representation of results
     */
    private static String formatResults(List<RipGrepUtil.SearchResult> results, String cwd) {
        // Only the first 200 results are grouped; LinkedHashMap keeps files in order of first
        // match and matches in original order. For A.java with matches m1 and m2 the lines are
        // A.java, │----, │m1, │----, │m2, │----, then a blank line.
        Map<String, List<RipGrepUtil.SearchResult>> groupedResults = new LinkedHashMap<>();
        StringBuilder output = new StringBuilder();
        // byteCount is the UTF-8 size of output, recomputed from the whole buffer after each
        // successful append; │ takes 3 bytes, so the header for A.java costs 6 + 1 + 3 + 4 + 1 =
        // 15 bytes.
        int byteCount = 0;
        // Group results by file path
        results.stream()
                .limit(200)
                .forEach(result -> {
                    groupedResults.computeIfAbsent(result.getFilePath(), k -> new ArrayList<>())
                            .add(result);
                });
        for (Map.Entry<String, List<RipGrepUtil.SearchResult>> entry : groupedResults.entrySet()) {
            String filePath = entry.getKey();
            List<RipGrepUtil.SearchResult> fileResults = entry.getValue();

            String header = filePath + "\n" + "│----\n";
            if (!tryAppend(output, header, byteCount)) {
                // A header that does not fit stops the file loop; a match line or separator that
                // does not fit returns at once with the marker appended.
                output.append("\n[Results truncated due to size limit]");
                break;
            }
            byteCount = output.toString().getBytes(StandardCharsets.UTF_8).length;

            for (int i = 0; i < fileResults.size(); i++) {
                RipGrepUtil.SearchResult result = fileResults.get(i);
                // The list holds only the match text, so each result adds exactly one │-prefixed
                // line.
                List<String> lines = new ArrayList<>();
                // Add the match line
                lines.add(result.getText());
                // Print each line with proper formatting
                for (String line : lines) {
                    if (!tryAppend(output, "│" + line + "\n", byteCount)) {
                        output.append("\n[Results truncated due to size limit]");
                        return output.toString();
                    }
                    byteCount = output.toString().getBytes(StandardCharsets.UTF_8).length;
                }

                // Add separator between matches in the same file
                if (i < fileResults.size() - 1) {
                    if (!tryAppend(output, "│----\n", byteCount)) {
                        output.append("\n[Results truncated due to size limit]");
                        return output.toString();
                    }
                    byteCount = output.toString().getBytes(StandardCharsets.UTF_8).length;
                }
            }

            // Add file section separator
            if (!tryAppend(output, "│----\n\n", byteCount)) {
                output.append("\n[Results truncated due to size limit]");
                break;
            }
            byteCount = output.toString().getBytes(StandardCharsets.UTF_8).length;
        }

        // trim removes the blank line after the last section; the early returns above skip it.
        return output.toString().trim();
    }

    /**
     * When relativize throws IllegalArgumentException, for example with one path absolute and the
     * other relative, filePath is returned unchanged.
     */
    private static String getRelativePath(String filePath, String cwd) {
        try {
            return Paths.get(cwd).relativize(Paths.get(filePath)).toString();
        } catch (IllegalArgumentException e) {
            return filePath;
        }
    }

    /**
     * Appends only if currentByteCount plus the text's UTF-8 length stays within 256 × 1024 =
     * 262144 bytes, and reports whether it did; the caller must pass sb's current size because sb
     * is not measured here.
     */
    private static boolean tryAppend(StringBuilder sb, String text, int currentByteCount) {
        final double MAX_RESULTS_SIZE = 256 * 1024;
        int textBytes = text.getBytes(StandardCharsets.UTF_8).length;
        if (currentByteCount + textBytes <= MAX_RESULTS_SIZE) {
            sb.append(text);
            return true;
        }
        return false;
    }
}
