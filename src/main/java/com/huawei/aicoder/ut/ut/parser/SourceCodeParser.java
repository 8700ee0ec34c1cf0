/*
 * Parser contract: parse reads the source, then constructClassElement builds the result.
 */
package com.huawei.aicoder.ut.ut.parser;

import com.huawei.aicoder.ut.ut.ast.ClassElement;

public abstract class SourceCodeParser {
    public abstract void parse();

    public abstract ClassElement constructClassElement();
}
