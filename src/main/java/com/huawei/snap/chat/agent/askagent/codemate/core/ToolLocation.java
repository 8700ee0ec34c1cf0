package com.huawei.snap.chat.agent.askagent.codemate.core;

/**
 * 工具调用涉及的文件位置
 */
public class ToolLocation {
}
