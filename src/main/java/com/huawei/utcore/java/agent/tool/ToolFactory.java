/*
 * Maps a tool name to a newly built tool by testing it against the ToolName constants in a fixed
 * order, returning an empty Optional when none match.
 */
package com.huawei.utcore.java.agent.tool;

import com.huawei.utcore.java.agent.constant.ToolName;

import java.util.Optional;

/**
 * 工具工厂类
 */
public class ToolFactory {
    /**
     * Each call constructs a new instance rather than reusing one; the first matching constant in
     * this chain decides the type.
     */
    public static Optional<AbstractTool> getTool(String toolName) {
        AbstractTool tool = null;
        if (ToolName.CONTEXT_RETRIEVE.equals(toolName)) {
            tool = new ContextRetrieveTool();
        } else if (ToolName.CREATE_FIX_PLAN.equals(toolName)) {
            tool = new CreateFixPlanTool();
        } else if (ToolName.CONTEXT_RETRIEVE_IN_CODE_SNIPPETS.equals(toolName)) {
            tool = new ContextRetrieveInCodeSnippetsTool();
        } else if (ToolName.CONTEXT_RETRIEVE_IN_CONTEXT.equals(toolName)) {
            tool = new ContextRetrieveInContextTool();
        } else if (ToolName.ATTEMPT_COMPLETION.equals(toolName)) {
            tool = new AttemptCompletionTool();
        } else if (ToolName.FIX_BUILD_FILE.equals(toolName)) {
            tool = new FixBuildFileTool();
        } else if (ToolName.SEARCH_IN_FILES.equals(toolName)) {
            tool = new SearchInFilesTool();
        } else if (ToolName.READ_FILE.equals(toolName)) {
            tool = new ReadFileTool();
        } else if (ToolName.LIST_FILES.equals(toolName)) {
            tool = new ListFilesTool();
        }
        // A name that matches no branch leaves tool null, which becomes Optional.empty for the
        // caller to handle.
        return Optional.ofNullable(tool);
    }
}
