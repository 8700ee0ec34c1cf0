/*
 * Captures one catch clause as its line span and parameter text, e.g. "IOException e".
 * MethodElement keeps it only when the span lies inside the method, and lists it as a catch
 * branch.
 */
package com.huawei.aicoder.ut.ut.ast;

import com.github.javaparser.ast.stmt.CatchClause;

public class CatchClauseElement extends JavaAbstractSymmetricTreeElement {
    /**
     * range代表catch语句的起止行号
     */
    private final ElementRange range;
    /**
     * catch的异常参数
     */
    private final String exception;

    /**
     * 构造函数
     *
     * @param clause 外部定义
     */
    public CatchClauseElement(CatchClause clause) {
        // Optional.get throws when the parser recorded no position for the clause.
        this.range = new ElementRange(clause.getRange().get().begin.line, clause.getRange().get().end.line);
        this.exception = clause.getParameter().toString();
    }

    public ElementRange getRange() {
        return range;
    }

    public String getException() {
        return exception;
    }

    @Override
    public String toString(String padding) {
        return padding + this.exception;
    }
}
