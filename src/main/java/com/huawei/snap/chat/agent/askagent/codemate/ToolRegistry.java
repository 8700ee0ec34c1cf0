/*
 * Keeps the tools available to the agent, keyed by name, together with a separate set of names
 * that are hidden without being removed. Lookups, the active-tool lists and the function
 * declarations skip hidden names, while size counts every registered tool. Both collections are
 * concurrent, and clear empties both.
 */
package com.huawei.snap.chat.agent.askagent.codemate;

import com.huawei.snap.chat.agent.askagent.codemate.auth.DefaultPolicyEngine;
import com.huawei.snap.chat.agent.askagent.codemate.auth.PolicyEngine;
import com.huawei.snap.chat.agent.askagent.codemate.core.BaseDeclarativeTool;
import com.huawei.snap.chat.agent.askagent.codemate.core.ToolBuilder;
import com.huawei.snap.chat.agent.askagent.codemate.core.ToolKind;

import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 工具注册表
 *
 */
public class ToolRegistry {

    private static final Logger logger = LoggerFactory.getLogger(ToolRegistry.class);

    /**
     * Name to tool; registering again under the same name replaces the earlier tool.
     */
    private final Map<String, BaseDeclarativeTool<?, ?>> tools = new ConcurrentHashMap<>();
    /**
     * Kept apart from tools, so a name can be excluded before it is registered and stays excluded
     * across unregister and register again.
     */
    private final Set<String> excludedTools = ConcurrentHashMap.newKeySet();
    /**
     * Stored here and returned by getPolicyEngine; no other method in this class uses it.
     */
    private final PolicyEngine policyEngine;

    public ToolRegistry() {
        this(new DefaultPolicyEngine());
    }

    public ToolRegistry(PolicyEngine policyEngine) {
        this.policyEngine = policyEngine;
    }

    /**
     * 注册工具
     */
    public void register(BaseDeclarativeTool<?, ?> tool) {
        String name = tool.getName();
        // A duplicate name only triggers a warning; the new tool still replaces the old one.
        if (tools.containsKey(name)) {
            logger.warn("Tool '{}' is already registered, overwriting", name);
        }
        tools.put(name, tool);
        logger.debug("Registered tool: {}", name);
    }

    /**
     * 注册多个工具
     */
    public void registerAll(BaseDeclarativeTool<?, ?>... tools) {
        for (var tool : tools) {
            register(tool);
        }
    }

    /**
     * 注销工具
     */
    public void unregister(String name) {
        tools.remove(name);
        logger.debug("Unregistered tool: {}", name);
    }

    /**
     * 按前缀注销一组工具名称
     *
     * @param prefix 工具名称前缀
     */
    public void unregisterByPrefix(String prefix) {
        // Removing through the key set deletes the map entries; an empty prefix matches and
        // removes every tool, and exclusion entries are left in place.
        tools.keySet().removeIf(name -> name.startsWith(prefix));
        logger.debug("Unregistered tools with prefix: {}", prefix);
    }

    /**
     * 获取工具
     */
    public Optional<BaseDeclarativeTool<?, ?>> get(String name) {
        var tool = tools.get(name);
        // A registered but excluded name yields an empty Optional, exactly like an unknown name.
        if (tool != null && !isExcluded(name)) {
            return Optional.of(tool);
        }
        return Optional.empty();
    }

    /**
     * 检查工具是否被排除
     */
    private boolean isExcluded(String name) {
        return excludedTools.contains(name);
    }

    /**
     * 排除工具
     */
    public void exclude(String... names) {
        // Names need not be registered yet; adding a name that is already excluded has no effect.
        excludedTools.addAll(Arrays.asList(names));
    }

    /**
     * 取消排除
     */
    public void include(String... names) {
        for (String name : names) {
            excludedTools.remove(name);
        }
    }

    /**
     * 获取所有活跃工具名称
     */
    public List<String> getActiveToolNames() {
        // Sorted by tool name, whereas getActiveTools sorts by display name.
        return tools.keySet().stream()
                .filter(name -> !isExcluded(name))
                .sorted()
                .collect(Collectors.toList());
    }

    /**
     * 获取所有活跃工具
     */
    public List<BaseDeclarativeTool<?, ?>> getActiveTools() {
        return tools.values().stream()
                .filter(tool -> !isExcluded(tool.getName()))
                .sorted(Comparator.comparing(BaseDeclarativeTool::getDisplayName))
                .collect(Collectors.toList());
    }

    /**
     * 获取指定类型的工具
     */
    public List<BaseDeclarativeTool<?, ?>> getToolsByKind(ToolKind kind) {
        // Filters the display-name-sorted active list, so that order is kept.
        return getActiveTools().stream()
                .filter(tool -> tool.getKind() == kind)
                .collect(Collectors.toList());
    }

    /**
     * 生成 LLM 函数声明（用于 function calling）
     */
    public List<Map<String, Object>> getFunctionDeclarations() {
        return getActiveTools().stream()
                .map(this::toFunctionDeclaration)
                .collect(Collectors.toList());
    }

    /**
     * 转换为 LLM 函数声明
     */
    private Map<String, Object> toFunctionDeclaration(ToolBuilder<?, ?> tool) {
        // LinkedHashMaps keep insertion order, giving {type: "function", function: {name,
        // description, parameters}} with keys in that order.
        var function = new LinkedHashMap<String, Object>();
        function.put("name", tool.getName());
        function.put("description", tool.getDescription());
        function.put("parameters", tool.getParameterSchema());

        var toolDef = new LinkedHashMap<String, Object>();
        toolDef.put("type", "function");
        toolDef.put("function", function);

        return toolDef;
    }

    /**
     * 转换参数（Map -> 适当类型）
     */
    private Object convertParams(ToolBuilder<?, ?> tool, Map<String, Object> params) {
        return params;
    }

    /**
     * 获取工具数量
     */
    public int size() {
        // Counts excluded tools too, so it can be larger than the number of active tool names.
        return tools.size();
    }

    /**
     * 清空注册表
     */
    public void clear() {
        // Clears exclusions as well, so names excluded earlier become visible again once they are
        // re-registered.
        tools.clear();
        excludedTools.clear();
    }

    public PolicyEngine getPolicyEngine() {
        return policyEngine;
    }
}
