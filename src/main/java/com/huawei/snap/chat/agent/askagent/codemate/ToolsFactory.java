/*
 * Builds a ToolRegistry holding the default coding tools under a PolicyEngine, then wraps it with
 * an LlmAdapter in a ToolExecutor. The static overloads chain down to one path:
 * createDefaultRegistry creates the registry around its policy engine, and registerDefaultTools
 * fills it. createExecutor adds an adapter on top of that registry. Builder gathers policy,
 * adapter, auto mode and excluded tool names, then runs the same path and removes the excluded
 * tools from the registry before building the executor.
 */
package com.huawei.snap.chat.agent.askagent.codemate;

import com.huawei.snap.chat.agent.askagent.codemate.auth.DefaultPolicyEngine;
import com.huawei.snap.chat.agent.askagent.codemate.auth.PolicyEngine;
import com.huawei.snap.chat.agent.askagent.codemate.core.ConfirmationHandler;
import com.huawei.snap.chat.agent.askagent.codemate.impl.ExecuteCommandTool;
import com.huawei.snap.chat.agent.askagent.codemate.impl.ListFilesTool;
import com.huawei.snap.chat.agent.askagent.codemate.impl.ReadLintsTool;
import com.huawei.snap.chat.agent.askagent.codemate.impl.ReplaceInFileTool;
import com.huawei.snap.chat.agent.askagent.codemate.impl.SkillTool;
import com.huawei.snap.chat.agent.askagent.codemate.impl.UpdateTodoListTool;
import com.huawei.snap.chat.agent.askagent.codemate.impl.glob.GlobTool;
import com.huawei.snap.chat.agent.askagent.codemate.impl.readfile.ReadFileTool;
import com.huawei.snap.chat.agent.askagent.codemate.llmadapter.AnthropicAdapter;
import com.huawei.snap.chat.agent.askagent.codemate.llmadapter.LlmAdapter;
import com.huawei.snap.chat.agent.askagent.codemate.llmadapter.OpenAiAdapter;
import com.intellij.openapi.project.Project;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ToolsFactory {

    /**
     * Each call gets its own new DefaultPolicyEngine.
     */
    public static ToolRegistry createDefaultRegistry(@NotNull Path workspaceRoot, @Nullable Project project) {

        return createDefaultRegistry(workspaceRoot, project, new DefaultPolicyEngine());
    }

    public static ToolRegistry createDefaultRegistry(@NotNull Path workspaceRoot,
                                                     @Nullable Project project,
                                                     @NotNull PolicyEngine policyEngine) {

        // The registry receives its policy engine before any tool is registered;
        // registerDefaultTools then fills it.
        ToolRegistry registry = new ToolRegistry(policyEngine);
        registerDefaultTools(registry, workspaceRoot, project);
        return registry;
    }

    /**
     * Registers ten tools in a fixed order. WriteToFileTool, ReadLintsTool and UpdateTodoListTool
     * get only the project, not the workspace root. A null project is passed through to every tool
     * unchanged.
     */
    public static void registerDefaultTools(@NotNull ToolRegistry registry,
                                            @NotNull Path workspaceRoot,
                                            @Nullable Project project) {
        registry.register(new ReadFileTool(workspaceRoot, project));
        registry.register(new ExecuteCommandTool(workspaceRoot, project));
        registry.register(new com.huawei.snap.chat.agent.askagent.codemate.impl.SearchFilesTool(workspaceRoot, project));
        registry.register(new ReplaceInFileTool(workspaceRoot, project));
        // Uses the WriteToFileTool from the impl package, not the class of the same name in this
        // package.
        registry.register(new com.huawei.snap.chat.agent.askagent.codemate.impl.WriteToFileTool(project));
        registry.register(new ReadLintsTool(project));
        registry.register(new UpdateTodoListTool(project));
        registry.register(new ListFilesTool(workspaceRoot, project));
        registry.register(new GlobTool(workspaceRoot, project));
        registry.register(new SkillTool(workspaceRoot, project));

    }

    /**
     * Uses the default policy engine and an OpenAiAdapter.
     */
    public static ToolExecutor createExecutor(@NotNull Path workspaceRoot, @Nullable Project project) {
        ToolRegistry registry = createDefaultRegistry(workspaceRoot, project);
        return new ToolExecutor(registry, new OpenAiAdapter());
    }

    /**
     * Only the adapter can be chosen here; the policy engine is still the default one, so a custom
     * engine needs the builder or the three-argument createDefaultRegistry.
     */
    public static ToolExecutor createExecutor(@NotNull Path workspaceRoot,
                                              @Nullable Project project,
                                              @NotNull LlmAdapter adapter) {
        ToolRegistry registry = createDefaultRegistry(workspaceRoot, project);
        return new ToolExecutor(registry, adapter);
    }

    /**
     * Configuration builder for advanced setup.
     */
    public static Builder builder(@NotNull Path workspaceRoot, @Nullable Project project) {
        return new Builder(workspaceRoot, project);
    }

    /**
     * Defaults are a DefaultPolicyEngine, an OpenAiAdapter, no exclusions and auto mode off.
     */
    public static class Builder {
        private final Path workspaceRoot;
        private final Project project;
        private PolicyEngine policyEngine = new DefaultPolicyEngine();
        private LlmAdapter llmAdapter = new OpenAiAdapter();
        /**
         * Names accumulate across excludeTools calls and are never removed; duplicates are kept
         * and each is passed to registry.exclude.
         */
        private List<String> excludedTools = new ArrayList<>();
        private boolean autoMode = false;
        private ConfirmationHandler confirmationHandler = null;

        private Builder(@NotNull Path workspaceRoot, @Nullable Project project) {
            this.workspaceRoot = workspaceRoot;
            this.project = project;
        }

        public Builder policyEngine(PolicyEngine engine) {
            this.policyEngine = engine;
            return this;
        }

        /**
         * llmAdapter, useAnthropic and useOpenAi all set the same field, so the last one called
         * decides the adapter.
         */
        public Builder llmAdapter(LlmAdapter adapter) {
            this.llmAdapter = adapter;
            return this;
        }

        public Builder excludeTools(String... tools) {
            this.excludedTools.addAll(Arrays.asList(tools));
            return this;
        }

        public Builder autoMode(boolean enabled) {
            this.autoMode = enabled;
            return this;
        }

        public Builder useAnthropic() {
            this.llmAdapter = new AnthropicAdapter();
            return this;
        }

        public Builder useOpenAi() {
            this.llmAdapter = new OpenAiAdapter();
            return this;
        }

        public Builder confirmationHandler(ConfirmationHandler handler) {
            this.confirmationHandler = handler;
            return this;
        }

        public ToolExecutor build() {
            // Auto mode takes effect only when the engine is a DefaultPolicyEngine; with a custom
            // engine the flag is ignored. The flag is set on the engine instance itself, and false
            // never resets it.
            if (autoMode && policyEngine instanceof DefaultPolicyEngine) {
                ((DefaultPolicyEngine) policyEngine).setAutoMode(true);
            }
            // Every default tool is constructed and registered first; exclusions are applied to
            // the finished registry afterwards.
            ToolRegistry registry = createDefaultRegistry(workspaceRoot, project, policyEngine);

            // Exclude specified tools
            for (String tool : excludedTools) {
                registry.exclude(tool);
            }

            return new ToolExecutor(registry, llmAdapter);
        }
    }
}
