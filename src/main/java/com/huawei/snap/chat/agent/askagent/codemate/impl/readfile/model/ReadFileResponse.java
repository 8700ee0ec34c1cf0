/*
 * Holds the result of one processor call. TextReadFileProcessor sets only listMap when it succeeds
 * and only errorToolResult when it fails.
 */
package com.huawei.snap.chat.agent.askagent.codemate.impl.readfile.model;

import com.huawei.snap.chat.agent.askagent.codemate.core.ToolResult;
import com.huawei.snap.chat.agent.askagent.codemate.impl.readfile.processor.BaseReadFileProcessor;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ReadFileResponse {
    private BaseReadFileProcessor processor;
    private List<Map<String, Object>> listMap;
    private ToolResult errorToolResult;
}
