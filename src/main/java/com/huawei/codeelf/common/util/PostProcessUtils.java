/*
 * Pulls fenced code out of Markdown text by parsing it with the commonmark parser and walking the
 * tree with FencedCodeBlockVisitor.
 */
package com.huawei.codeelf.common.util;

import org.commonmark.node.Node;
import org.commonmark.parser.Parser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PostProcessUtils {

    private static final Logger log = LoggerFactory.getLogger(PostProcessUtils.class);

    public static String getCodeBlockFromMd(String MdText) {
        try {
            Parser parser = Parser.builder().build();
            Node docNode = parser.parse(MdText);
            FencedCodeBlockVisitor codeBlockVisitor = new FencedCodeBlockVisitor();
            docNode.accept(codeBlockVisitor);
            // When the visitor finds no fenced block, or parsing throws, the input text is
            // returned unchanged instead of an error.
            if (!codeBlockVisitor.isHasCodeBlock()) {
                return MdText;
            }
            return codeBlockVisitor.getCodeBlock();
        } catch (Exception e) {
            log.error("Failed to get UT code block from md, cause {}", e.getMessage());
            return MdText;
        }
    }
}
