/*
 * Scans assistant text one character at a time and splits it into output_text blocks and
 * function_call blocks. The blocks are marked by XML-like tags whose tool names and parameter
 * names come from two fixed lists. Outside a tool, the scan grows the current text block until an
 * opening tool tag ends it. Inside a tool, it watches for parameter opening tags, captures each
 * value up to its closing tag, and ends the call at the tool's closing tag. Unfinished input is
 * still accepted: an open tool, with any open parameter, is emitted at the end.
 */
package com.huawei.snap.chat.agent.askagent.codemate;

import com.huawei.codeelf.common.model.ModelOutPut;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Agent处理类的解析器类
 */
public class AssistantMessageParser {
    /**
     * Only these names start a function_call. Any other tag stays part of the surrounding text.
     */
    private static final List<String> TOOL_USE_NAMES = Arrays.asList("execute_command", "read_file",
            "update_result", "write_to_file", "replace_in_file", "search_files", "list_files",
            "list_code_definition_names", "browser_action", "use_mcp_tool", "access_mcp_resource",
            "ask_followup_question", "plan_mode_response", "plan_mode_respond", "attempt_completion",
            "search_codebase", "show_plan", "search_java_from_codebase", "search_summary_from_codebase",
            "search_dir_or_file_from_codebase", "update_todo_list");

    /**
     * Only these names are captured as arguments. Other tags inside a tool are skipped and do not
     * end it.
     */
    private static final List<String> TOOL_PARAM_NAMES = Arrays.asList("command", "path", "regex", "file_pattern",
            "action", "server_name", "question", "content", "result", "type", "query", "recursive", "diff", "result",
            "package", "type_name", "method_name", "response_type", "dir", "file");


