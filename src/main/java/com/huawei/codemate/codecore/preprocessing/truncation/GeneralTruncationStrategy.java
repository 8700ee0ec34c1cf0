/*
 * Shortens text by dropping whole lines from the start or the end until enough has been removed.
 * One method counts characters and the other counts estimated tokens. Both split on a separator
 * and optionally reverse so the far end is consumed first. They then remove lines from the front,
 * reverse back and rejoin.
 */
package com.huawei.codemate.codecore.preprocessing.truncation;

import com.huawei.localcore.common.truncation.TokenNumberEstimater;
import com.huawei.localcore.common.util.GlobalConstants;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;

public class GeneralTruncationStrategy {

    /**
     * 按行截断代码片段，使其长度不超过最大长度
     *
     * @param originalCodeSnippet 需要截断的代码片段
     * @param truncateFromHead true 从头截断，false 从尾部截断
     * @return 截断后的代码片段
     */
    public static String truncateCodeSnippet(String originalCodeSnippet, boolean truncateFromHead) {
        // Only text longer than GlobalConstants.getMaxLength() is touched; e.g. 120 characters
        // with a limit of 100 gives cutLength 20, and with 15-character lines the first two lines
        // go (15, then 30 >= 20).
        if (originalCodeSnippet.length() > GlobalConstants.getMaxLength()) {
            String codeSeperator = String.valueOf('\n');
            int cutLength = originalCodeSnippet.length() - GlobalConstants.getMaxLength();
            int currentLength = 0;
            // Newline characters are not added to currentLength; only line contents count toward
            // cutLength.
            LinkedList<String> snippetList = new LinkedList<>(Arrays.asList(originalCodeSnippet.split(codeSeperator)));
            // Reversing lets the same front-removal loop drop lines from the tail; the second
            // reverse restores the original order.
            if (!truncateFromHead) {
                Collections.reverse(snippetList);
            }
            while (snippetList.size() > 0) {
                String oneLineCode = snippetList.remove(0);
                currentLength += oneLineCode.length();
                if (currentLength >= cutLength) {
                    break;
                }
            }
            if (!truncateFromHead) {
                Collections.reverse(snippetList);
            }
            return String.join(codeSeperator, snippetList);
        } else {
            return originalCodeSnippet;
        }
    }

    /**
     * truncate single content by lines.
     *
     * @param oneContent 需要截断的内容
     * @param maxTokenNum 最大token长度
     * @param seperator 行分隔符
     * @param truncateFromHead true 从头截断，false 从尾部截断
     * @return 截断后的内容
     */
    public static String truncateSingleContent(String oneContent, double maxTokenNum, String seperator, boolean truncateFromHead) {
        double contentTokenNum = TokenNumberEstimater.estimateNumberOfTokensPrecisely(oneContent);
        if (contentTokenNum > maxTokenNum) {
            double cutTokenNum = contentTokenNum - maxTokenNum;
            double currentTokenNum = 0;
            // split takes seperator as a regular expression while join inserts it literally.
            LinkedList<String> lines = new LinkedList<>(Arrays.asList(oneContent.split(seperator)));
            if (!truncateFromHead) {
                Collections.reverse(lines);
            }
            while (lines.size() > 0) {
                String oneLineCode = lines.remove(0);
                // Every removed line except the last remaining one is counted with its separator,
                // since join puts one between each pair of kept lines.
                if (lines.size() > 0) {
                    oneLineCode += seperator;
                }
                currentTokenNum += TokenNumberEstimater.estimateNumberOfTokensPrecisely(oneLineCode);
                if (Double.compare(currentTokenNum, cutTokenNum) >= 0) {
                    break;
                }
            }
            if (!truncateFromHead) {
                Collections.reverse(lines);
            }
            return String.join(seperator, lines);
        }
        return oneContent;
    }
}
