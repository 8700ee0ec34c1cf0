/*
 * Base type for agent tools: a subclass receives an XmlParser through init, reads its request
 * values from it in execute, and writes its results into the taskParameters map, which execute
 * returns.
 */
package com.huawei.utcore.java.agent.tool;

import com.huawei.utcore.java.agent.constant.ToolName;
import com.huawei.utcore.java.agent.parser.XmlParser;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Getter
@Setter
@ToString
@EqualsAndHashCode
public abstract class AbstractTool {
    /**
     * Fixed, unmodifiable list of seven tool names; any attempt to add or remove an entry throws
     * UnsupportedOperationException.
     */
    public static final List<String> TOOLS = Collections.unmodifiableList(
            Arrays.asList(
                    ToolName.CONTEXT_RETRIEVE,
                    ToolName.ATTEMPT_COMPLETION,
                    ToolName.LIST_FILES,
                    ToolName.READ_FILE,
                    ToolName.CREATE_FIX_PLAN,
                    ToolName.FIX_TEST_CODE,
                    ToolName.FINISH_FIX_TRAIL
            )
    );
    XmlParser xmlParser;
    String toolName;
    /**
     * Created once per instance and returned directly by the subclasses, so repeated execute calls
     * on one instance keep keys from earlier runs.
     */
    Map<String, Object> taskParameters = new HashMap<>();

    /**
     * Runs the tool and returns its result parameters.
     *
     * @return Map<String, Object>
     */
    public abstract Map<String, Object> execute();

    /**
     * init
     *
     * @param xmlParser xmlParser
     */
    public void init(XmlParser xmlParser) {
        // Must be called before execute, since the subclasses read their request values through
        // xmlParser.
        this.xmlParser = xmlParser;
    }
}
