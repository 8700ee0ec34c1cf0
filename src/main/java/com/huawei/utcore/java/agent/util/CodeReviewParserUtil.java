/*
 * Turns a model's output into pretty-printed JSON of type returnDTCodeReviewResult. While
 * streaming, the raw text is passed through as outputs. On the final call, the thinking and
 * reviews contents are pulled out, each review block is split into four fields, and outputs is
 * cleared.
 */
package com.huawei.utcore.java.agent.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.agent.bean.CodeReview;
import com.huawei.utcore.java.agent.bean.CodeValue;
import com.huawei.utcore.java.agent.bean.Review;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 大模型返回DT中代码审视前后端交互数据解析
 */
public class CodeReviewParserUtil {
    /**
     * 正则表达式：匹配标签内容
     */
    private static final Pattern REVIEW_PATTERN = Pattern.compile("<review>(.*?)</review>", Pattern.DOTALL);

    /**
     * 解析代码流式输出结果为指定json格式
     *
     * @param output 代码流式输出
     * @param end 是否结束
     * @return 解析后的输出结果
     */
    public static String parseCodeReview(String output, boolean end) {
        String thinking = "";
        String reviewsXml = "";
        // Tags are parsed only on the final call, and clearing output there stops the raw text
        // being sent alongside the parsed fields.
        if (end) {
            thinking = extractTagContent(output, "<thinking>", "</thinking>");
            reviewsXml = extractTagContent(output, "<reviews>", "</reviews>");
            output = "";
        }
        // When end is false, reviewsXml is empty, so this gives an empty list, not null.
        List<Review> reviewList = parseReviewList(reviewsXml);

        CodeReview codeReview = new CodeReview();
        codeReview.setType("returnDTCodeReviewResult");

        CodeValue codeValue = new CodeValue();
        codeValue.setThinking(thinking);
        codeValue.setReviews(reviewList);
        codeValue.setOutputs(output);
        codeValue.setEnd(end);
        codeReview.setValue(codeValue);

        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(codeReview);
        } catch (Exception e) {
            LogUtil.error("[CodeReviewParserUtil] parseCodeReview failed.");
            // If serialization throws, callers get an empty string rather than partial JSON.
            return "";
        }
    }

    /**
     * 批量解析 <review> 块
     *
     * @param reviewsXml <reviews>xml内容
     * @return Review列表
     */
    private static List<Review> parseReviewList(String reviewsXml) {
        List<Review> reviewList = new ArrayList<>();
        // 查找所有 <review> 块
        Matcher reviewMatcher = REVIEW_PATTERN.matcher(reviewsXml);
        // The lazy DOTALL pattern takes each block up to its first closing tag, even across lines,
        // and skips text outside blocks.
        while (reviewMatcher.find()) {
            String reviewXml = reviewMatcher.group(1);
            Review review = new Review();
            // A field whose tags are missing is set to an empty string.
            review.setLineNum(extractTagContent(reviewXml, "<line_num>", "</line_num>"));
            review.setSeverity(extractTagContent(reviewXml, "<severity>", "</severity>"));
            review.setCategory(extractTagContent(reviewXml, "<category>", "</category>"));
            review.setComments(extractTagContent(reviewXml, "<comments>", "</comments>"));
            reviewList.add(review);
        }
        return reviewList;
    }

    /**
     * 通用方法：提取指定标签之间的内容
     *
     * @param content  待解析的字符串内容
     * @param startTag 开始标签
     * @param endTag   结束标签
     * @return 去除首尾空白后的标签内容，如果未找到则返回空
     */
    private static String extractTagContent(String content, String startTag, String endTag) {
        // Quoting keeps tag text literal; for example, "<severity> high </severity>" yields
        // "high".
        Pattern pattern = Pattern.compile(Pattern.quote(startTag) + "(.*?)" + Pattern.quote(endTag), Pattern.DOTALL);
        Matcher matcher = pattern.matcher(content);
        if (matcher.find()) {
            return matcher.group(1).trim();
        }
        return "";
    }
}
