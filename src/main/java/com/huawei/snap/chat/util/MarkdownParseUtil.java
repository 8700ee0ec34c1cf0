package com.huawei.snap.chat.util;

import com.huawei.snap.chat.exception.MarkdownParseException;
import com.vladsch.flexmark.ast.Heading;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.util.ast.Document;
import com.vladsch.flexmark.util.ast.Node;

public class MarkdownParseUtil {

    /**
     * Extracts the text information between the first two headings in a Markdown document
     * using the flexmark-java library.
     *
     * @param markdownText The Markdown text.
     * @return The text information between the first two headings, or the text after the first heading
     *         if the document has only one heading.
     * @throws MarkdownParseException if the document contains no headings.
     */
    public static String extractContentBetweenFirstTwoHeadings(String markdownText) throws MarkdownParseException {
        // Each call builds a fresh default flexmark parser, so parsing follows plain CommonMark
        // rules with no extensions.
        Parser parser = Parser.builder().build();
        Document document = parser.parse(markdownText);

        Node firstHeading = null;
        Node secondHeading = null;
        // Only top-level children are scanned, so headings nested inside block quotes or list
        // items are never found.
        Node currentNode = document.getFirstChild();

        // 遍历文档节点，查找前两个标题
        while (currentNode != null) {
            if (currentNode instanceof Heading) {
                if (firstHeading == null) {
                    firstHeading = currentNode;
                } else {
                    secondHeading = currentNode;
                    break; // 找到第二个标题后退出循环
                }
            }
            currentNode = currentNode.getNext();
        }

        // 处理不同场景
        if (firstHeading == null || secondHeading == null) {
            // 只有一个标题时返回其后的全部内容，没有标题时抛出异常
            if (firstHeading != null) {
                // Offsets index the original input, so slicing markdownText itself yields raw
                // Markdown between the headings, not rendered text.
                int firstHeadingEndOffset = firstHeading.getEndOffset(); // 获取第一个标题的结束偏移量
                return markdownText.substring(firstHeadingEndOffset).trim();
            } else {
                throw new MarkdownParseException("No headings found in the document.");
            }

        }

        // 获取第一个标题的结束偏移量和第二个标题的开始偏移量
        int firstHeadingEndOffset = firstHeading.getEndOffset();
        // The slice runs from the end of the first heading to the start of the second; adjacent
        // headings give an empty string after trim.
        int secondHeadingStartOffset = secondHeading.getStartOffset();

        // 获取两个标题之间的文本内容
        return markdownText.substring(firstHeadingEndOffset, secondHeadingStartOffset).trim();
    }
}
