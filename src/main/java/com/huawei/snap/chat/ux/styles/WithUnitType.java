/*
 * Holds a font-size value with its pixel unit and renders only prompt text such as 字号是16.0. It has
 * no getCode, so toCode yields an empty string.
 */
package com.huawei.snap.chat.ux.styles;

import com.huawei.snap.chat.ux.enums.UnitOfPixel;

public class WithUnitType extends StyleFactory {

    /**
     * 像素值
     */
    private double number;

    /**
     * 像素单位
     */
    private UnitOfPixel unit;

    public WithUnitType(double number, UnitOfPixel unit) {
        this.number = number;
        this.unit = unit;
    }

    /**
     * The unit is appended through its toString unless it is VP, so 16 in VP reads 字号是16.0.
     */
    @Override
    protected String getPrompt() {
        // VP单位不需要加
        return "字号是" + this.number + (this.unit == UnitOfPixel.VP ? "" : this.unit.toString());
    }

    @Override
    public boolean isAvailable() {
        return this.number > 0.0d;
    }

    public void setNumber(double number) {
        this.number = number;
    }

    public void setUnit(UnitOfPixel unit) {
        this.unit = unit;
    }

    public double getNumber() {
        return number;
    }

    public UnitOfPixel getUnit() {
        return unit;
    }
}
