/*
 * Maps each tool name to one handler instance that reads that tool's arguments; the map is filled
 * once in the constructor, and the same handler objects are returned for every later lookup.
 */
package com.huawei.utcore.java.agent.handler;

import com.huawei.utcore.java.agent.constant.ToolName;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class ToolArgumentHandlerFactory {
    private final Map<String, ToolHandler> toolHandlers;

    /**
     * Eleven put calls register the handlers here; any name not registered gets no handler.
     */
    public ToolArgumentHandlerFactory() {
        this.toolHandlers = new HashMap<>();
        toolHandlers.put(ToolName.CREATE_FIX_PLAN, new CreateFixPlanHandler());
        toolHandlers.put(ToolName.CONTEXT_RETRIEVE_IN_CODE_SNIPPETS, new ContextRetrieveInCodeSnippetsHandler());
        toolHandlers.put(ToolName.CONTEXT_RETRIEVE_IN_CONTEXT, new ContextRetrieveInContextHandler());
        toolHandlers.put(ToolName.ATTEMPT_COMPLETION, new AttemptCompletionHandler());
        toolHandlers.put(ToolName.FIX_TEST_CODE, new FixTestCodeHandler());
        toolHandlers.put(ToolName.FINISH_FIX_TRAIL, new FinishFixTrailHandler());
        toolHandlers.put(ToolName.FIX_BUILD_FILE, new FixBuildFileHandler());
        toolHandlers.put(ToolName.SEARCH_IN_FILES, new SearchInFilesHandler());
        toolHandlers.put(ToolName.READ_FILE, new ReadFileHandler());
        toolHandlers.put(ToolName.LIST_FILES, new ListFilesHandler());
        toolHandlers.put(ToolName.CONTEXT_RETRIEVE, new ContextRetrieveHandler());
    }

    /**
     * Returns an empty Optional for an unregistered name and also for null, because HashMap.get
     * accepts a null key and yields null.
     */
    public Optional<ToolHandler> getHandler(String toolName) {
        return Optional.ofNullable(toolHandlers.get(toolName));
    }
}
