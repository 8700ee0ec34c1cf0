/*
 * Stand-in for the code agent tool library's background shell killer (com.huaweicloud.devspore.tools.jetbrains),
 * which no registry serves: ends a background shell (BashUtils) and its children.
 */
package com.huaweicloud.devspore.tools.jetbrains;

import com.alibaba.fastjson.annotation.JSONField;
import com.huaweicloud.devspore.tools.util.BashUtils;
import com.intellij.openapi.project.Project;

public class KillShellTool {
    /** The shell to end. */
    public static class KillShellRequest {
        @JSONField(name = "shell_id", alternateNames = {"shellId", "bash_id"})
        private String shellId;

        public String getShellId() {
            return shellId;
        }

        public void setShellId(String shellId) {
            this.shellId = shellId;
        }
    }

    public String killShell(KillShellRequest request, Project project) {
        BashUtils.Shell shell = BashUtils.remove(request.getShellId());
        if (shell == null) {
            return "Error: no background shell with ID " + request.getShellId();
        }
        shell.getProcess().descendants().forEach(ProcessHandle::destroyForcibly);
        shell.getProcess().destroyForcibly();
        return "Successfully killed shell: " + request.getShellId() + " (" + shell.getCommand() + ")";
    }
}
