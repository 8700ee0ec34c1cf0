/*
 * Describes a span in a file by path, line and column bounds, plus selection offsets. The full
 * constructor takes both path fields from one VirtualFile, and a static helper shifts a line
 * number by one.
 */
package com.huawei.codeelf.common.model;

import com.intellij.openapi.vfs.VirtualFile;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class TextPosition {
    /**
     * 文件路径
     */
    private String filePath;

    /**
     * 文件路径（指向文件位置）
     */
    private String filePathUrl;

    /**
     * 开始行
     */
    private int startLine;

    /**
     * 开始列
     */
    private int startColumn;

    /**
     * 结束行
     */
    private int endLine;

    /**
     * 结束列
     */
    private int endColumn;

    /**
     * 选择开始
     */
    private int selectionStart;

    /**
     * 选择结束
     */
    private int selectionEnd;

    /**
     * A null virtualFile gives empty strings for both path fields; the numbers are stored exactly
     * as passed.
     */
    public TextPosition(VirtualFile virtualFile, int startLine, int startColumn, int endLine, int endColumn, int selectionStart, int selectionEnd) {
        this.filePath = virtualFile != null ? virtualFile.getPath() : "";
        this.filePathUrl = virtualFile != null ? virtualFile.getPath() : "";
        this.startLine = startLine;
        this.startColumn = startColumn;
        this.endLine = endLine;
        this.endColumn = endColumn;
        this.selectionStart = selectionStart;
        this.selectionEnd = selectionEnd;
    }

    /**
     * Only filePath is set here, so filePathUrl stays null and every numeric field stays zero.
     */
    public TextPosition(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Adds one to the line, so 0 becomes 1 and 41 becomes 42.
     */
    public static int transformToOneBasedCoordinateSystem(int line) {
        return line + 1;
    }
}
