/*
 * Ties one suggestion to its tab display state and the editor inlay added for it, all set together
 * by the constructor.
 */
package com.huawei.snap.nes.model;

import com.intellij.openapi.editor.Inlay;

import lombok.Data;

@Data
public class TabInfos {
    // 制作tab信息需要的数据
    private NextEditData nextEditData;
    // tab展开时的样式
    private TabState state;
    // 用于记录添加的inlay
    private Inlay<?> inlay;

    public TabInfos(NextEditData nextEditData, TabState state, Inlay<?> inlay) {
        this.nextEditData = nextEditData;
        this.state = state;
        this.inlay = inlay;
    }
}
