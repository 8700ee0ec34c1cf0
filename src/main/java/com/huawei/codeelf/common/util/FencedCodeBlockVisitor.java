/*
 * Hand it to a parsed commonmark node's accept, then read both getters; one instance keeps its
 * result across walks.
 */
package com.huawei.codeelf.common.util;

import org.commonmark.node.AbstractVisitor;
import org.commonmark.node.FencedCodeBlock;

/**
 * Collects the first fenced code block of a markdown text.
 */
public class FencedCodeBlockVisitor extends AbstractVisitor {
    private boolean hasCodeBlock;

    private String codeBlock;

    @Override
    public void visit(FencedCodeBlock fencedCodeBlock) {
        // Guarding by the flag keeps the first block even when its text is empty.
        if (!hasCodeBlock) {
            hasCodeBlock = true;
            codeBlock = fencedCodeBlock.getLiteral();
        }
    }

    public boolean isHasCodeBlock() {
        return hasCodeBlock;
    }

    public String getCodeBlock() {
        return codeBlock;
    }
}
