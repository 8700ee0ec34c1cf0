/*
 * Carries the inputs of one file read through a processor. It is built with the Lombok builder,
 * and @Data generates its getters and setters.
 */
package com.huawei.snap.chat.agent.askagent.codemate.impl.readfile.model;

import com.huawei.snap.chat.agent.askagent.codemate.core.CancellationToken;
import com.huawei.snap.chat.agent.askagent.codemate.core.ToolEventCallback;
import com.huawei.snap.chat.agent.askagent.codemate.impl.readfile.ReadFileTool;
import com.intellij.openapi.vfs.VirtualFile;

import java.nio.file.Path;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ReadFileRequest {
    private VirtualFile virtualFile;
    private ReadFileTool.FileItem fileItem;
    private Path workspaceRoot;
    private ToolEventCallback eventCallback;
    private CancellationToken token;
    /**
     * BaseReadFileProcessor uses this to pick the per-range line cap: a value of exactly 1 allows
     * 1000 lines, and any other value allows 500.
     */
    private int fileCount;
}
