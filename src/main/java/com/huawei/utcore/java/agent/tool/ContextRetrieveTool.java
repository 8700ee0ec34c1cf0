/*
 * Looks up the definition text of the requested identifier through JetBrainsFuncUtil, using the
 * path of the file that holds the source method, and reports either an empty or a non-empty result
 * scene together with identifier_definition. Unlike the other context tools it records nothing in
 * the workflow context.
 */
package com.huawei.utcore.java.agent.tool;

import com.huawei.localcore.common.util.JetBrainsFuncUtil;
import com.huawei.utcore.common.utils.LogUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ContextRetrieveTool extends AbstractTool {
    @Override
    public Map<String, Object> execute() {
        String identifierName = xmlParser.getIdentifierName();
        VirtualFile sourceFile = xmlParser.getSourceMethod().getContainingFile().getVirtualFile();
        // A containing PSI file with no backing virtual file has no path, so it is reported as an
        // empty result.
        if (sourceFile == null) {
            taskParameters.put("tool_result_scene", "context_retrieve_empty_result");
            taskParameters.put("identifier_definition", "");
            return taskParameters;
        }
        String filePath = sourceFile.getPath();
        Project project = xmlParser.getProject();
        String identifierDefinition = getIdentifierDefinition(identifierName, filePath, project);
        // Null, empty and whitespace-only text all count as no definition, which includes the
        // empty string returned on failure.
        if (StringUtils.isBlank(identifierDefinition)) {
            taskParameters.put("tool_result_scene", "context_retrieve_empty_result");
            taskParameters.put("identifier_definition", "");
            return taskParameters;
        } else {
            taskParameters.put("tool_result_scene", "context_retrieve_not_empty_result");
            taskParameters.put("identifier_definition", identifierDefinition);
            return taskParameters;
        }

    }

    private static String getIdentifierDefinition(String identifierName, String filePath, Project project) {
        // Runs under a read action for PSI access; any exception is logged and replaced by an
        // empty string, so execute never sees it.
        return ReadAction.compute(() -> {
            try {
                return JetBrainsFuncUtil.resolveIdentifierDefinition(identifierName, filePath, project);
            } catch (Exception e) {
                LogUtil.error("解析标识符定义失败", e);
                return "";
            }
        });
    }
}
