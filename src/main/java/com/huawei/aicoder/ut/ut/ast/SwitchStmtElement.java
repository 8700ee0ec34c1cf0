/*
 * Represents one entry of a switch rather than the whole statement. It keeps that entry's line
 * span and case labels together with the parent switch's condition. MethodElement keeps it when
 * the entry lies inside the method and prints getCondition as one branch.
 */
package com.huawei.aicoder.ut.ut.ast;

import com.github.javaparser.ast.stmt.SwitchEntry;
import com.github.javaparser.ast.stmt.SwitchStmt;
import com.huawei.aicoder.ut.ut.parser.TypeDeclarationParser;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SwitchStmtElement extends JavaAbstractSymmetricTreeElement {
    /**
     * range代表case分支的起止行号
     */
    private final ElementRange range;
    /**
     * case 标签， 可为空
     */
    private final List<String> labels;
    /**
     * switch的条件
     */
    private final String condition;

    /**
     * 构造函数
     *
     * @param entity     entity
     * @param parentNode 父节点
     */
    public SwitchStmtElement(SwitchEntry entity, SwitchStmt parentNode) {
        this.range = new ElementRange(entity.getRange().get().begin.line, entity.getRange().get().end.line);
        this.labels = TypeDeclarationParser.parseSwitchLabels(entity.getLabels());
        this.condition = TypeDeclarationParser.parseSwitchCondition(parentNode);
        if (StringUtils.equals("", this.condition)) {
            throw new IllegalArgumentException("switch condition can not be empty");
        }
    }

    public ElementRange getRange() {
        return range;
    }

    public String getCondition() {
        // With no labels, the entry is the default one. Otherwise the labels are joined, so
        // condition "mode" with labels "1" and "2" gives "switch(mode) case 1 || 2".
        if (this.labels.size() == 0) {
            return "switch(" + this.condition + ") default";
        } else {
            return "switch(" + this.condition + ") case " + String.join(" || ", this.labels);
        }
    }

    @Override
    public String toString(String padding) {
        return padding + this.condition;
    }
}
