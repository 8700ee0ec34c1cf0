/*
 * Stand-in for the code agent tool library's edit tool (com.huaweicloud.devspore.tools.jetbrains), which no registry
 * serves: replaces old_string by new_string in the file for real (once, where it must be unique, or everywhere with
 * replace_all), writing through a temporary file when asked, and refreshes it in the IDE's file system.
 */
package com.huaweicloud.devspore.tools.jetbrains;

import com.alibaba.fastjson.annotation.JSONField;
import com.intellij.openapi.project.Project;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class EditFileTool {
    /** The edit the model asked for. */
    public static class EditFileRequest {
        @JSONField(name = "file_path", alternateNames = {"filePath"})
        private String filePath;

        @JSONField(name = "old_string", alternateNames = {"oldString"})
        private String oldString;

        @JSONField(name = "new_string", alternateNames = {"newString"})
        private String newString;

        @JSONField(name = "replace_all", alternateNames = {"replaceAll"})
        private boolean replaceAll;

        private boolean useTemp;

        public String getFilePath() {
            return filePath;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        public String getOldString() {
            return oldString;
        }

        public void setOldString(String oldString) {
            this.oldString = oldString;
        }

        public String getNewString() {
            return newString;
        }

        public void setNewString(String newString) {
            this.newString = newString;
        }

        public boolean isReplaceAll() {
            return replaceAll;
        }

        public void setReplaceAll(boolean replaceAll) {
            this.replaceAll = replaceAll;
        }

        public boolean isUseTemp() {
            return useTemp;
        }

        public void setUseTemp(boolean useTemp) {
            this.useTemp = useTemp;
        }
    }

    public static String editFile(EditFileRequest request, Project project) {
        if (request.filePath == null || request.filePath.isBlank()) {
            return "Error: file_path is required";
        }
        Path path = FileTools.resolve(request.filePath, project);
        String oldString = request.oldString == null ? "" : request.oldString;
        String newString = request.newString == null ? "" : request.newString;
        try {
            if (!Files.exists(path)) {
                if (!oldString.isEmpty()) {
                    return "Error: File does not exist: " + path;
                }
                return WriteFileTool.writeFile(new WriteFileTool.WriteFileRequest(path.toString(), newString), project);
            }
            String content = Files.readString(path, StandardCharsets.UTF_8);
            if (oldString.equals(newString)) {
                return "Error: old_string and new_string are the same, no change made";
            }
            int count = oldString.isEmpty() ? 0 : content.split(java.util.regex.Pattern.quote(oldString), -1).length - 1;
            if (count == 0) {
                return "Error: old_string not found in file: " + path;
            }
            if (count > 1 && !request.replaceAll) {
                return "Error: Found " + count + " matches of old_string in " + path
                    + "; provide more context to make it unique, or set replace_all";
            }
            String updated = request.replaceAll ? content.replace(oldString, newString)
                : content.replaceFirst(java.util.regex.Pattern.quote(oldString),
                    java.util.regex.Matcher.quoteReplacement(newString));
            if (request.useTemp) {
                Path temp = Files.createTempFile(path.getParent(), path.getFileName().toString(), ".tmp");
                Files.writeString(temp, updated, StandardCharsets.UTF_8);
                Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
            } else {
                Files.writeString(path, updated, StandardCharsets.UTF_8);
            }
            FileTools.refresh(path);
            return "The file " + path + " has been updated." + (count > 1 ? " Replaced " + count + " occurrences." : "");
        } catch (IOException e) {
            return "Error: cannot edit " + path + ": " + e.getMessage();
        }
    }
}
