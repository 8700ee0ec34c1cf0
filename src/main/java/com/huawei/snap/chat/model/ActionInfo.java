package com.huawei.snap.chat.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * 自动审批中各项操作的开关
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class ActionInfo {
    // 模型可以查找和读取文件
    private boolean readFiles;

    // 模型可以写入或编辑文件
    private boolean editFiles;

    // 模型可以自动接受文件创建和编辑，而无需寻求确认
    private boolean autoAccept;

    // 允许模型添加、删除或配置MCP服务器
    private boolean mcpServers;

    // 模型可以执行终端命令
    private boolean executeCommand;

    // 模型可以在沙箱模式下执行命令
    private boolean sandboxCommand;

    // 模型可以修改Markdown格式的任务清单
    private boolean updateTodoList;

    // 模型可以启动子任务
    private boolean task;

    // 列出当前项目可用的技能
    private boolean listSkills;

    // 获取IDE诊断错误
    private boolean getErrorMessage;

    // 启用测试覆盖率分析和代码质量评估
    private boolean coverageAnalysis;

    // 尝试读取或写入以点开头的文件(即*.rc或.*profile)
    private boolean dotfile;

    // 工作目录外读取
    private boolean external_directory_read;

    // 工作目录外写入
    private boolean external_directory_write;

    // 模型可以获取网页内容
    private boolean webfetch;

    // 在codeElf中打开网页
    private boolean openBrowserInIDE;
}
