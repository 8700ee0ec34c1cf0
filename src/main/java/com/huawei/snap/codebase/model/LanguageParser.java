package com.huawei.snap.codebase.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.treesitter.TSParser;
import org.treesitter.TSQuery;

/**
 * 某种语言的tree-sitter解析器及其分块查询
 *
 */
@AllArgsConstructor
@Getter
public class LanguageParser {
    /**
     * 解析器
     */
    private TSParser parser;

    /**
     * 查询
     */
    private TSQuery query;
}
