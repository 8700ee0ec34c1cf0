package com.huawei.snap.chat.ux.enums;

/**
 * 像素单位
 */

public enum UnitOfPixel {
    /**
     * 可根据屏幕窗口尺寸还需设备DPI比率进行转换
     */

    VP,

    /**
     * 只与设备DPI比率有关
     */

    PX,

    /**
     * 与vp解释一致
     */

    LPX,

    /**
     * 与vp解释一致
     */

    FP;
}
