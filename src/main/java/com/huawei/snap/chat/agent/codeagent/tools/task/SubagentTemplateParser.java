/*
 * Reads a Markdown subagent template, puts its front matter entries into a map in file order, and
 * adds the stripped body under SUBAGENT_PROMPT. A file without a leading --- block gives an empty
 * map.
 */
package com.huawei.snap.chat.agent.codeagent.tools.task;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 子 agent 模板解析
 * 模板为 Markdown 文件：开头 "---" 之间是 "key: value" 形式的元数据（name、description、tools、skills），
 * 其后的正文是子 agent 的提示词（subagent_prompt）
 */
public final class SubagentTemplateParser {
    /**
     * 正文的键名
     */
    public static final String SUBAGENT_PROMPT = "subagent_prompt";

    /**
     * Group 1 is the text between the opening and closing --- lines and group 2 is everything
     * after; the lazy group with DOTALL stops at the first closing ---, and whitespace before the
     * first --- is allowed.
     */
    private static final Pattern FRONT_MATTER = Pattern.compile("\\A\\s*---\\s*\\R(.*?)\\R---\\s*(?:\\R|\\z)(.*)\\z",
        Pattern.DOTALL);

    /**
     * Matches one key: value line; keys start with a letter or underscore, values are trimmed, and
     * lines that do not begin with such a key and a colon are ignored.
     */
    private static final Pattern ENTRY = Pattern.compile("^\\s*([A-Za-z_][\\w-]*)\\s*:\\s*(.*?)\\s*$",
        Pattern.MULTILINE);

    private SubagentTemplateParser() {
    }

    /**
     * 用正则解析模板文件
     *
     * @param filePath 模板文件路径
     * @return 元数据和正文；没有元数据时为空
     * @throws IOException 读取失败
     */
    public static Map<String, String> parseWithRegex(String filePath) throws IOException {
        String content = Files.readString(Paths.get(filePath), StandardCharsets.UTF_8);
        Map<String, String> result = new LinkedHashMap<>();
        Matcher matcher = FRONT_MATTER.matcher(content);
        if (!matcher.matches()) {
            return result;
        }
        Matcher entry = ENTRY.matcher(matcher.group(1));
        while (entry.find()) {
            // A repeated key overwrites the earlier value but keeps its first position in the
            // LinkedHashMap.
            result.put(entry.group(1), unquote(entry.group(2)));
        }
        String prompt = matcher.group(2).strip();
        // An empty body adds no prompt key.
        if (!prompt.isEmpty()) {
            result.put(SUBAGENT_PROMPT, prompt);
        }
        return result;
    }

    private static String unquote(String value) {
        // Strips one pair of matching double or single quotes; a lone quote character or
        // mismatched quotes are left as they are.
        if (value.length() >= 2 && (value.startsWith("\"") && value.endsWith("\"")
            || value.startsWith("'") && value.endsWith("'"))) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }
}
