package com.huawei.snap.chat.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * SEARCH/REPLACE 块：文件中要查找的内容和替换成的内容
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ReplaceBlock {
    /**
     * 查找内容
     */
    private String search;

    /**
     * 替换内容
     */
    private String replace;
}
