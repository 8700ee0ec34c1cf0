/*
 * Part of the stand-in for the code agent tool library (com.huaweicloud.devspore.tools.jetbrains), which no registry
 * serves: path resolution against the project folder and the file refresh the file tools share.
 */
package com.huaweicloud.devspore.tools.jetbrains;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;

import java.nio.file.Path;
import java.nio.file.Paths;

final class FileTools {
    private FileTools() {
    }

    /** The path, resolved against the project folder when relative. */
    static Path resolve(String filePath, Project project) {
        Path path = Paths.get(filePath);
        if (!path.isAbsolute() && project != null && project.getBasePath() != null) {
            path = Paths.get(project.getBasePath()).resolve(path);
        }
        return path.normalize();
    }

    /** Tells the IDE's file system that the file changed on disk. */
    static void refresh(Path path) {
        LocalFileSystem.getInstance().refreshAndFindFileByPath(path.toString().replace('\\', '/'));
    }
}
