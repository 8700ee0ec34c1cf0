/*
 * Keeps the radius of each of the four corners and renders them as a borderRadius call or as
 * prompt text. getBorderRadiusMap picks the corners above a set tolerance, rounded to whole
 * numbers. getRadius detects the case where all four corners are equal, so a single value can be
 * written instead of a per-corner object.
 */
package com.huawei.snap.chat.ux.styles;

import com.huawei.snap.chat.ux.util.ConstantsUtil;

import java.util.HashMap;
import java.util.Map;

public class Radius extends StyleFactory {

    private double topLeft;

    private double topRight;

    private double bottomLeft;

    private double bottomRight;

    public Radius() {
        setName("borderRadius");
    }

    @Override
    public boolean isAvailable() {
        // 四个角弧度之和大于0.1才可用
        return (this.topLeft + this.topRight + this.bottomLeft + this.bottomRight) > ConstantsUtil.BORDER_RADIUS_TOLERANCE;
    }

    @Override
    protected String getPrompt() {
        Map<String, Long> borderRadiusMap = getBorderRadiusMap();
        // An empty map means no corner passed the per-corner threshold, and nothing is written
        // even though isAvailable held.
        if (borderRadiusMap.isEmpty()) {
            return "";
        }

        StringBuilder borderRadius = new StringBuilder(getName() + "是:");
        Double radius = getRadius();
        if (radius != null) {
            // Equal corners print the unrounded double, e.g. borderRadius是:8.4. Unequal corners
            // print the map with its = signs kept, e.g. borderRadius是:{topLeft=8}.
            return borderRadius.append(radius).toString();
        }

        borderRadius.append(borderRadiusMap);
        return borderRadius.toString();

    }

    /**
     * 边框4个值都一样，则表示为一个border
     *
     * @return 统一的弧度，不一致时为null
     */
    public Double getRadius() {
        // 四个角的值都一样
        if (this.topLeft == this.topRight && this.bottomRight == this.bottomLeft
                && this.topLeft == this.bottomLeft) {
            // Exact double equality is used, so 8.0 and 8.0000001 count as different and fall back
            // to the per-corner form.
            return this.topLeft;
        }
        return null;
    }

    @Override
    protected String getCode() {
        // 1.borderRadius(4个角同样的值) 2.borderRadius({topLeft:4...})
        Map<String, Long> borderRadiusMap = getBorderRadiusMap();
        if (borderRadiusMap.isEmpty()) {
            return "";
        }
        StringBuilder borderRadius = new StringBuilder("borderRadius(");
        Double radius = getRadius();
        if (radius != null) {
            // Code for equal corners uses the raw topLeft value rather than the rounded map entry,
            // and the call name is fixed as borderRadius whatever setName was given.
            return borderRadius.append(this.topLeft).append(")").toString();
        }
        // The per-corner form replaces = with :, e.g. borderRadius({topLeft:8}); corner order
        // follows HashMap iteration.
        String borderString = borderRadiusMap.toString().replaceAll("=", ":");
        borderRadius.append(borderString).append(")");
        return borderRadius.toString();
    }

    /**
     * 获取borderRadius4个角的弧度map
     *
     * @return 4个角的弧度map
     */
    private Map<String, Long> getBorderRadiusMap() {
        Map<String, Long> map = new HashMap<>();
        if (this.topLeft > ConstantsUtil.BORDER_RADIUS_SET_TOLERANCE) {
            map.put("topLeft", Math.round(this.topLeft));
        }
        if (this.topRight > ConstantsUtil.BORDER_RADIUS_SET_TOLERANCE) {
            map.put("topRight", Math.round(this.topRight));
        }
        if (this.bottomLeft > ConstantsUtil.BORDER_RADIUS_SET_TOLERANCE) {
            map.put("bottomLeft", Math.round(this.bottomLeft));
        }
        if (this.bottomRight > ConstantsUtil.BORDER_RADIUS_SET_TOLERANCE) {
            map.put("bottomRight", Math.round(this.bottomRight));
        }
        return map;
    }

    public double getTopLeft() {
        return this.topLeft;
    }

    public double getTopRight() {
        return this.topRight;
    }

    public double getBottomLeft() {
        return this.bottomLeft;
    }

    public double getBottomRight() {
        return this.bottomRight;
    }


    public void setTopLeft(double topLeft) {
        this.topLeft = topLeft;
    }


    public void setTopRight(double topRight) {
        this.topRight = topRight;
    }


    public void setBottomLeft(double bottomLeft) {
        this.bottomLeft = bottomLeft;
    }


    public void setBottomRight(double bottomRight) {
        this.bottomRight = bottomRight;
    }
}
