/*
 * Splits a raw assistant reply into an ordered list of text blocks and tool-call blocks by
 * scanning it one character at a time for XML-like tags. Each character is appended to an
 * accumulator, and then one of three states handles it: inside a parameter, waiting for that
 * parameter's closing tag; inside a tool call, waiting for the tool's closing tag or a parameter's
 * opening tag; or outside any call, waiting for a listed tool's opening tag and otherwise growing
 * a text block. Only names in the two fixed lists are recognized as tags. A call or parameter
 * still open at the end of the input is kept with what was read so far, so a partial reply still
 * parses.
 */
package com.huawei.snap.chat.tool;

import com.huawei.codeelf.common.model.ModelOutPut;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 助手消息解析工具类
 * 用于解析包含工具调用和参数的助手消息，将其转换为结构化的代码块列表
 */
public class AssistantMessageParser {

    /** 工具名称列表，定义系统支持的所有工具调用类型 */
    private static final List<String> TOOL_USE_NAMES = Arrays.asList("execute_command", "read_file",
            "update_result", "write_to_file",
            "replace_in_file", "search_files", "list_files",
            "list_code_definition_names",
            "browser_action", "use_mcp_tool",
            "access_mcp_resource",
            "ask_followup_question",
            "plan_mode_response",
            "plan_mode_respond",
            "attempt_completion",
            "search_codebase", "show_plan",
            "search_java_from_codebase",
            "search_summary_from_codebase",
            "search_dir_or_file_from_codebase",
            "update_todo_list");

    /** 工具参数名称列表，定义工具调用中可能使用的参数名称 */
    private static final List<String> TOOL_PARAM_NAMES = Arrays.asList("command", "path", "regex", "file_pattern", "action",
            "server_name", "question", "content", "result", "type", "query", "recursive", "diff",
            "result", "package", "type_name", "method_name", "response_type", "dir", "file");

