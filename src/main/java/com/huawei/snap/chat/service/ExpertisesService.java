/*
 * Turns a chat message that carries an expert's markdown into a compact attribute string for the
 * UI. The text between the first two headings is scanned for square-bracketed names, which are
 * joined as name:{} entries. The result is sent back as a RETURN_PARSED_EXPERT_ATTRIBUTE message
 * with the isPartial flag copied over.
 */
package com.huawei.snap.chat.service;

import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessageGetType;
import com.huawei.snap.chat.util.MarkdownParseUtil;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * expertises service, get expertise and details.
 */
public class ExpertisesService {
    private static final Logger log = LoggerFactory.getLogger(ExpertisesService.class);
    /**
     * The lazy group stops at the first closing bracket, e.g. "[Java] and [SQL]" yields Java and
     * SQL rather than one span.
     */
    private static final Pattern EXPERTISE_PATTERN = Pattern.compile("\\[(.*?)\\]");

    /**
     * parse the expertises and details from the markdown output.
     *
     * @param project project
     * @param messageValue the message string value
     */
    public static void parseExpertInfo(Project project, String messageValue) {
        JSONObject messageObj = JSONObject.parseObject(messageValue);
        JSONObject expertInfo = messageObj.getJSONObject("expertInfo");
        // getBoolean returns a Boolean, so a missing isPartial fails while unboxing, as does a
        // missing expertInfo on the next line; both are outside the try, so the method throws.
        boolean isPartial = messageObj.getBoolean("isPartial");
        String content = expertInfo.getString("content");
        JSONObject parsedInfo = new JSONObject();
        parsedInfo.put("type", ChatMessageGetType.RETURN_PARSED_EXPERT_ATTRIBUTE.getType());
        JSONObject parsedAttribute = new JSONObject();
        parsedAttribute.put("isPartial", isPartial);
        StringBuilder parsedContent = new StringBuilder();
        try {
            String extractedContent = MarkdownParseUtil.extractContentBetweenFirstTwoHeadings(content);
            Matcher matcher = EXPERTISE_PATTERN.matcher(extractedContent);
            List<String> elements = new ArrayList<>();
            while (matcher.find()) {
                elements.add(matcher.group(1));
            }
            for (String element : elements) {
                parsedContent.append(element).append(":{},");
            }
            // This drops the trailing comma: Java and SQL give "Java:{},SQL:{}". With no brackets,
            // substring(0, -1) throws, the catch logs it, and output is sent as an empty string.
            parsedContent = new StringBuilder(parsedContent.substring(0, parsedContent.length() - 1));
        } catch (Exception e) {
            log.error("parse expertise failed due to: {}", e.getMessage());
        }
        parsedAttribute.put("output", parsedContent.toString());
        parsedInfo.put("value", parsedAttribute.toJSONString());
        ChatMessageManager.getInstance(project).sendChatMessage(parsedInfo.toJSONString(), false, false);
    }
}
