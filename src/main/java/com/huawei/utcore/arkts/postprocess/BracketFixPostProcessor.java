/*
 * Balances braces and parentheses in a generated ArkTS unit test by deleting closing brackets that
 * have no matching opener. postProcess scans every leaf under the export declaration in tree
 * order, pushing each `{` or `(` onto bracketList and popping it when the matching closer arrives.
 * A closer that meets an empty stack or an opener of the other kind is deleted; openers left
 * unmatched stay in the file.
 */
package com.huawei.utcore.arkts.postprocess;

import com.huawei.utcore.arkts.bean.ArkTsUTFile;
import com.huawei.utcore.common.utils.LogUtil;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * ArkTS单元测试括号矫正后处理
 */
public class BracketFixPostProcessor extends ArkTsPostProcessor {
    /**
     * Stack of open brackets seen so far; it is an instance field, so its contents carry over if
     * postProcess runs again on the same object.
     */
    private final List<String> bracketList = new ArrayList<>();

    /**
     * BracketFixPostProcessor
     *
     * @param arktsUtFile {@link ArkTsUTFile}
     */
    public BracketFixPostProcessor(ArkTsUTFile arktsUtFile) {
        super(arktsUtFile);
    }

    @Override
    public void postProcess() {
        LogUtil.info("Started to BracketFixPostProcessor postprocess");
        processExportDeclaration();
        LogUtil.info("End to BracketFixPostProcessor postprocess");
    }

    private void processExportDeclaration() {
        Collection<LeafPsiElement> leafPsiElements = PsiTreeUtil.findChildrenOfType(arktsUtFile.getExportDeclaration(),
            LeafPsiElement.class);
        leafPsiElements.forEach(this::processLeafPsiElement);
    }

    private void processLeafPsiElement(LeafPsiElement leafPsiElement) {
        dealWith(leafPsiElement);
    }

    private void dealWith(LeafPsiElement leafPsiElement) {
        String bracket = leafPsiElement.getText();
        switch (bracket) {
            case "{":
                bracketList.add("{");
                break;
            case "(":
                bracketList.add("(");
                break;
            case "}":
                // Pops only when the top is `{`; for `( }` the `}` is deleted and `(` remains on
                // the stack for a later `)`.
                if (!bracketList.isEmpty() && Objects.equals(bracketList.get(bracketList.size() - 1), "{")) {
                    bracketList.remove(bracketList.size() - 1);
                } else {
                    delete(leafPsiElement);
                }
                break;
            case ")":
                // For `{ ( ) } )` the last `)` meets an empty stack and is deleted, leaving `{ ( )
                // }`.
                if (!bracketList.isEmpty() && Objects.equals(bracketList.get(bracketList.size() - 1), "(")) {
                    bracketList.remove(bracketList.size() - 1);
                } else {
                    delete(leafPsiElement);
                }
                break;
            default:
                break;
        }
    }
}
