/*
 * Records an if statement's line span and condition text. MethodElement keeps it when the span
 * lies inside the method and lists it as "if (condition)" among the branches.
 */
package com.huawei.aicoder.ut.ut.ast;

import com.github.javaparser.ast.stmt.IfStmt;

public class IfStmtElement extends JavaAbstractSymmetricTreeElement {
    /**
     * range代表if语句的起止行号
     */
    private final ElementRange range;
    /**
     * if的条件
     */
    private final String condition;

    /**
     * 构造函数
     *
     * @param stmt 外部定义
     */
    public IfStmtElement(IfStmt stmt) {
        // Optional.get throws when the statement carries no position.
        this.range = new ElementRange(stmt.getRange().get().begin.line, stmt.getRange().get().end.line);
        this.condition = stmt.getCondition().toString();
    }

    public ElementRange getRange() {
        return range;
    }

    public String getCondition() {
        return condition;
    }

    @Override
    public String toString(String padding) {
        return padding + "if (" + this.condition + ")";
    }
}
