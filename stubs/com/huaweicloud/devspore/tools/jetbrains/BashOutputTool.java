/*
 * Stand-in for the code agent tool library's background shell reader (com.huaweicloud.devspore.tools.jetbrains),
 * which no registry serves: returns the output a background shell (BashUtils) wrote since the last read, with its
 * status, optionally only the lines matching a filter.
 */
package com.huaweicloud.devspore.tools.jetbrains;

import com.huaweicloud.devspore.tools.util.BashUtils;
import com.intellij.openapi.project.Project;

import java.util.Arrays;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class BashOutputTool {
    /** Which shell to read, and an optional regular expression the lines must match. */
    public static class BashOutputRequest {
        private String shellId;

        private String filter;

        public String getShellId() {
            return shellId;
        }

        public void setShellId(String shellId) {
            this.shellId = shellId;
        }

        public String getFilter() {
            return filter;
        }

        public void setFilter(String filter) {
            this.filter = filter;
        }
    }

    public String bashOutput(BashOutputRequest request, Project project) {
        BashUtils.Shell shell = BashUtils.get(request.getShellId());
        if (shell == null) {
            return "Error: no background shell with ID " + request.getShellId();
        }
        String output = shell.readNew();
        if (request.getFilter() != null && !request.getFilter().isEmpty()) {
            Pattern pattern = Pattern.compile(request.getFilter());
            output = Arrays.stream(output.split("\n")).filter(line -> pattern.matcher(line).find())
                .collect(Collectors.joining("\n"));
        }
        String status = shell.getProcess().isAlive() ? "running"
            : "completed (exit code " + shell.getProcess().exitValue() + ")";
        return "<status>" + status + "</status>\n<output>\n" + output + "</output>";
    }
}
