/*
 * Holds a request to read part of a file by absolute path, with start and end lines, tool output
 * lines and file content, all as strings.
 */
package com.huawei.codeelf.common.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ReferenceFolderEntity {
    /**
     * 本次接口需要读取到的文件绝对路径
     */
    private String filePath;
    /**
     * 读取起始行
     */
    private String start;
    /**
     * 读取结束行
     */
    private String end;
    /**
     * 这次从其他工具输出的文件路径+行+偏移作为判断等函数围栏
     */
    private String toolLines;
    /**
     * 文件内容
     */
    private String fileContent;

}
