/*
 * Holds four edge distances under a configurable name, padding by default or margin when given,
 * and renders them as a call in the form name(...) or as prompt text. Both renderings share
 * getLayoutDistanceList, which keeps only positive sides in top, left, bottom, right order. Both
 * collapse to a single value when all four sides are equal.
 */
package com.huawei.snap.chat.ux.styles;

import com.huawei.snap.chat.ux.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 内外边距信息（padding / margin）
 *
 */
public class LayoutDistance extends StyleFactory {

    /**
     * 左边有多少
     */
    private double left = 0d;

    /**
     * 顶部有多少
     */
    private double top = 0d;

    /**
     * 底部有多少
     */
    private double bottom = 0d;

    /**
     * 右边有多少
     */
    private double right = 0d;

    public LayoutDistance(double left, double top, double bottom, double right) {
        // This constructor rounds each side through CommonUtil but, unlike the setters, does not
        // clamp negative values to zero.
        this.left = CommonUtil.rounding(left);
        this.top = CommonUtil.rounding(top);
        this.bottom = CommonUtil.rounding(bottom);
        this.right = CommonUtil.rounding(right);
        setName("padding");
    }

    /**
     * LayoutDistance
     */
    public LayoutDistance() {
        setName("padding");
    }

    /**
     * 设置layoutDistance名称
     *
     * @param name 名称（padding / margin）
     */
    public LayoutDistance(String name) {
        setName(name);
    }

    @Override
    public String toString() {
        return String.format("top:%.1f, right:%.1f, bottom:%.1f, left:%.1f",
                top, right, bottom, left);
    }

    /**
     * 获取文字
     *
     * @return prompt | empty
     */
    @Override
    protected String getPrompt() {
        return getName() + "是" + getLayoutDistancePrompt().toString();
    }

    /**
     * 获取代码
     *
     * @return code
     */
    @Override
    protected String getCode() {
        return getLayoutDistanceCode().toString();
    }

    /**
     * 各边之和大于0时可用
     *
     * @return boolean 是否有边距
     */
    @Override
    public boolean isAvailable() {
        // When the sides come from the setters they are never negative, so a positive sum means at
        // least one side is listed and getLayoutDistanceCode returns a builder when reached
        // through toCode.
        return this.top + this.left + this.right + this.bottom > 0.0d;
    }

    /**
     * 获取文本格式padding信息
     *
     * @return 文本格式边距
     */
    public StringBuilder getLayoutDistancePrompt() {
        List<String> layoutDistanceList = getLayoutDistanceList();
        StringBuilder prompt = new StringBuilder();
        if (CollectionUtils.isEmpty(layoutDistanceList)) {
            return prompt;
        }
        // 四边相等时用单个值表示
        if (left == top && top == bottom && bottom == right) {
            // With all four sides at 8.0 the prompt is 8.0 followed by a comma. Otherwise only
            // positive sides appear; for example, top 4.0 and left 8.0 give {top:4.0,left:8.0}.
            prompt.append(left).append(",");
        } else {
            prompt.append("{").append(String.join(",", layoutDistanceList)).append("}");
        }
        return prompt;
    }

    /**
     * 获取代码格式padding信息
     *
     * @return code
     */
    public StringBuilder getLayoutDistanceCode() {
        List<String> layoutDistanceList = getLayoutDistanceList();
        if (CollectionUtils.isEmpty(layoutDistanceList)) {
            // Returns null rather than an empty builder when no side is positive.
            return null;
        }

        StringBuilder layoutDistanceCode = new StringBuilder();
        layoutDistanceCode.append(getName()).append("(");
        // 四边相等时用单个值表示
        if (left == top && top == bottom && bottom == right) {
            // Equal sides give name(8.0). Otherwise the listed sides go into an object literal,
            // e.g. margin({top:4.0,left:8.0}) for a margin instance.
            layoutDistanceCode.append(left).append(")");
        } else {
            layoutDistanceCode.append("{").append(String.join(",", layoutDistanceList)).append("})");
        }
        return layoutDistanceCode;
    }

    /**
     * 获取大于0的各边信息
     *
     * @return list
     */
    private List<String> getLayoutDistanceList() {
        List<String> list = new ArrayList<>();
        // Zero sides are omitted, and the order is fixed as top, left, bottom, right regardless of
        // field order.
        if (this.top > 0) {
            list.add("top:" + this.top);
        }
        if (this.left > 0) {
            list.add("left:" + this.left);
        }
        if (this.bottom > 0) {
            list.add("bottom:" + this.bottom);
        }
        if (this.right > 0) {
            list.add("right:" + this.right);
        }
        return list;
    }

    public void setLeft(double left) {
        // Negative input is stored as 0 without rounding, and other values are rounded through
        // CommonUtil; the other three setters follow the same rule.
        this.left = left < 0 ? 0 : CommonUtil.rounding(left);
    }

    public void setTop(double top) {
        this.top = top < 0 ? 0 : CommonUtil.rounding(top);
    }

    public void setBottom(double bottom) {
        this.bottom = bottom < 0 ? 0 : CommonUtil.rounding(bottom);
    }

    public void setRight(double right) {
        this.right = right < 0 ? 0 : CommonUtil.rounding(right);
    }

    public void reset() {
        // Clears all sides, which makes isAvailable false, while the name stays unchanged.
        this.left = 0d;
        this.right = 0d;
        this.top = 0d;
        this.bottom = 0d;
    }

    public double getLeft() {
        return left;
    }

    public double getTop() {
        return top;
    }

    public double getBottom() {
        return bottom;
    }

    public double getRight() {
        return right;
    }
}
