/*
 * Lists the display modes a suggestion tab can take, from a jump hint to an inline diff.
 */
package com.huawei.snap.nes.model;

public enum TabState {
    // 添加的tab页是跳转提示
    JUMP_TIPS,
    // 添加的tab页需要直接显示diff效果
    SHOW_DIFF,
    // 添加的tab页是修改建议，但需要提前跳转，这样用户一按tab键就能直接显示diff效果
    NAVIGATE_NEXT,
    // 添加的tab页是修改建议，直接显示修改提示
    SUGGESTED_CODE
}