    /**
     * 解析助手消息，将其转换为代码块列表
     * 
     * @param assistantMessage 原始助手消息字符串
     * @return 解析后的代码块列表，包含工具调用和文本内容
     */
    public static List<ModelOutPut> parseAssistantMessage(String assistantMessage) {

        // 存储解析后的代码块列表
        List<ModelOutPut> contentBlocks = new ArrayList<>();
        // 当前正在处理的文本输出块
        ModelOutPut textOutput = null;

        // Every character is appended to the accumulator, so indexes into the message and into the
        // accumulator match.
        int currentTextContentStartIndex = 0;

        ModelOutPut currentToolUse = null;
        // These offsets point just past the opening tag of the current tool and of the current
        // parameter.
        int currentToolUseStartIndex = 0;
        String currentParamName = null;
        int currentParamValueStartIndex = 0;
        StringBuilder accumulator = new StringBuilder();
        // 逐字符遍历助手消息
        for (int i = 0; i < assistantMessage.length(); i++) {
            char c = assistantMessage.charAt(i);
            accumulator.append(c);

            // 如果当前正在处理工具参数
            if (currentToolUse != null && currentParamName != null) {
                // 获取当前参数值
                String currentParamValue = accumulator.substring(currentParamValueStartIndex);
                // 构建参数结束标签
                String paramClosingTag = "</" + currentParamName + ">";
                // The closing tag is tested as a suffix after each new character, so the first
                // occurrence of it ends the value. For example, "<path> src/A.java </path>" stores
                // "src/A.java".
                if (currentParamValue.endsWith(paramClosingTag)) {
                    currentToolUse.getArguments().put(currentParamName, currentParamValue.substring(0, currentParamValue.length() - paramClosingTag.length()).trim());
                    currentParamName = null;
                }
            }
            // 如果当前正在处理工具调用但未处理参数
            else if (currentToolUse != null) {
                // 获取当前工具调用内容
                String currentToolValue = accumulator.substring(currentToolUseStartIndex);
                // 构建工具结束标签
                String toolUseClosingTag = "</" + currentToolUse.getName() + ">";
                // 检查工具调用是否结束
                if (currentToolValue.endsWith(toolUseClosingTag)) {
                    contentBlocks.add(currentToolUse);
                    currentToolUse = null;
                }
                // 检查是否开始新的工具参数
                else {
                    // Parameter opening tags are only recognized inside a tool call and only when
                    // its closing tag did not just appear. The first name in list order that
                    // matches wins.
                    for (String param : TOOL_PARAM_NAMES) {
                        String paramOpeningTag = "<" + param + ">";
                        if (accumulator.toString().endsWith(paramOpeningTag)) {
                            currentParamName = param;
                            currentParamValueStartIndex = accumulator.length();
                            break;
                        }
                    }

                    // 特殊处理write_to_file工具的content参数（可能包含模仿结束标签的内容）
                    String contentParam = "content";
                    // Each time a </content> appears inside write_to_file, content is re-read from
                    // the first <content> to the last </content> in the tool body. This overwrites
                    // the value cut short by the first closing tag, so file text that contains
                    // </content> is kept whole.
                    if (currentToolUse.getName().equals("write_to_file") && accumulator.toString().endsWith("</" + contentParam + ">")) {
                        String toolContent = accumulator.substring(currentToolUseStartIndex);
                        String contentStartTag = "<" + contentParam + ">";
                        String contentEndTag = "</" + contentParam + ">";
                        int contentStartIndex = toolContent.indexOf(contentStartTag) + contentStartTag.length();
                        int contentEndIndex = toolContent.lastIndexOf(contentEndTag);
                        if (contentStartIndex != -1 && contentEndIndex != -1 && contentEndIndex > contentStartIndex) {
                            currentToolUse.getArguments().put(contentParam, toolContent.substring(contentStartIndex, contentEndIndex).trim());
                        }
                    }
                }
            }
            // 如果不在工具调用中，检查是否开始新的工具调用
            else {
                // 检查是否开始新的工具调用
                boolean didStartToolUse = false;
                // Outside a call, the accumulator is checked against every listed tool's opening
                // tag, and the first match in list order starts the call.
                for (String toolUseName : TOOL_USE_NAMES) {
                    String toolUseOpeningTag = "<" + toolUseName + ">";
                    if (accumulator.toString().endsWith(toolUseOpeningTag)) {
                        currentToolUse = new ModelOutPut();
                        currentToolUse.setType("function_call");
                        currentToolUse.setName(toolUseName);
                        // 工具调用内容从开始标签之后算起
                        currentToolUseStartIndex = accumulator.length();
                        // 如果有未闭合的文本内容，先保存
                        if (textOutput != null) {
                            // When the tag's final ">" arrives, the text block was last rebuilt on
                            // the previous character and ends with the tag minus ">". Cutting that
                            // many characters drops the tag: "Hi <read_file" minus the 10
                            // characters of "<read_file" leaves "Hi". A reply that starts with a
                            // tool tag yields an empty text block here.
                            String substring = toolUseOpeningTag.substring(0, toolUseOpeningTag.length() - 1);
                            textOutput.setText(textOutput.getText().substring(0, textOutput.getText().length() - substring.length()).trim());
                            contentBlocks.add(textOutput);
                            textOutput = null;
                        }
                        didStartToolUse = true;
                        break;
                    }
                }

                // 如果不是工具调用，处理为文本内容
                if (!didStartToolUse) {
                    // A text block starts at i only when none is open. After a tool call closes,
                    // text therefore resumes at the character after its closing tag.
                    if (textOutput == null) {
                        currentTextContentStartIndex = i;
                    }
                    // A new block replaces the old one on each character, holding the trimmed text
                    // from its start up to here, so only the latest one is kept.
                    textOutput = new ModelOutPut();
                    textOutput.setType("output_text");
                    textOutput.setText(accumulator.substring(currentTextContentStartIndex).trim());
                }
            }
        }

        // 处理可能未闭合的工具调用
        if (currentToolUse != null) {
            // An unfinished parameter keeps everything after its opening tag, trimmed, because no
            // closing tag was seen.
            if (currentParamName != null) {
                // 将当前参数内容添加到工具调用中
                currentToolUse.getArguments().put(currentParamName, accumulator.substring(currentParamValueStartIndex).trim());
            }
            contentBlocks.add(currentToolUse);
        }
        // 处理可能未闭合的文本内容
        if (textOutput != null) {
            contentBlocks.add(textOutput);
        }
        return contentBlocks;
    }
}
