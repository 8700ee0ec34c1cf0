/*
 * Lists every tool the code agent can call, binding each tool's name to its implementation class
 * and to the argument keys a call must carry. CodeAgentToolsArguments turns these constants into a
 * name-keyed map of required arguments, so each toolName must be unique and is matched exactly,
 * case included. Adding a constant here is enough for that map to recognize the tool and check its
 * arguments.
 */
package com.huawei.snap.chat.agent.codeagent.entity.enums;

import com.huawei.snap.chat.agent.codeagent.tools.AskUserQuestionTool;
import com.huawei.snap.chat.agent.codeagent.tools.BashExecutionTool;
import com.huawei.snap.chat.agent.codeagent.tools.BashOutPutTool;
import com.huawei.snap.chat.agent.codeagent.tools.CodeAgentBaseToolAbs;
import com.huawei.snap.chat.agent.codeagent.tools.CodeCallChainTool;
import com.huawei.snap.chat.agent.codeagent.tools.CodeKeywordSearchTool;
import com.huawei.snap.chat.agent.codeagent.tools.CodeNavigateTool;
import com.huawei.snap.chat.agent.codeagent.tools.CodeSemanticSearchTool;
import com.huawei.snap.chat.agent.codeagent.tools.CodebaseTool;
import com.huawei.snap.chat.agent.codeagent.tools.EditTool;
import com.huawei.snap.chat.agent.codeagent.tools.GetCallChainTool;
import com.huawei.snap.chat.agent.codeagent.tools.GetFileOutlineTool;
import com.huawei.snap.chat.agent.codeagent.tools.GlobTool;
import com.huawei.snap.chat.agent.codeagent.tools.GrepTool;
import com.huawei.snap.chat.agent.codeagent.tools.ListDirectoryTool;
import com.huawei.snap.chat.agent.codeagent.tools.ListSkillsTool;
import com.huawei.snap.chat.agent.codeagent.tools.ProjectModuleTree;
import com.huawei.snap.chat.agent.codeagent.tools.ReadTool;
import com.huawei.snap.chat.agent.codeagent.tools.ShellKillTool;
import com.huawei.snap.chat.agent.codeagent.tools.SkillTool;
import com.huawei.snap.chat.agent.codeagent.tools.TaskTool;
import com.huawei.snap.chat.agent.codeagent.tools.TodoWriteListTool;
import com.huawei.snap.chat.agent.codeagent.tools.WriteTool;

import java.util.List;

public enum CodeAgentToolTypeEnum {
    /**
     * 编辑文件
     */
    EDIT(
            "Edit",
            EditTool.class,
            List.of("file_path","old_string","new_string")),
    /**
     * 创建文件
     */
    WRITE(
            "Write",
            WriteTool.class,
            List.of("file_path","content")),

    /**
     * 文件匹配
     */
    GLOB("Glob",
            GlobTool.class,
            List.of("pattern")),

    /**
     * 文件内容匹配
     */
    GREP("Grep",
            GrepTool.class,
            List.of("pattern")),

    /**
     * 文件结构
     */
    GET_FILE_OUTLINE(
            "GetFileOutline",
            GetFileOutlineTool.class,
            List.of("file_path")),

    /**
     * 文件跳转
     */
    CODE_NAVIGATE(
            "CodeNavigate",
            CodeNavigateTool.class,
            List.of("file_path","symbol","location_string")),
    /**
     * 方法调用链
     */
    GET_CALL_CHAIN(
            "GetCallChain",
            GetCallChainTool.class,
            List.of("file_path","symbol","location_string")),

    /**
     * With an empty list, a ProjectModuleTree call is never reported as missing arguments.
     */
    PROJECT_MODULE_TREE(
            "ProjectModuleTree",
            ProjectModuleTree.class,
            List.of()),

    CODE_KEYWORD_SEARCH("CodeKeywordSearch",
            CodeKeywordSearchTool.class,
            List.of("query")
    ),
    BASH(
            "Bash",
            BashExecutionTool.class,
            List.of("command")
    ),
    READ(
            "Read",
            ReadTool.class,
            List.of("file_path")
    ),
    TASK(
        "Task",
        TaskTool.class,
        List.of("description", "prompt", "subagent_type")
    ),
    /**
     * Its name is snake_case, unlike the others, and lookups use it exactly as written.
     */
    ASK_FOLLOW_UP_QUESTION(
        "ask_followup_question",
        AskUserQuestionTool.class,
        List.of("question")
    ),
    TODO_WRITE("TodoWrite",
            TodoWriteListTool.class,
            List.of("todos")
    ),
    /**
     * BashOutput and KillShell name their target with different keys, bash_id and shell_id.
     */
    BASH_OUT_PUT("BashOutput",
            BashOutPutTool.class,
            List.of("bash_id")
    ),
    KILL_BASH("KillShell",
            ShellKillTool.class,
            List.of("shell_id")
    ),
    CODEBASE_SEARCH("CodebaseSearch",
            CodebaseTool.class,
            List.of("query")
    ),
    /**
     * CodebaseSearch and CodeSemanticSearch both require only query, yet are separate tools backed
     * by separate classes.
     */
    SEMANTIC_SEARCH(
            "CodeSemanticSearch",
            CodeSemanticSearchTool.class,
            List.of("query")
    ),
    /**
     * Unlike CodeNavigate and GetCallChain, this tool asks for method_signature instead of symbol
     * and location_string.
     */
    CODECALLCHAIN(
            "CodeCallChain",
            CodeCallChainTool.class,
            List.of("file_path","method_signature")
    ),
    LIST_DIRECTORY(
            "ListDirectory",
            ListDirectoryTool.class,
            List.of("path")),
    SKILL(
            "Skill",
            SkillTool.class,
            List.of("skill_name")
    ),
    LIST_SKILLS(
            "ListSkills",
            ListSkillsTool.class,
            List.of("language")
    )

    ;
    /**
     * 工具名称
     */
    private final String toolName;
    /**
     * 工具类名称
     */
    private Class<? extends CodeAgentBaseToolAbs> clazz;
    /**
     * 必须参数
     */
    private final List<String> toolRequireAragmentList;

    /**
     * Stores the three values as given; List.of lists are immutable, so the required-argument
     * lists cannot be altered through the getter.
     */
    CodeAgentToolTypeEnum(
            String toolName,
            Class<? extends CodeAgentBaseToolAbs> toolClass,
            List<String> toolRequireAragmentList) {
        this.toolName = toolName;
        this.clazz = toolClass;
        this.toolRequireAragmentList = toolRequireAragmentList;
    }

    public String getToolName() {
        return toolName;
    }

    /**
     * Gives the class only; creating or reusing an instance is left to the caller.
     */
    public Class<? extends CodeAgentBaseToolAbs> getClazz() {
        return clazz;
    }

    /**
     * Read by CodeAgentToolsArguments to build its lookup of required keys per tool name.
     */
    public List<String> getToolRequireAragmentList() {
        return toolRequireAragmentList;
    }
}
