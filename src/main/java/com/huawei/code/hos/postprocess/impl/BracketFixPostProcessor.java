/*
 * Removes unbalanced closing brackets from the export declaration of the generated test.
 * postprocess collects every leaf element under that declaration in tree order and feeds each one
 * to dealWith, which keeps a stack of opening round and curly brackets in bracketList. A closing
 * bracket is kept only when it matches the top of the stack, which is then popped; otherwise the
 * closing leaf is deleted. Unmatched opening brackets are never removed.
 */
package com.huawei.code.hos.postprocess.impl;

import com.huawei.ace.language.psi.JavaScriptExportDeclaration;
import com.huawei.code.hos.postprocess.ArktsPostProcessor;
import com.huawei.code.hos.util.ArktsUtFile;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 圆括号、花括号后处理器
 */
public class BracketFixPostProcessor extends ArktsPostProcessor {
    private static final Logger log = LoggerFactory.getLogger(BracketFixPostProcessor.class);
    /**
     * Stack of open brackets with its top at the end; as an instance field it carries over if
     * postprocess runs again on the same object.
     */
    private final List<String> bracketList = new ArrayList<>();

    public BracketFixPostProcessor(ArktsUtFile arktsUtFile) {
        super(arktsUtFile);
    }

    /**
     * 改写生成的代码内容
     */
    @Override
    public void postprocess() {
        log.info("Started to BracketFixPostProcessor postprocess");
        // 处理ExportDeclaration中的括号
        processExportDeclaration(arktsUtFile.getExportDeclaration());
        log.info("End to BracketFixPostProcessor postprocess");
    }

    private void processExportDeclaration(JavaScriptExportDeclaration exportDeclaration) {
        PsiTreeUtil.findChildrenOfType(exportDeclaration, LeafPsiElement.class)
                .forEach(this::processLeafPsiElement);
    }

    private void processLeafPsiElement(LeafPsiElement psiElement) {
        dealWith(psiElement);
    }

    private void dealWith(LeafPsiElement psiElement) {
        String bracket = psiElement.getText();
        switch (bracket) {
            case "{":
                bracketList.add("{");
                break;
            case "(":
                bracketList.add("(");
                break;
            case "}":
                // Example: for the leaves ( } the top is (, so } is deleted and ( stays on the
                // stack; for foo()) the second ) meets an empty stack and is deleted.
                if (!bracketList.isEmpty() && Objects.equals(bracketList.get(bracketList.size() - 1), "{")) {
                    bracketList.remove(bracketList.size() - 1);
                } else {
                    delete(psiElement);
                }
                break;
            case ")":
                if (!bracketList.isEmpty() && Objects.equals(bracketList.get(bracketList.size() - 1), "(")) {
                    bracketList.remove(bracketList.size() - 1);
                } else {
                    delete(psiElement);
                }
                break;
            default:
                break;
        }
    }
}
