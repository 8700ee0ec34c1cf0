/*
 * Ends a fix shown in the agent's diff view by applying the user's answer to the file at the given
 * path. With operation "ok", the edited left side is written and the fix ended, unless nothing
 * changed or the write fails. Any other operation writes back the original left content and
 * rejects without a report. Both writes go through resolveInProject, which keeps the target inside
 * the project directory.
 */
package com.huawei.snap.chat.agent.dtagent.compile.tool;

import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.agent.AgentService;
import com.huawei.snap.chat.tool.BashTool;
import com.huawei.snap.chat.tool.diff.DiffView;
import com.huawei.snap.chat.util.FileUtils;
import com.huawei.utcore.java.agent.util.DTLogUtils;
import com.huawei.utcore.java.agent.util.Workflow;
import com.intellij.openapi.project.Project;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 完成代码修复.
 */
public class AttemptCompletionTool implements BashTool {
    private static final Logger log = LoggerFactory.getLogger(AttemptCompletionTool.class);
    private DiffView diffView = null;

    /**
     * Reset before each save and set by saveDiffContentToLocal, so execute can tell a failed write
     * from a successful or skipped one.
     */
    private boolean saveFailed = false;
    @Override
    public void getPermissions() {

    }

    @Override
    public void rollback() {

    }

    @Override
    public void execute(JSONObject messageObj, Project project) {
        DTLogUtils.printTimeLog("enter attempt_completion");
        diffView = AgentService.getInstance(project).getDiffView();
        String path = messageObj.getString("path");
        if ("ok".equals(messageObj.getString("operation"))) {
            saveFailed = false;
            saveDiffContentToLocal(path, project);
            if (saveFailed) {
                // On a write failure the diff stays open and the fix is not ended.
                return;
            }
            diffView.closeDiff();
            diffView.dispose();
            Workflow.endFix(project);
        } else {
            String leftOriginContent = diffView.getLeftOriginContent();
            try {
                // If this write fails, the diff stays open and no reject is sent; the error is
                // only logged.
                FileUtils.writeToFile(leftOriginContent, resolveInProject(path, project), StandardCharsets.UTF_8);
                diffView.closeDiff();
                diffView.dispose();
                Workflow.rejectWithoutReport(project);
            } catch (IOException e) {
                log.error("writeToFile is failed {}", e.getMessage());
            }
        }
    }

    void saveDiffContentToLocal(String path, Project project) {
        diffView = AgentService.getInstance(project).getDiffView();
        if (diffView != null) {
            // Unchanged content needs no write: the view is just disposed and saveFailed stays
            // false.
            if (diffView.isOriginalContent()) {
                diffView.dispose();
            } else {
                String leftFileContent = diffView.getLeftContent();
                try {
                    FileUtils.writeToFile(leftFileContent, resolveInProject(path, project), StandardCharsets.UTF_8);
                } catch (IOException e) {
                    log.error("AttemptCompletionTool.saveDiffContentToLocal", e);
                    saveFailed = true;
                }
            }
        }
    }

    private static Path resolveInProject(String path, Project project) throws IOException {
        String basePath = project.getBasePath();
        // A null path and a project without a base path are both refused with an IOException,
        // which callers treat as a failed write.
        if (path == null || basePath == null) {
            throw new IOException("cannot resolve path in project: " + path);
        }
        Path base = Paths.get(basePath).toAbsolutePath().normalize();
        Path target = Paths.get(path).toAbsolutePath().normalize();
        // Path.startsWith compares whole name elements after normalizing. With base /home/p,
        // /home/p/../q/A.java becomes /home/q/A.java and is rejected, and /home/p2/A.java is
        // rejected too. A relative path is made absolute against the working directory, not the
        // base.
        if (!target.startsWith(base)) {
            throw new IOException("path is outside the project: " + path);
        }
        return target;
    }
}
