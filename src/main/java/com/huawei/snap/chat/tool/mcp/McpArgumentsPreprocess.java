/*
 * Rewrites tool-call arguments for core-code agents by replacing file paths with file contents.
 * The text is parsed as a JSON object or, failing that, an array. Every string or array value
 * whose key ends in file_path_ide is gathered with the object and key holding it, the files are
 * read on a worker thread, and each value is replaced in place before the tree is serialized
 * again. Other agents' arguments, and text that does not parse, come back unchanged.
 */
package com.huawei.snap.chat.tool.mcp;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.util.FileUtils;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class McpArgumentsPreprocess {
    private static final Logger LOG = Logger.getInstance(McpArgumentsPreprocess.class);
    private static final String FILE_PATH_IDE_SUFFIX = "file_path_ide";
    private Project project;

    public McpArgumentsPreprocess(Project project) {
        this.project = project;
    }

    /**
     * Only ids the agent utility marks as core-code agents are rewritten.
     */
    public String preprocessArguments(String arguments, String agentId) {
        if (AgentUtil.isCoreCodeAgent(agentId)) {
            return preprocessForCloudCoreAgent(arguments);
        }
        return arguments;
    }

    private String preprocessForCloudCoreAgent(String arguments) {
        try {
            // 处理JSON对象
            try {
                // A JSONException here sends the text to the array parse; any exception escaping
                // that retry or thrown later in the object path is logged, and the original string
                // is returned.
                JSONObject obj = JSONObject.parseObject(arguments);
                processJSONObject(obj);
                return obj.toString();
            } catch (JSONException e) {
                // 如果不是JSON对象，尝试作为数组处理
                JSONArray jsonArray = JSONArray.parseArray(arguments);
                processJSONArray(jsonArray);
                return jsonArray.toString();
            }
        } catch (Exception e) {
            LOG.warn("Invalid JSON input: ", e);
            return arguments;
        }
    }

    private void processJSONObject(JSONObject obj) {
        // Keyed by the value text, so a path repeated under several keys is read once and written
        // to every location.
        Map<String, List<ValueLocation>> filePathLocations = new HashMap<>();
        collectValues(obj, "", filePathLocations);

        FutureTask<Map<String, Object>> futureTask = null;
        if (!filePathLocations.isEmpty()) {
            futureTask = new FutureTask<>(() -> {
                Map<String, Object> filePathFileContent = new HashMap<>();
                for (String valueStr : filePathLocations.keySet()) {
                    // Array values were recorded by their JSON text, so bracketed keys are parsed
                    // back into paths whose contents are kept in order. A single path is stored
                    // only when its read returns non-null, so an unreadable path keeps its
                    // original value.
                    if (valueStr.startsWith("[") && valueStr.endsWith("]")) {
                        JSONArray fileArray = JSONArray.parseArray(valueStr);
                        List<String> fileContents = new ArrayList<>();
                        for (int i = 0; i < fileArray.size(); i++) {
                            String path = fileArray.getString(i);
                            fileContents.add(readProjectFile(path));
                        }
                        filePathFileContent.put(valueStr,fileContents);
                    } else {
                        String content = readProjectFile(valueStr);
                        if (content != null) {
                            filePathFileContent.put(valueStr, content);
                        }
                    }

                }
                return filePathFileContent;
            });

            new Thread(futureTask).start();
        }

        if (futureTask != null) {
            // The caller blocks in get until the worker finishes; if the task fails or the wait is
            // interrupted, nothing is replaced, and on interrupt the thread's flag is set again.
            try {
                Map<String, Object> filePathFileContent = futureTask.get();
                updateValues(filePathFileContent, filePathLocations);
            } catch (InterruptedException e) {
                LOG.warn("Failed to process file contents", e);
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                LOG.warn("Failed to process file contents", e);
            }
        }
    }

    private String readProjectFile(String path) {
        // Normalizing both paths lets the prefix test catch .. segments; e.g. with base /p, the
        // path ../x resolves to /x and gives null.
        Path base = Paths.get(project.getBasePath()).toAbsolutePath().normalize();
        Path resolved = base.resolve(path).normalize();
        if (!resolved.startsWith(base)) {
            LOG.warn("File path is outside the project: " + path);
            return null;
        }
        // An absolute path is handed to the file utility relative to the base path, and a relative
        // one is passed unchanged.
        return FileUtils.readTextFile(project,
                Paths.get(path).isAbsolute() ? Paths.get(project.getBasePath())
                        .relativize(Paths.get(path))
                        .toString() : path);
    }

    /**
     * Walks the object depth-first; newPath builds a trail such as a.b or a[0].c that appears only
     * in log messages.
     */
    private void collectValues(JSONObject currentObj,
            String currentPath,
            Map<String, List<ValueLocation>> filePathLocations) {
        for (Map.Entry<String, Object> entry : currentObj.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            String newPath = currentPath.isEmpty() ? key : currentPath + "." + key;

            if (value instanceof JSONObject) {
                collectValues((JSONObject) value, newPath, filePathLocations);
            } else if (value instanceof JSONArray) {
                // An array under a matching key is recorded whole by its JSON text, while arrays
                // under other keys are only searched for nested objects.
                if (key.endsWith(FILE_PATH_IDE_SUFFIX)) {
                    String valueStr = ((JSONArray) value).toJSONString();
                    filePathLocations
                            .computeIfAbsent(valueStr, k -> new ArrayList<>())
                            .add(new ValueLocation(currentObj, key));
                } else {
                    processJSONArray((JSONArray) value, newPath, filePathLocations);
                }
            } else if (value instanceof String) {
                String valueStr = (String) value;
                if (key.endsWith(FILE_PATH_IDE_SUFFIX)) {
                    filePathLocations
                            .computeIfAbsent(valueStr, k -> new ArrayList<>())
                            .add(new ValueLocation(currentObj, key));
                }
            }
        }
    }

    /**
     * Descends into object elements only, so arrays nested directly inside this array are not
     * visited.
     */
    private void processJSONArray(JSONArray array,
            String currentPath,
            Map<String, List<ValueLocation>> filePathLocations) {
        for (int i = 0; i < array.size(); i++) {
            try {
                Object item = array.get(i);
                if (item instanceof JSONObject) {
                    collectValues((JSONObject) item, currentPath + "[" + i + "]",
                            filePathLocations);
                }
            } catch (JSONException e) {
                LOG.warn("Error processing array element at index " + i + " in path " + currentPath + ": " + e.getMessage());
            }
        }
    }

    /**
     * Writes each processed value into every parent and key recorded for its original text,
     * swapping the path string or array for content or a list of contents.
     */
    private void updateValues(Map<String, ?> processedValues,
            Map<String, List<ValueLocation>> valueLocations) {
        for (Map.Entry<String, ?> entry : processedValues.entrySet()) {
            String originalValue = entry.getKey();
            Object processedValue = entry.getValue();

            List<ValueLocation> locations = valueLocations.get(originalValue);
            if (locations != null) {
                for (ValueLocation location : locations) {
                    try {
                        location.parent.put(location.key, processedValue);
                    } catch (JSONException e) {
                        LOG.warn("Error updating value at key " + location.key + ": " + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Handles a top-level array: each object element gets its own processJSONObject call and read
     * task, and nested arrays are recursed into.
     */
    private void processJSONArray(JSONArray jsonArray) {
        for (int i = 0; i < jsonArray.size(); i++) {
            try {
                Object item = jsonArray.get(i);
                if (item instanceof JSONObject) {
                    processJSONObject((JSONObject) item);
                } else if (item instanceof JSONArray) {
                    processJSONArray((JSONArray) item);
                }
            } catch (JSONException e) {
                LOG.warn("Error processing array item at index " + i + ": " + e.getMessage());
            }
        }
    }

    /**
     * Holds the parent and key instead of the value, so a replacement edits the parsed tree that
     * is serialized afterwards.
     */
    private static class ValueLocation {
        JSONObject parent;
        String key;

        public ValueLocation(JSONObject parent, String key) {
            this.parent = parent;
            this.key = key;
        }
    }
}
