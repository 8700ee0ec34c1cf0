/*
 * Stand-in for the code agent tool library's write tool (com.huaweicloud.devspore.tools.jetbrains), which no registry
 * serves: writes the file for real (creating its folders) and refreshes it in the IDE's file system.
 */
package com.huaweicloud.devspore.tools.jetbrains;

import com.intellij.openapi.project.Project;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class WriteFileTool {
    /** The file and its new content. */
    public static class WriteFileRequest {
        private final String filePath;

        private final String content;

        public WriteFileRequest(String filePath, String content) {
            this.filePath = filePath;
            this.content = content;
        }

        public String getFilePath() {
            return filePath;
        }

        public String getContent() {
            return content;
        }
    }

    public static String writeFile(WriteFileRequest request, Project project) {
        if (request.filePath == null || request.filePath.isBlank()) {
            return "Error: file_path is required";
        }
        Path path = FileTools.resolve(request.filePath, project);
        boolean existed = Files.exists(path);
        try {
            if (path.getParent() != null) {
                Files.createDirectories(path.getParent());
            }
            Files.writeString(path, request.content == null ? "" : request.content, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "Error: cannot write " + path + ": " + e.getMessage();
        }
        FileTools.refresh(path);
        return existed ? "The file " + path + " has been updated successfully."
            : "File created successfully at: " + path;
    }
}
