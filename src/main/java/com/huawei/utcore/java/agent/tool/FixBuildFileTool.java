/*
 * Prepares the task parameters for the "fix_build_file" scene. It reads the build file named by
 * the parsed XML relative to the project base path, applies the parsed repair actions to its
 * content, numbers the lines, and stores the path, the content and the scene name. A path that
 * normalizes outside the base path is not read; the repairs are then applied to an empty string.
 */
package com.huawei.utcore.java.agent.tool;

import com.huawei.utcore.common.utils.FileUtils;
import com.huawei.utcore.java.agent.util.ApplyFixUtil;
import com.huawei.utcore.java.agent.util.ContentUtil;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

public class FixBuildFileTool extends AbstractTool {
    @Override
    public Map<String, Object> execute() {
        taskParameters.put("build_file_relative_path", xmlParser.getBuildFilePath());
        // 解析修复动作
        List<RepairAction> repairActions = xmlParser.getRepairActions();
        // 获取build文件内容
        String basePath = xmlParser.getProject().getBasePath();
        String path = basePath + File.separator + xmlParser.getBuildFilePath();
        // Reading only when the normalized path stays under the base path keeps paths such as
        // "../other/pom.xml" from reading files outside the project.
        String originBuildFileContent = isInsideBase(basePath, path) ? FileUtils.getFileContent(new File(path)) : "";
        // 填入修复后内容
        String buildFileContent = ContentUtil.addLineNumber(ApplyFixUtil.applyFix(originBuildFileContent, repairActions));
        taskParameters.put("build_file_content",buildFileContent);
        taskParameters.put("tool_result_scene","fix_build_file");
        return taskParameters;
    }

    private static boolean isInsideBase(String basePath, String path) {
        try {
            // String.valueOf turns a null base path into the text "null", which is then resolved
            // against the working directory instead of throwing.
            Path base = Paths.get(String.valueOf(basePath)).toAbsolutePath().normalize();
            Path target = Paths.get(path).toAbsolutePath().normalize();
            // Compares path segments after normalization, so "/p/../x" does not count as inside
            // "/p".
            return target.startsWith(base);
        } catch (InvalidPathException e) {
            return false;
        }
    }

    @Override
    public String toString() {
        return "FixBuildFileTool()";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof FixBuildFileTool)) return false;
        final FixBuildFileTool other = (FixBuildFileTool) o;
        // canEqual keeps equality symmetric with subclasses that override it.
        if (!other.canEqual((Object) this)) return false;
        if (!super.equals(o)) return false;
        return true;
    }

    @Override
    protected boolean canEqual(final Object other) {
        return other instanceof FixBuildFileTool;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
