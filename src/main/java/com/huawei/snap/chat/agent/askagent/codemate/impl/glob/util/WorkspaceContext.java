package com.huawei.snap.chat.agent.askagent.codemate.impl.glob.util;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 管理 工作空间 内的文件和目录
 * 此类维护主要目标目录及任何其他包含目录，如果路径 明确允许，则允许访问
 */
public class WorkspaceContext {
    private final Path targetDir;
    private final List<Path> workspaceDirectories;
    
    /**
     * Creates a new WorkspaceContext.
     * 
     * @param targetDir The primary directory for the workspace
     * @param additionalDirectories Additional directories to include in the workspace
     */
    public WorkspaceContext(Path targetDir, Path... additionalDirectories) {
        // The target is normalized and made absolute once here, so later prefix checks compare
        // like with like.
        this.targetDir = targetDir.normalize().toAbsolutePath();
        this.workspaceDirectories = new ArrayList<>();
        
        // Add the target directory first
        workspaceDirectories.add(this.targetDir);
        
        // Add additional directories if they're not already included
        for (Path dir : additionalDirectories) {
            Path normalized = dir.normalize().toAbsolutePath();
            // Duplicates are dropped after normalization, so "a/./b" and "a/b" are stored once;
            // the target directory always stays first.
            if (!workspaceDirectories.contains(normalized)) {
                workspaceDirectories.add(normalized);
            }
        }
    }
    
    /**
     * Gets the target directory for this workspace.
     * 
     * @return The target directory path
     */
    public Path getTargetDir() {
        return targetDir;
    }
    
    /**
     * Gets all directories in this workspace.
     * 
     * @return List of workspace directories
     */
    public List<Path> getDirectories() {
        return Collections.unmodifiableList(workspaceDirectories);
    }
    
    /**
     * Checks if a path is within any of the workspace directories.
     * 
     * @param path The path to check
     * @return true if the path is within the workspace, false otherwise
     */
    public boolean isPathWithinWorkspace(Path path) {
        try {
            // Making the path absolute before normalizing removes all ".." parts, so
            // "root/sub/../../x" is checked as "x" under the root's parent and fails.
            Path normalized = path.toAbsolutePath().normalize();
            for (Path workspaceDir : workspaceDirectories) {
                // Path.startsWith compares whole name elements, so "/work2" is not inside "/work";
                // equality is covered by startsWith too.
                if (normalized.equals(workspaceDir) || normalized.startsWith(workspaceDir)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Converts an absolute path to a relative path from the target directory.
     * 
     * @param absolutePath The absolute path to convert
     * @return The relative path from the target directory
     */
    public Path relativize(Path absolutePath) {
        // The argument is only normalized, not made absolute; relativize needs both paths of the
        // same kind, either both absolute or both relative.
        return targetDir.relativize(absolutePath.normalize());
    }
}