    /**
     * 解析assistantMessage为类型为output_text和function_call两种类型的数据，解析各元素的类型和内容
     *
     * @param assistantMessage 模型返回的数据信息
     * @return 处理后的数据集合
     */
    public static List<ModelOutPut> parseAssistantMessage(String assistantMessage) {
        List<ModelOutPut> contentBlocks = new ArrayList<>();
        ModelOutPut textOutput = null;
        int currentTextContentStartIndex = 0;

        ModelOutPut currentToolUse = null;
        int currentToolUseStartIndex = 0;
        String currentParamName = null;
        int currentParamValueStartIndex = 0;

        // Holds all input read so far. Every start index below is an offset into this buffer, not
        // into a single block.
        StringBuilder accumulator = new StringBuilder();
        for (int i = 0; i < assistantMessage.length(); i++) {
            char c = assistantMessage.charAt(i);
            accumulator.append(c);

            // 处理工具调用参数的情况
            if (currentToolUse != null && currentParamName != null) {
                // While a parameter is open, every character belongs to its value, including other
                // tags and the tool's own closing tag. Example: "<path> a.txt </path>" stores path
                // = "a.txt".
                String currentParamValue = accumulator.substring(currentParamValueStartIndex);
                String paramClosingTag = "</" + currentParamName + ">";
                // 处理工具的调用参数
                if (currentParamValue.endsWith(paramClosingTag)) {
                    currentToolUse.getArguments().put(currentParamName,
                            currentParamValue.substring(0, currentParamValue.length() - paramClosingTag.length())
                                    .trim());
                    currentParamName = null;
                }
                // 循环以检查是否有新的工具参数出现
                continue;
            }

            // 查看是否开始一个工具调用
            if (currentToolUse == null) {
                boolean didStartToolUse = false;
                for (String toolUseOpeningTag : TOOL_USE_NAMES) {
                    String tag = "<" + toolUseOpeningTag + ">";
                    if (accumulator.toString().endsWith(tag)) {
                        currentToolUse = new ModelOutPut();
                        currentToolUse.setType("function_call");
                        currentToolUse.setName(toolUseOpeningTag);
                        // The tool body starts just past the opening tag, so the closing-tag check
                        // below looks only at the body.
                        currentToolUseStartIndex = accumulator.length();
                        // 结束正在处理的任何文本类型
                        if (textOutput != null) {
                            // The text block was rebuilt on the previous character, so it already
                            // ends with the tag minus its final ">". Example: "Let me
                            // check<read_file" has the 10 characters "<read_file" removed, leaving
                            // "Let me check".
                            String toolTagWithoutSlash = tag.substring(0, tag.length() - 1);
                            textOutput.setText(textOutput.getText()
                                    .substring(0, textOutput.getText().length() - toolTagWithoutSlash.length())
                                    .trim());
                            contentBlocks.add(textOutput);
                            textOutput = null;
                        }
                        didStartToolUse = true;
                        break;
                    }
                }
                if (!didStartToolUse) {
                    // 不是开始一个工具调用，则处理文本类型
                    if (textOutput == null) {
                        // The start index is fixed only when a new text block begins. Afterwards
                        // the block is rebuilt each character from that start to the current end.
                        currentTextContentStartIndex = i;
                    }
                    textOutput = new ModelOutPut();
                    textOutput.setType("output_text");
                    textOutput.setText(accumulator.substring(currentTextContentStartIndex).trim());
                }
            } else {
                // 处理类型中的参数内容，需要判断是否结束
                String currentToolValue = accumulator.substring(currentToolUseStartIndex);
                String toolUseClosingTag = "</" + currentToolUse.getName() + ">";
                // The tool's closing tag is checked before any parameter tags, and continue skips
                // the parameter scan for that character.
                if (currentToolValue.endsWith(toolUseClosingTag)) {
                    // 结束当前工具调用，加入到结果集合中
                    contentBlocks.add(currentToolUse);
                    currentToolUse = null;
                    continue;
                }
                // 非工具结束，处理工具参数
                for (String paramOpeningTag : TOOL_PARAM_NAMES) {
                    String tag = "<" + paramOpeningTag + ">";
                    if (accumulator.toString().endsWith(tag)) {
                        currentParamName = paramOpeningTag;
                        // The value starts after the opening tag. From the next character on, the
                        // parameter branch above handles everything until the matching closing
                        // tag.
                        currentParamValueStartIndex = accumulator.length();
                        break;
                    }
                }
                // 特殊处理write_to_file的content参数
                String contentParamName = "content";
                // This branch lets file content contain a literal "</content>". The parameter
                // branch closes at the first such tag, but a later one outside any parameter
                // re-reads the span from the first "<content>" to the last "</content>". Example:
                // "<content>a</content>b</content>" first stores "a", then "a</content>b".
                if (currentToolUse.getName().equals("write_to_file")) {
                    String contentEndTag = "</" + contentParamName + ">";
                    if (accumulator.toString().endsWith(contentEndTag)) {
                        String toolContent = accumulator.substring(currentToolUseStartIndex);
                        String contentStartTag = "<" + contentParamName + ">";
                        int contentStartIndex = toolContent.indexOf(contentStartTag) + contentStartTag.length();
                        int contentEndIndex = toolContent.lastIndexOf(contentEndTag);
                        if (contentStartIndex != -1 && contentEndIndex != -1 && contentEndIndex > contentStartIndex) {
                            currentToolUse.getArguments().put(contentParamName,
                                    toolContent.substring(contentStartIndex, contentEndIndex).trim());
                        }
                    }
                }
            }
        }

        // 处理最后未处理完毕的内容
        if (currentToolUse != null) {
            // 有未处理的工具调用，补充到结果集合中
            if (currentParamName != null) {
                // An unclosed parameter takes the rest of the input as its value, trimmed.
                currentToolUse.getArguments().put(currentParamName,
                        accumulator.substring(currentParamValueStartIndex).trim());
            }
            // An unclosed tool is still emitted, with whatever arguments were gathered, so a
            // partial streamed message yields a usable call.
            contentBlocks.add(currentToolUse);
        }
        if (textOutput != null) {
            contentBlocks.add(textOutput);
        }
        return contentBlocks;
    }
}
