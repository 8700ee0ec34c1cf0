/*
 * Holds the result of reading one file: its path, the chunks read by line range, and the total
 * line count, kept as a string.
 */
package com.huawei.codeelf.common.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.util.ArrayList;
import java.util.List;

/**
 * Fields start as empty values, so a no-argument instance never has null fields.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class ReadFileEntity {
    /**
     * 文件路径
     */
    private String path = "";

    /**
     * 文件读取结果
     */
    private List<ReadFileResultEntity> result = new ArrayList<>();

    /**
     * 总行数
     */
    private String totalLines = "";

}
