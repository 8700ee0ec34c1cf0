/*
 * Holds one chunk of a file read: the line range that was read, as text, and the content read from
 * those lines.
 */
package com.huawei.codeelf.common.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Both fields stay null unless they are set.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class ReadFileResultEntity {
    /**
     * 读到内容的起始行与终止行
     * start-end 或 1-100
     */
    private String lineRange;

    /**
     * 读到的内容字符串
     */
    private String content;

}
